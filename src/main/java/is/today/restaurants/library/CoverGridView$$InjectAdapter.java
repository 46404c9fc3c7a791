/*
 * Dagger members-only binding for CoverGridView. It passes null as the provider key, so it never
 * constructs the view and only fills the view's four injected fields. attach resolves each
 * dependency by key string, and getDependencies lists all four as members-injection dependencies.
 * injectMembers then assigns their current instances directly into the view's package-visible
 * fields. No supertype binding is requested, so only these four fields are touched.
 */
package is.today.restaurants.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.utils.AssetUtils;
import is.today.restaurants.utils.DeviceUtils;

import java.util.Set;

/**
 * A binding for {@code members} of {@code is.today.restaurants.library.CoverGridView}.
 */
public final class CoverGridView$$InjectAdapter
    extends Binding<CoverGridView>
    implements MembersInjector<CoverGridView> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<AssetUtils> _assetUtils;

  public CoverGridView$$InjectAdapter() {
    super(null, "members/is.today.restaurants.library.CoverGridView", false, CoverGridView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // attach has to run before injectMembers; until it does, each of these binding fields is null.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("is.today.restaurants.utils.DeviceUtils", CoverGridView.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", CoverGridView.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("is.today.restaurants.library.model.LibraryModel", CoverGridView.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("is.today.restaurants.utils.AssetUtils", CoverGridView.class);
  }

  /**
   * Used internally gather dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_assetUtils);
  }

  /**
   * Used internally to inject fields.
   */
  @Override
  public void injectMembers(CoverGridView object) {
    // Reached from the view's constructors through the application graph, before processAttributes
    // reads _settingsService and _assetUtils.
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._libraryModel = _libraryModel.get();
    object._assetUtils = _assetUtils.get();
  }
}
