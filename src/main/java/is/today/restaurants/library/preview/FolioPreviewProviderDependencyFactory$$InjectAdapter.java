/*
 * Lets Dagger build `FolioPreviewProviderDependencyFactory`. `attach` looks up seven dependencies
 * by key: six are constructor arguments and one fills an injected field. `getDependencies`
 * separates the two kinds. `get` constructs the factory from the six, then runs `injectMembers` to
 * set the field, so the instance is complete only after both steps.
 */
package is.today.restaurants.library.preview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.distribution.DistributionService;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.persistence.ApplicationOpenHelper;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.factories.StreamFactory;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioPreviewProviderDependencyFactory>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the non-static fields of {@code FolioPreviewProviderDependencyFactory} and its supertypes.
 * <li>Injecting the fields of {@code FolioPreviewProviderDependencyFactory} and its supertypes.
 * <li>Providing instances of {@code FolioPreviewProviderDependencyFactory}.
 * <ul>
 */
public final class FolioPreviewProviderDependencyFactory$$InjectAdapter extends Binding<FolioPreviewProviderDependencyFactory>
        implements MembersInjector<FolioPreviewProviderDependencyFactory>, Provider<FolioPreviewProviderDependencyFactory> {
    /**
     * The first six bindings feed the constructor, in its parameter order.
     */
    private Binding<SignalFactory> signalFactory;
    private Binding<BackgroundExecutor> executor;
    private Binding<FileUtils> fileUtils;
    private Binding<BitmapFactory> bitmapFactory;
    private Binding<StreamFactory> streamFactory;
    private Binding<DistributionService> distributionService;
    private Binding<ApplicationOpenHelper> helper;

    public FolioPreviewProviderDependencyFactory$$InjectAdapter() {
        // The second key lets other code request members injection alone, and the `true` flag
        // marks the binding as singleton, matching the class annotation.
        super("is.today.restaurants.library.preview.FolioPreviewProviderDependencyFactory", "members/is.today.restaurants.library.preview.FolioPreviewProviderDependencyFactory", true, FolioPreviewProviderDependencyFactory.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("is.today.restaurants.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class);
        executor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class);
        fileUtils = (Binding<FileUtils>) linker.requestBinding("is.today.restaurants.utils.FileUtils", FolioPreviewProviderDependencyFactory.class);
        bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("is.today.restaurants.image.BitmapFactory", FolioPreviewProviderDependencyFactory.class);
        streamFactory = (Binding<StreamFactory>) linker.requestBinding("is.today.restaurants.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class);
        distributionService = (Binding<DistributionService>) linker.requestBinding("is.today.restaurants.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class);
        helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("is.today.restaurants.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Constructor dependencies are reported as get-bindings.
        getBindings.add(signalFactory);
        getBindings.add(executor);
        getBindings.add(fileUtils);
        getBindings.add(bitmapFactory);
        getBindings.add(streamFactory);
        getBindings.add(distributionService);
        // The helper is reported separately as a members-injection dependency, since it is set
        // after construction.
        injectMembersBindings.add(helper);
    }

    @Override
    public FolioPreviewProviderDependencyFactory get() {
        // `injectMembers` runs after construction, so `_helper` is still null while the
        // constructor body runs.
        FolioPreviewProviderDependencyFactory result = new FolioPreviewProviderDependencyFactory(signalFactory.get(), executor.get(), fileUtils.get(), bitmapFactory.get(), streamFactory.get(), distributionService.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FolioPreviewProviderDependencyFactory object) {
        // Overwrites `_helper` each time it is called, including when Dagger injects members into
        // an existing instance.
        object._helper = helper.get();
    }

}
