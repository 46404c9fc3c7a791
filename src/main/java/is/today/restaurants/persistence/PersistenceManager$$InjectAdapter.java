/*
 * Dagger binding that creates PersistenceManager with its empty constructor, then fills its two
 * package-private fields, the shared ModelObjectCache and ApplicationOpenHelper, from their own
 * bindings. Both arrive through member injection rather than the constructor, so getDependencies
 * lists them only in the members set. The manager cannot create DAOs until injectMembers has run.
 */
package is.today.restaurants.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager>
        implements
            MembersInjector<PersistenceManager>,
            Provider<PersistenceManager> {

    private Binding<ModelObjectCache>   _modelObjectCache;
    private Binding<ApplicationOpenHelper>    _helper;

    public PersistenceManager$$InjectAdapter() {

        super("is.today.restaurants.persistence.PersistenceManager",
                "members/is.today.restaurants.persistence.PersistenceManager",
        true, PersistenceManager.class);
    }

    @SuppressWarnings("unchecked")
    public void attach(final Linker linker) {

        _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("is.today.restaurants.persistence.ModelObjectCache",
                PersistenceManager.class);
        // ApplicationOpenHelper's constructor rejects a second live instance. This lookup
        // therefore relies on that binding being a singleton, so that each get returns the same
        // helper.
        _helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("is.today.restaurants.persistence.ApplicationOpenHelper",
                PersistenceManager.class);
    }

    public void getDependencies(final Set<Binding<?>> getBindings,
                                final Set<Binding<?>> injectMembersBindings) {

        injectMembersBindings.add(_modelObjectCache);
        injectMembersBindings.add(_helper);
    }

    @Override
    public PersistenceManager get() {

        final PersistenceManager result = new PersistenceManager();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(final PersistenceManager object) {

        // createDao attaches the cache assigned here to every DAO it makes, so all DAOs share this
        // one ModelObjectCache.
        object._modelObjectCache = _modelObjectCache.get();
        object._helper = _helper.get();
    }

}
