/*
 * ViewerException for failed metadata retrieval, always built with an empty detail message.
 * Whatever its error code, the user sees one fixed resource string.
 */
package is.today.restaurants.library.operation.exceptions;

import is.today.restaurants.MainApplication;
import is.today.restaurants.ViewerException;
import is.today.restaurants.ViewerExceptionCode;

public class MetadataRetrievalFailedException extends ViewerException
{
   private static final long serialVersionUID = 1L;

   public MetadataRetrievalFailedException(ViewerExceptionCode errorCode)
   {
      super(errorCode, "");
   }
   
   public MetadataRetrievalFailedException()
   {
      // Without a code the exception falls back to UNKNOWN_ERROR.
      this(ViewerExceptionCode.UNKNOWN_ERROR);
   }
   
   @Override
   public String getUserFacingErrorMessage ()
   {
      return MainApplication.getResourceString(2131296303);
   }      
}
