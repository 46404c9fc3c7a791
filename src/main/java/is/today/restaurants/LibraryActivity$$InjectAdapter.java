/*
 * A Dagger binding for LibraryActivity that resolves eight service bindings plus a members-only
 * binding for its PurchasingActivity superclass. attach must run first, because it fills every
 * Binding field through the linker. getDependencies reports all nine bindings as members-injection
 * needs. injectMembers copies each service into the activity's fields and then delegates to the
 * superclass binding. get builds an activity with the no-argument constructor and then injects it.
 */
package is.today.restaurants;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.auth.AuthProgressDialogFactory;
import is.today.restaurants.auth.AuthenticationHandlerFactory;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.purchasing.PurchasingActivity;
import is.today.restaurants.utils.AssetUtils;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.ExternalIntentHandler;
import is.today.restaurants.utils.NetworkUtils;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements MembersInjector<LibraryActivity>, Provider<LibraryActivity> {

    private Binding<DeviceUtils> _deviceUtils;
    private Binding<LibraryModel> _libraryModel;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
    private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<AssetUtils> _assetUtils;
    /**
     * Holds the injector for fields declared in PurchasingActivity and its ancestors, not a
     * provider of a PurchasingActivity instance, which is why its key carries the members/ prefix.
     */
    private Binding<PurchasingActivity> supertype;

    public LibraryActivity$$InjectAdapter() {
        super("is.today.restaurants.LibraryActivity", "members/is.today.restaurants.LibraryActivity", false, LibraryActivity.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("is.today.restaurants.utils.DeviceUtils", LibraryActivity.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("is.today.restaurants.library.model.LibraryModel", LibraryActivity.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("is.today.restaurants.utils.ExternalIntentHandler", LibraryActivity.class);
        _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("is.today.restaurants.auth.AuthenticationHandlerFactory", LibraryActivity.class);
        _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("is.today.restaurants.auth.AuthProgressDialogFactory", LibraryActivity.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("is.today.restaurants.utils.NetworkUtils", LibraryActivity.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", LibraryActivity.class);
        _assetUtils = (Binding<AssetUtils>) linker.requestBinding("is.today.restaurants.utils.AssetUtils", LibraryActivity.class);
        // The extra flags are mustHaveInjections false and library true. The superclass binding is
        // accepted even if it declares no injected fields, and it is allowed to go unused.
        supertype = (Binding<PurchasingActivity>) linker.requestBinding("members/is.today.restaurants.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Reporting each binding here lets the linker follow and link all of them as dependencies
        // of this adapter.
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_authenticationHandlerFactory);
        injectMembersBindings.add(_authProgressDialogFactory);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_assetUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public LibraryActivity get() {
        // LibraryActivity's constructor already injects itself through the application graph, so
        // this path fills the fields again after that call returns.
        LibraryActivity result = new LibraryActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(LibraryActivity object) {
        // Each get asks the linked binding for its value; whether that is a new or shared instance
        // depends on how the binding is provided, not on this adapter.
        object._deviceUtils = _deviceUtils.get();
        object._libraryModel = _libraryModel.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
        object._authProgressDialogFactory = _authProgressDialogFactory.get();
        object._networkUtils = _networkUtils.get();
        object._settingsService = _settingsService.get();
        object._assetUtils = _assetUtils.get();
        // Passes the same object to the superclass binding so fields declared in
        // PurchasingActivity are injected too; without this call those fields would stay null.
        supertype.injectMembers(object);
    }
}
