/*
 * Dagger binding for ModelObjectCache: it builds the cache with the no-argument constructor, then
 * injects the ObjectGraph field and any members ReferenceObjectCache declares. Nothing is passed
 * to the constructor, so both are reported only as member-injection dependencies.
 */
package is.today.restaurants.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache> implements
        MembersInjector<ModelObjectCache>,
        Provider<ModelObjectCache> {

    private Binding<ObjectGraph> applicationGraph;
    private Binding<ReferenceObjectCache> supertype;

    public ModelObjectCache$$InjectAdapter() {

        super("is.today.restaurants.persistence.ModelObjectCache",
                "members/is.today.restaurants.persistence.ModelObjectCache", true,
                ModelObjectCache.class);
    }

    @SuppressWarnings("unchecked")
    public void attach(final Linker linker) {

        // Requests the ObjectGraph itself as a dependency. The cache later uses it in put to
        // inject the objects it stores.
        applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class);
        supertype = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache",
                ModelObjectCache.class, false, true);
    }

    public void getDependencies(final Set<Binding<?>> getBindings,
                                final Set<Binding<?>> injectMembersBindings) {

        injectMembersBindings.add(applicationGraph);
        injectMembersBindings.add(supertype);
    }

    @Override
    public ModelObjectCache get() {

        final ModelObjectCache result = new ModelObjectCache();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(final ModelObjectCache object) {

        // The field is set only after construction, so applicationGraph is null until
        // injectMembers runs. A cache created with plain new would throw in put as soon as it
        // receives a PostConstruct object whose shouldPostConstruct returns true.
        object.applicationGraph = applicationGraph.get();
        supertype.injectMembers(object);
    }

}
