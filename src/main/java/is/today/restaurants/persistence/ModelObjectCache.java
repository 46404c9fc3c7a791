package is.today.restaurants.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton implementation of ORMLites object caching based on {@link ReferenceObjectCache}.
 * Cached objects implementing {@link PostConstruct} get their injections and post construction.
 */
@Singleton
public class ModelObjectCache extends ReferenceObjectCache {

    // ------------------------------------------------
    // package private member variables
    // ------------------------------------------------

    @Inject
    ObjectGraph                 applicationGraph;

    // ------------------------------------------------
    // constructors
    // ------------------------------------------------

    @Inject
    public ModelObjectCache() {

        // weak references, so cached objects can be GC'ed
        super(true);
    }

    // ------------------------------------------------
    // overridden public methods
    // ------------------------------------------------

    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data) {
        // only handle objects that are not already cached under this id
        if(get(clazz, id) != data) {
            // The object is stored before injection. A re-entrant put of the same object during
            // inject or postConstruct then finds it and does nothing. A different object under the
            // same id replaces the old entry and is processed again.
            super.put(clazz, id, data);

            // Objects can opt out one by one. Injection runs before postConstruct, so
            // postConstruct can rely on injected fields.
            if (data instanceof PostConstruct && ((PostConstruct) data).shouldPostConstruct()) {
                // ensure any POJO that needs Injections receives them
                applicationGraph.inject(data);
                ((PostConstruct) data).postConstruct();
            }
        }
    }

    // ------------------------------------------------
    // public methods
    // ------------------------------------------------

    // caches without injection or post construction
    public <T, ID> void silentPut(final Class<T> clazz, final ID id, final T data) {

        // This replaces any entry for the id, and it never injects or post-constructs the object.
        super.put(clazz, id, data);
    }
}
