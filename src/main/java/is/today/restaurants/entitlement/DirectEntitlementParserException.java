package is.today.restaurants.entitlement;

/**
 * Indicates errors from the XML parser while parsing direct entitlement responses
 *
 */
public class DirectEntitlementParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public DirectEntitlementParserException(Throwable ex) {
		super(ex);
	}
	
}
