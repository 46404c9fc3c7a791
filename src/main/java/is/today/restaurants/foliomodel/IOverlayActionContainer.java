/*
 * Empty marker interface for types that hold overlay actions, such as groups and event bindings.
 */
package is.today.restaurants.foliomodel;

public interface IOverlayActionContainer {

}
