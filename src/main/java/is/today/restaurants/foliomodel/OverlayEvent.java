/*
 * Describes a container event as a swipe type, a handler (scroll or change state) and a
 * reverse-direction flag. Both nested enums map their constants to camelCase tokens. They parse
 * those tokens back with exact, case-sensitive matching, throwing IllegalArgumentException on null
 * or unknown text.
 */
package is.today.restaurants.foliomodel;

public class OverlayEvent {
	public enum Handler {
		SCROLL("scroll"),
		CHANGE_STATE("changeState");

		private String _name;

		Handler(final String name) {
			_name =  name;
		}

		@Override
		public String toString() {
			return _name;
		}

		public static Handler fromString(final String value) {
			if (value != null) {
				for (Handler evt : Handler.values()) {
					// equals is case-sensitive, so only "changeState" maps to CHANGE_STATE;
					// "changestate" throws.
					if (value.equals(evt.toString())) {
						return evt;
					}
				}
			}

			throw new IllegalArgumentException("Unknown container event handler");
		}
	}

	public enum Type {
		VERTICAL_SWIPE("verticalSwipe"),
		HORIZONTAL_SWIPE("horizontalSwipe");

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
					// Only the exact tokens "verticalSwipe" and "horizontalSwipe" are accepted
					// here.
					if (value.equals(evt.toString())) {
						return evt;
					}
				}
			}

			throw new IllegalArgumentException("Unknown container event type");
		}
	}

	public Type type;
	public Handler handler;
	public boolean reverseDirection;

	/**
	 * type and handler stay null until assigned; only reverseDirection is set, to false.
	 */
	public OverlayEvent() {
		reverseDirection = false;
	}
}
