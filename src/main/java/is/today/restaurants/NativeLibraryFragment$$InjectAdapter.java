/*
 * Dagger binding that can both build a NativeLibraryFragment and fill its sixteen injected fields.
 * The linker first calls attach, which looks up one binding per field, keyed by the dependency's
 * fully qualified class name. getDependencies then reports those bindings as members-injection
 * dependencies. get and injectMembers copy each binding's current value into the matching fragment
 * field. The binding fields are assigned only in attach, so get, injectMembers and getDependencies
 * depend on attach having run first.
 */
package is.today.restaurants;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.analytics.TrackerServiceUtils;
import is.today.restaurants.auth.AuthenticationProvider;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.library.PreviewCachingStrategyFactory;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.model.LibraryViewModel;
import is.today.restaurants.library.preview.FolioPreviewProvider;
import is.today.restaurants.purchasing.PurchasingServiceFactory;
import is.today.restaurants.utils.AlertUtils;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.ExternalIntentHandler;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.PreferencesService;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<NativeLibraryFragment>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Creating NativeLibraryFragments using the default constructor.
 * <li>Injecting the NativeLibraryFragments fields.
 * <li>Making NativeLibraryFragment instances available to be injected as
 *     members on other objects.
 * </ul>
 */
public final class NativeLibraryFragment$$InjectAdapter extends Binding<NativeLibraryFragment> implements MembersInjector<NativeLibraryFragment>, Provider<NativeLibraryFragment> {
  /**
   * Sixteen bindings, one per injected fragment field. Each is null until attach assigns it, and
   * injectMembers reads it again on every call.
   */
  private Binding<PreviewCachingStrategyFactory> _cachingStrategyFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<LibraryViewModel> _libraryViewModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<FolioPreviewProvider> _previewProvider;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;
  private Binding<AlertUtils> _alertUtils;

  /**
   * Registers the binding under the fragment's provide key and its members key (the class name
   * prefixed with members/). It passes false for the singleton flag and names the fragment class
   * as the requester.
   */
  public NativeLibraryFragment$$InjectAdapter() {
    super("is.today.restaurants.NativeLibraryFragment", "members/is.today.restaurants.NativeLibraryFragment", false, NativeLibraryFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Every request passes the fragment class as the requester. The cast from the returned binding
    // to its typed form is unchecked, which the SuppressWarnings annotation above covers.
    _cachingStrategyFactory = (Binding<PreviewCachingStrategyFactory>) linker.requestBinding("is.today.restaurants.library.PreviewCachingStrategyFactory", NativeLibraryFragment.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("is.today.restaurants.library.model.LibraryModel", NativeLibraryFragment.class);
    _libraryViewModel = (Binding<LibraryViewModel>) linker.requestBinding("is.today.restaurants.library.model.LibraryViewModel", NativeLibraryFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("is.today.restaurants.utils.ExternalIntentHandler", NativeLibraryFragment.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("is.today.restaurants.utils.DeviceUtils", NativeLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", NativeLibraryFragment.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("is.today.restaurants.purchasing.PurchasingServiceFactory", NativeLibraryFragment.class);
    _previewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("is.today.restaurants.library.preview.FolioPreviewProvider", NativeLibraryFragment.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("is.today.restaurants.auth.AuthenticationProvider", NativeLibraryFragment.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", NativeLibraryFragment.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("is.today.restaurants.utils.NetworkUtils", NativeLibraryFragment.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("is.today.restaurants.image.BitmapFactory", NativeLibraryFragment.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("is.today.restaurants.utils.concurrent.ThreadUtils", NativeLibraryFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("is.today.restaurants.utils.PreferencesService", NativeLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("is.today.restaurants.analytics.TrackerServiceUtils", NativeLibraryFragment.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("is.today.restaurants.utils.AlertUtils", NativeLibraryFragment.class);
  }

  /**
   * Used internally to initialize each binding's transitive dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All sixteen bindings go into injectMembersBindings and none into getBindings. The fragment
    // is built with its no-argument constructor, so only its fields need these dependencies.
    injectMembersBindings.add(_cachingStrategyFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_libraryViewModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_previewProvider);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_trackerServiceUtils);
    injectMembersBindings.add(_alertUtils);
  }

  @Override
  public NativeLibraryFragment get() {
    // Builds a new fragment on every call and then fills its fields through injectMembers. The
    // fragment's constructor also runs its own injection through the application graph, so the
    // fields are assigned there and then again here.
    NativeLibraryFragment result = new NativeLibraryFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NativeLibraryFragment object) {
    // Each assignment calls get on the matching binding, so the fragment receives whatever that
    // binding provides at this moment. Direct assignment works because the fragment's @Inject
    // fields are package-private and this class is in the same package.
    object._cachingStrategyFactory = _cachingStrategyFactory.get();
    object._libraryModel = _libraryModel.get();
    object._libraryViewModel = _libraryViewModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._previewProvider = _previewProvider.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._preferencesService = _preferencesService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
    object._alertUtils = _alertUtils.get();
  }
}
