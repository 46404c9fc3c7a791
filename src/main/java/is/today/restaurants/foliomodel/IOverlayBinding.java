/*
 * Empty marker interface shared by the binding types stored on bindable overlays.
 */
package is.today.restaurants.foliomodel;

public interface IOverlayBinding {

}
