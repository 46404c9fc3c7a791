/*
 * Declares storing and retrieving an arbitrary data object keyed by an overlay.
 */
package is.today.restaurants.content.overlays;

import is.today.restaurants.foliomodel.Overlay;

public interface IOverlayDataStore
{
	void storeDataForOverlay(Overlay overlay, Object data);
	Object retrieveDataForOverlay(Overlay overlay);
}
