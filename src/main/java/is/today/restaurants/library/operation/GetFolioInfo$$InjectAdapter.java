/*
 * Wires seven injected service fields and the inherited members of Operation into an existing
 * GetFolioInfo instance. The linker first calls attach, which looks up one binding per field by
 * its type-name key, plus a members binding for the Operation supertype. getDependencies then
 * reports those same eight bindings so the graph can be checked. injectMembers reads each
 * binding's value into the matching package-visible field of the target and finally hands the
 * object to the supertype binding. Both later methods rely on the fields that attach fills in.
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

/**
 * A binding of inject constructors, static injections, and @Inject-annotated
 * fields.
 */
public final class GetFolioInfo$$InjectAdapter extends Binding<GetFolioInfo> implements MembersInjector<GetFolioInfo> {
  /**
   * Stays null until attach runs, as do the other binding fields below; getDependencies or
   * injectMembers called before that would fail with a NullPointerException.
   */
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<Operation> supertype;

  public GetFolioInfo$$InjectAdapter() {
    // The provide key is null and only a members key is given, so this binding fills fields of an
    // instance made elsewhere instead of constructing one; NOT_SINGLETON means no instance is
    // cached.
    super(null, "members/is.today.restaurants.library.operation.GetFolioInfo", NOT_SINGLETON, GetFolioInfo.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("is.today.restaurants.persistence.PersistenceManager", GetFolioInfo.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("is.today.restaurants.purchasing.PurchasingServiceFactory", GetFolioInfo.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("is.today.restaurants.entitlement.EntitlementService", GetFolioInfo.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("is.today.restaurants.utils.RenditionUtils", GetFolioInfo.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("is.today.restaurants.distribution.DistributionService", GetFolioInfo.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("is.today.restaurants.model.FolioFactory", GetFolioInfo.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", GetFolioInfo.class);
    // The supertype is looked up by its members key, not its type key, and the extra flags let
    // Operation be linked even if it declares no injectable members of its own.
    supertype = (Binding<Operation>) linker.requestBinding("members/is.today.restaurants.library.operation.Operation", GetFolioInfo.class, false, true);
  }

  /**
   * Adds the dependencies of this binding to {@code dependencies}.
   * Requires that {@link #attach} be invoked first.
   */
  @Override public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependencies) {
    dependencies.add(_persistenceManager);
    dependencies.add(_purchasingServiceFactory);
    dependencies.add(_entitlementService);
    dependencies.add(_renditionUtils);
    dependencies.add(_distributionService);
    dependencies.add(_folioFactory);
    dependencies.add(_settingsService);
    dependencies.add(supertype);
  }

  /**
   * Injects dependencies into the fields and methods of {@code object}.
   */
  @Override public void injectMembers(GetFolioInfo object) {
    object._persistenceManager = _persistenceManager.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._renditionUtils = _renditionUtils.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._settingsService = _settingsService.get();
    // Runs after the subclass fields are set, so Operation's own injected state is filled last on
    // the same object.
    supertype.injectMembers(object);
  }

}
