/*
 * ViewerException subtype for operation failures that passes its code and message straight through
 * and adds no behavior.
 */
package is.today.restaurants.library.operation.exceptions;

import is.today.restaurants.ViewerException;
import is.today.restaurants.ViewerExceptionCode;

public class OperationException extends ViewerException
{
   private static final long serialVersionUID = 1L;
   
   public OperationException (final ViewerExceptionCode errorCode, final String message)
   {
      super(errorCode, message);
   }
}
