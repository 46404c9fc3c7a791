/*
 * Entitlement exception for receipt registration. Neither of its constructors takes a cause. It
 * adds localized user-facing messages for the purchase-verification and publication-configuration
 * error codes.
 */
package is.today.restaurants.entitlement.exceptions;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.ViewerExceptionCode;

public class ReceiptRegistrationException extends EntitlementException {
	private static final long serialVersionUID = 1L;
	

	public ReceiptRegistrationException(final ViewerExceptionCode errorCode, 
			final String message) {
		super(errorCode, message);
	}
	
	public ReceiptRegistrationException(final ViewerExceptionCode errorCode, 
			final String message, final boolean isNotificationWorthy) {
		super(errorCode, message, isNotificationWorthy);
	}

	@Override
	public String getUserFacingErrorMessage() {
		String message;
		switch(this.getErrorCode()) {
		case INVALID_PURCHASE:
			message = MainApplication.getResourceString(R.string.subscription_problem_cannot_verify_purchase);
			break;
		case PUBLICATION_CONFIGURATION:
			message = MainApplication.getResourceString(R.string.subscription_problem_can_sync_subscriptions);
			break;
		// Other codes defer to EntitlementException, so INVALID_CREDENTIALS still gets its message
		// and every remaining code returns null.
		default:
			message = super.getUserFacingErrorMessage();
		}
		return message;
	}
}
