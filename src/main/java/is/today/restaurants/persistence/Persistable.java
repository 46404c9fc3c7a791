package is.today.restaurants.persistence;

/**
 * Marker interface for persisted data.
 */
public interface Persistable {

    // empty marker interface
}
