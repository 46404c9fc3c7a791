/*
 * Binding that pairs an event type, set at construction, with a target string and one action. It
 * is both a binding and an action container; target and action stay null until assigned.
 */
package is.today.restaurants.foliomodel;

public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding {
	public enum Type {
		CLICK("click"), 
		DOUBLECLICK("doubleclick"), 
		ENTERVIEW("enterview");

		private String _name;

		Type(final String name) {
			_name =  name;
		}

		@Override
		public String toString() {
			return _name;
		}

		public static Type fromString(final String value) {
			if (value != null) {
				for (Type evt : Type.values()) {
					// Matching ignores case, so "Click" yields CLICK; null or unknown text throws
					// IllegalArgumentException.
					if (value.equalsIgnoreCase(evt.toString())) {
						return evt;
					}
				}
			}

			throw new IllegalArgumentException("Unknown event type value");
		}
	}

	public String target;
	public Type type;
	public BaseOverlayAction action;

	public OnEventOverlayBinding(final Type transitionType) {
		type = transitionType;
	}	
}
