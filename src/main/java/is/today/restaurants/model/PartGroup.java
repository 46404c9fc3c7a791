package is.today.restaurants.model;

/**
 * Marker interface for content.
 */
public interface PartGroup extends Content {

}
