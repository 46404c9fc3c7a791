/*
 * ViewerException for folio download failures that maps seven specific error codes to their own
 * user-facing resource strings.
 */
package is.today.restaurants.library.operation.exceptions;

import is.today.restaurants.MainApplication;
import is.today.restaurants.ViewerException;
import is.today.restaurants.ViewerExceptionCode;

public class FolioDownloadException extends ViewerException
{
   private static final long serialVersionUID = 1L;

   public FolioDownloadException (ViewerExceptionCode errorCode, String message)
   {
      super(errorCode, message);
   }

   @Override
   public String getUserFacingErrorMessage ()
   {
      // Starts as null and the default case leaves it so, so any error code not listed returns
      // null instead of a message.
      String returnString = null;
         
      // Each listed code looks up a separate resource string through MainApplication at call time.
      switch (getErrorCode())
      {
      case APP_VERSION_NOT_SUPPORTED:
         returnString = MainApplication.getResourceString(2131296302);
         break;
      case DOWNLOAD_VERIFICATION_FAILED:
         returnString = MainApplication.getResourceString(2131296303);
         break;
      case ENTITLEMENT_VERIFICATION_FAILED:
         returnString = MainApplication.getResourceString(2131296301);
         break;
      case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
         returnString = MainApplication.getResourceString(2131296298);
         break;
      case SD_FILESYSTEM_ERROR:
         returnString = MainApplication.getResourceString(2131296299);
         break;
      case EXTERNAL_STORAGE_ERROR:
         returnString = MainApplication.getResourceString(2131296300);
         break;
      case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
         returnString = MainApplication.getResourceString(2131296304);
         break;
      default:
         break;
      }
      
      return returnString;
   }
}
