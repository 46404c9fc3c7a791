/*
 * ViewerException that always carries NETWORK_UNAVAILABLE with an empty message, and shows the
 * same resource string SectionDownloadException uses for that code.
 */
package is.today.restaurants.library.operation.exceptions;

import is.today.restaurants.MainApplication;
import is.today.restaurants.ViewerException;
import is.today.restaurants.ViewerExceptionCode;

public class NetworkUnavailableException extends ViewerException
{
   private static final long serialVersionUID = 1L;

   public NetworkUnavailableException()
   {
      super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
   }
   
   @Override
   public String getUserFacingErrorMessage ()
   {
      return MainApplication.getResourceString(2131296296);
   }   
}
