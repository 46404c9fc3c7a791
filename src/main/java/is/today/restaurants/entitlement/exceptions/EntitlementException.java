/*
 * Exception for entitlement failures. Each constructor passes its arguments unchanged to
 * ViewerException. It supplies a user-facing message only for the invalid-credentials code.
 */
package is.today.restaurants.entitlement.exceptions;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.ViewerException;
import is.today.restaurants.ViewerExceptionCode;

public class EntitlementException extends ViewerException {
	private static final long serialVersionUID = 1L;
	
	public EntitlementException(final ViewerExceptionCode errorCode, 
			final String message, final Throwable cause) {
		super(errorCode, message, cause);
	}
	
	public EntitlementException(final ViewerExceptionCode errorCode, 
			final String message, final Throwable cause, boolean isNotificationWorthy) {
		super(errorCode, message, cause, isNotificationWorthy);
	}
	
	public EntitlementException(final ViewerExceptionCode errorCode, 
			final String message) {
		super(errorCode, message);
	}
	
	public EntitlementException(final ViewerExceptionCode errorCode, 
			final String message, final boolean isNotificationWorthy) {
		super(errorCode, message, isNotificationWorthy);
	}

	@Override
	public String getUserFacingErrorMessage() {
		// Only INVALID_CREDENTIALS maps to a localized string from the app resources. Every other
		// code returns null, and subclasses fall back to that result for codes they do not handle.
		return this.getErrorCode() == ViewerExceptionCode.INVALID_CREDENTIALS 
			? MainApplication.getResourceString(R.string.login_error_invalid_credentials)
			: null;
	}
}
