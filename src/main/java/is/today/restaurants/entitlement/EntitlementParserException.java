package is.today.restaurants.entitlement;

/**
 * Indicates errors from the XML parser while parsing entitlements
 *
 */
public class EntitlementParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public EntitlementParserException(Throwable ex) {
		super(ex);
	}
	
}
