/*
 * ViewerException for a failed distribution request. It keeps the destination URL and HTTP
 * response code and appends both to the message. Its user-facing text depends only on whether the
 * error code is INVALID_TICKET.
 */
package is.today.restaurants.library.operation.exceptions;

import is.today.restaurants.MainApplication;
import is.today.restaurants.ViewerException;
import is.today.restaurants.ViewerExceptionCode;

import java.net.URL;

public class DistributionException extends ViewerException 
{
   private final static long serialVersionUID = 1L;

   /**
    * The destination URL if available.
    */
   private final URL _url;
   
   /** 
    * The HTTP response code.
    */
   private final int _responseCode;
   
   public DistributionException (ViewerExceptionCode errorCode, String detailedMessage, Throwable cause, URL url, int responseCode)
   {
      // Text is appended straight after detailedMessage: "Failed. " with a null URL and code 404
      // gives "Failed. URL: Unknown, ResponseCode: 404".
      super(errorCode, detailedMessage + "URL: " + (url != null ? url.toString() : "Unknown") + ", ResponseCode: " + responseCode, cause);
      
      _url = url;
      _responseCode = responseCode;
   }
   
   public int getResponseCode ()
   {
      return _responseCode;
   }

   @Override
   public String getUserFacingErrorMessage ()
   {      
      String retVal;
      
      // INVALID_TICKET has its own resource string; every other code shares a single fallback
      // string.
      switch (getErrorCode())
      {
      case INVALID_TICKET:
         retVal = MainApplication.getResourceString(2131296294);
         break;
      default:
         retVal = MainApplication.getResourceString(2131296293);
      }
      
      
      return retVal;      
   }
}
