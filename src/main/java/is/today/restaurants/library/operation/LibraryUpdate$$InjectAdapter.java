/*
 * Binds Dagger field injection for LibraryUpdate. attach looks up one binding for each of the
 * seven service types, plus a members binding for the Operation supertype. getDependencies reports
 * all eight bindings to the graph. injectMembers copies a value from each service binding into the
 * matching LibraryUpdate field and then lets the supertype binding fill the inherited members.
 * attach must run before injectMembers, because the binding fields stay null until it does.
 */
package is.today.restaurants.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.distribution.DistributionService;
import is.today.restaurants.entitlement.EntitlementService;
import is.today.restaurants.model.FolioFactory;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.purchasing.PurchasingServiceFactory;
import is.today.restaurants.utils.RenditionUtils;

import java.util.Set;

// Dagger members injection adapter for LibraryUpdate
public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate> implements MembersInjector<LibraryUpdate> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<Operation> supertype;

  public LibraryUpdate$$InjectAdapter() {
    // Only a members key is passed and the provide key is null, so this binding fills fields on an
    // existing LibraryUpdate rather than constructing one. The false flag keeps it from being a
    // singleton.
    super(null, "members/is.today.restaurants.library.operation.LibraryUpdate", false, LibraryUpdate.class);
  }
  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("is.today.restaurants.persistence.PersistenceManager", LibraryUpdate.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("is.today.restaurants.purchasing.PurchasingServiceFactory", LibraryUpdate.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("is.today.restaurants.entitlement.EntitlementService", LibraryUpdate.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("is.today.restaurants.utils.RenditionUtils", LibraryUpdate.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("is.today.restaurants.distribution.DistributionService", LibraryUpdate.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("is.today.restaurants.model.FolioFactory", LibraryUpdate.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", LibraryUpdate.class);
    // The supertype is requested by its members key with the extra flags, so Operation is not
    // required to declare injectable members of its own.
    supertype = (Binding<Operation>) linker.requestBinding("members/is.today.restaurants.library.operation.Operation", LibraryUpdate.class, false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none goes into getBindings, because this
    // adapter only injects fields.
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_renditionUtils);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }
  @Override
  public void injectMembers(LibraryUpdate object) {
    object._persistenceManager = _persistenceManager.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._renditionUtils = _renditionUtils.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._settingsService = _settingsService.get();
    // The subclass fields are set first, and the inherited Operation members are filled afterwards
    // by the supertype binding.
    supertype.injectMembers(object);
  }
}
