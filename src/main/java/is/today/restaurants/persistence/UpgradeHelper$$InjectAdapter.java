/*
 * Builds UpgradeHelper instances for the Dagger object graph and fills their four injected fields.
 * attach must run first, because it looks up a binding for each dependency by its fully qualified
 * type name. getDependencies then reports those bindings to the graph, and get creates an instance
 * with the no-argument constructor and hands it to injectMembers. Calling get or injectMembers
 * before attach fails, because the binding fields are still null.
 */
package is.today.restaurants.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.entitlement.EntitlementService;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.SharedPreferencesFactory;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

  private Binding<EntitlementService> _entitlementService;

  private Binding<FileUtils> _fileUtils;

  private Binding<BackgroundExecutor> _backgroundExecutor;

  public UpgradeHelper$$InjectAdapter() {
    // The arguments are the key for providing an instance, the key for members injection, a
    // singleton flag of true (matching the @Singleton annotation on UpgradeHelper) and the bound
    // class.
    super("is.today.restaurants.persistence.UpgradeHelper", "members/is.today.restaurants.persistence.UpgradeHelper", true, UpgradeHelper.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // UpgradeHelper.class is passed as the class that requires each binding.
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("is.today.restaurants.utils.SharedPreferencesFactory", UpgradeHelper.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("is.today.restaurants.entitlement.EntitlementService", UpgradeHelper.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("is.today.restaurants.utils.FileUtils", UpgradeHelper.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", UpgradeHelper.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four bindings are added as members-injection dependencies and none as get dependencies,
    // because UpgradeHelper receives its dependencies through fields rather than through its
    // constructor.
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public UpgradeHelper get() {
    // The constructor takes no arguments, so the instance has null dependencies until
    // injectMembers runs on the next line.
    UpgradeHelper result = new UpgradeHelper();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UpgradeHelper object) {
    // The fields are assigned directly, so they must stay visible to this package; making them
    // private would break this adapter.
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._entitlementService = _entitlementService.get();
    object._fileUtils = _fileUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
