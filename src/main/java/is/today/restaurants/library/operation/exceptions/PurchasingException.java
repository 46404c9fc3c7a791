/*
 * ViewerException always coded PURCHASING_EXCEPTION that also carries an alert message id. The id
 * defaults to 0, and a null message is replaced by fixed text so the exception always has one.
 */
package is.today.restaurants.library.operation.exceptions;

import is.today.restaurants.ViewerException;
import is.today.restaurants.ViewerExceptionCode;

public class PurchasingException extends ViewerException
{
   private static final long serialVersionUID = 1L;
   
   /**
    * Set once in the constructor; 0 when no specific alert was given.
    */
   private final int _alertMessageId;
   
   
   public PurchasingException (final String message)
   {
      this(message, 0);
   }
   
   public PurchasingException (final String message, final int purchaseAlertMessageId)
   {
      super(ViewerExceptionCode.PURCHASING_EXCEPTION, message == null ? "Unknown purchasing exception" : message);
      
      _alertMessageId = purchaseAlertMessageId;
   }
   
   public int getAlertMessageId()
   {
      return _alertMessageId;
   }
}
