/*
 * Action made of child actions with a sequence or parallel type. Because it extends
 * BaseOverlayAction itself, groups can nest inside other groups' action lists.
 */
package is.today.restaurants.foliomodel;

import java.util.List;

public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer {
	public enum Type {
		SEQUENCE("sequence"), 
		PARALLEL("parallel");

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
					// Unlike LayoutType, this match is case-sensitive: "Sequence" throws
					// IllegalArgumentException.
					if (value.equals(evt.toString())) {
						return evt;
					}
				}
			}

			throw new IllegalArgumentException("Unknown group type");
		}
	}

	/**
	 * The constructor does not initialize this, so it is null until a list is assigned.
	 */
	public List<BaseOverlayAction> actions;
	public Type type;

	public OverlayActionGroup(final Type groupType) {
		this.type = groupType;
	}
}
