/*
 * ViewerException for one failed download part, with or without a cause. SectionDownloadException
 * reads its error code to choose the code for a whole section.
 */
package is.today.restaurants.library.operation.exceptions;

import is.today.restaurants.ViewerException;
import is.today.restaurants.ViewerExceptionCode;

public class PartDownloadException extends ViewerException
{
   private final static long serialVersionUID = 1L;
   
   public PartDownloadException (final ViewerExceptionCode error, final String message)
   {
      super(error, message);
   }
   
   public PartDownloadException (final ViewerExceptionCode error, final String message, final Throwable cause)
   {
      super(error, message, cause);
   }
}
