/*
 * Entitlement exception subtype for retrieval failures. Its three constructors forward to the
 * matching EntitlementException constructors; there is none that takes both a cause and a
 * notification flag. It keeps the parent's message rule, so only INVALID_CREDENTIALS yields
 * user-facing text.
 */
package is.today.restaurants.entitlement.exceptions;

import is.today.restaurants.ViewerExceptionCode;

public class EntitlementsRetrievalException extends EntitlementException {
	private static final long serialVersionUID = 1L;
	
	public EntitlementsRetrievalException(final ViewerExceptionCode errorCode, 
			final String message, final Throwable cause) {
		super(errorCode, message, cause);
	}
	
	public EntitlementsRetrievalException(final ViewerExceptionCode errorCode, 
			final String message) {
		super(errorCode, message);
	}
	
	public EntitlementsRetrievalException(final ViewerExceptionCode errorCode, 
			final String message, final boolean isNotificationWorthy) {
		super(errorCode, message, isNotificationWorthy);
	}
}
