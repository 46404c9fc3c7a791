/*
 * Bindable button overlay with normal, selected, down and disabled assets for each orientation. It
 * also has a stateTransitionDuration that defaults to 500.
 */
package is.today.restaurants.foliomodel;

public class ButtonOverlay extends BindableOverlay {
	public Asset portraitNormalAsset;
	public Asset portraitSelectedAsset;
	public Asset portraitDownAsset;
	public Asset portraitDisabledAsset;
	
	public Asset landscapeNormalAsset;
	public Asset landscapeSelectedAsset;
	public Asset landscapeDownAsset;
	public Asset landscapeDisabledAsset;
	
	public int stateTransitionDuration = 500;
	
	public ButtonOverlay(final String id) {
		super(id);
	}
}
