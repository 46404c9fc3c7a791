/*
 * Lets Dagger build `FolioPreviewProvider` by constructor injection. `attach` looks up the three
 * constructor dependencies by key and `getDependencies` reports them to the linker. `get` then
 * builds a provider from their current values, so `attach` must run before `get`.
 */
package is.today.restaurants.library.preview;

import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioPreviewProvider>} implementation which satisfies Dagger's infrastructure
 * requirements including:
 * <ul>
 * <li>Creating new instances on demand.
 * <ul>
 */
public final class FolioPreviewProvider$$InjectAdapter extends Binding<FolioPreviewProvider>
        implements Provider<FolioPreviewProvider> {
    private Binding<FolioPreviewProviderDependencyFactory> dependencyFactory;
    private Binding<SignalFactory> signalFactory;
    private Binding<BackgroundExecutor> executor;

    public FolioPreviewProvider$$InjectAdapter() {
        // The `true` flag marks the binding as singleton, matching the `@Singleton` on
        // `FolioPreviewProvider`; the class literal tells the linker who requires the
        // dependencies.
        super("is.today.restaurants.library.preview.FolioPreviewProvider", "members/is.today.restaurants.library.preview.FolioPreviewProvider", true, FolioPreviewProvider.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        dependencyFactory = (Binding<FolioPreviewProviderDependencyFactory>) linker.requestBinding("is.today.restaurants.library.preview.FolioPreviewProviderDependencyFactory", FolioPreviewProvider.class);
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("is.today.restaurants.signal.SignalFactory", FolioPreviewProvider.class);
        executor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", FolioPreviewProvider.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three dependencies go into `getBindings` and none into `injectMembersBindings`,
        // because they reach the provider only through its constructor.
        getBindings.add(dependencyFactory);
        getBindings.add(signalFactory);
        getBindings.add(executor);
    }

    @Override
    public FolioPreviewProvider get() {
        // Arguments follow the order of the `@Inject` constructor: dependency factory, signal
        // factory, executor.
        FolioPreviewProvider result = new FolioPreviewProvider(dependencyFactory.get(), signalFactory.get(), executor.get());
        return result;
    }

}
