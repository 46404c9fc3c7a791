package is.today.restaurants.persistence;

/**
 * Classes implementing this interface are injected and post constructed when put into
 * the ModelObjectCache
 *
 * @see ModelObjectCache
 */
public interface PostConstruct {

    /**
     * This is checked on every put into the cache. Returning false skips both injection and
     * postConstruct.
     */
    boolean shouldPostConstruct();
    /**
     * This is called only after injection, so injected fields are already set.
     */
    void postConstruct();
}
