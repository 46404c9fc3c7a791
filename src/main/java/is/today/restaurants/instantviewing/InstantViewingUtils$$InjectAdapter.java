/*
 * Lets Dagger build and fill InstantViewingUtils. attach looks up one binding per injected field
 * by the field type's fully qualified name. getDependencies reports those bindings as
 * members-injection dependencies so the graph can check them. get creates the object with its
 * no-argument constructor and hands it to injectMembers, which copies each binding's value into
 * the matching package-visible field. attach must run before get or injectMembers, because until
 * then the six binding fields are null.
 */
package is.today.restaurants.instantviewing;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.utils.HttpUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.concurrent.ThreadUtils;
import is.today.restaurants.utils.factories.StreamFactory;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs {@link InstantViewingUtils} and injects its fields.
 */
public final class InstantViewingUtils$$InjectAdapter extends Binding<InstantViewingUtils>
        implements MembersInjector<InstantViewingUtils>, Provider<InstantViewingUtils> {
    /**
     * There is one binding per injected field of InstantViewingUtils; attach sets each one, and
     * every injection reads it.
     */
    private Binding<FolioViewModel> _folioModel;
    private Binding<StreamFactory> _streamFactory;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<HttpUtils> _httpUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<ThreadUtils> _threadUtils;

    public InstantViewingUtils$$InjectAdapter() {
        // The two keys name the provided type and its members-injection form, and the true flag
        // marks the binding as a singleton, matching the class's @Singleton.
        super("is.today.restaurants.instantviewing.InstantViewingUtils", "members/is.today.restaurants.instantviewing.InstantViewingUtils", true, InstantViewingUtils.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each request names the dependency by its type's full name and records
        // InstantViewingUtils as the class that requires it.
        _folioModel = (Binding<FolioViewModel>) linker.requestBinding("is.today.restaurants.folioview.model.FolioViewModel", InstantViewingUtils.class);
        _streamFactory = (Binding<StreamFactory>) linker.requestBinding("is.today.restaurants.utils.factories.StreamFactory", InstantViewingUtils.class);
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", InstantViewingUtils.class);
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("is.today.restaurants.utils.HttpUtils", InstantViewingUtils.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", InstantViewingUtils.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("is.today.restaurants.utils.concurrent.ThreadUtils", InstantViewingUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All six bindings go into the members set and none into the get set, since the
        // constructor takes no arguments and every dependency arrives through fields.
        injectMembersBindings.add(_folioModel);
        injectMembersBindings.add(_streamFactory);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public InstantViewingUtils get() {
        InstantViewingUtils result = new InstantViewingUtils();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(InstantViewingUtils object) {
        object._folioModel = _folioModel.get();
        object._streamFactory = _streamFactory.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._httpUtils = _httpUtils.get();
        object._settingsService = _settingsService.get();
        object._threadUtils = _threadUtils.get();
    }
}
