/*
 * Abstract overlay with a list of bindings; the list reference is final, but its contents can
 * change.
 */
package is.today.restaurants.foliomodel;

import java.util.ArrayList;
import java.util.List;

public abstract class BindableOverlay extends Overlay {
	public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();

	public BindableOverlay(final String id) {
		super(id);
	}
}
