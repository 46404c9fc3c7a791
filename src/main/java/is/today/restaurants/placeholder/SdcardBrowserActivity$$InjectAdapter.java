/*
 * Dagger binding that builds and fills SdcardBrowserActivity. attach looks up the bindings for the
 * tracker service, the folio open controller and the members of DpsActivity, and getDependencies
 * reports them to the linker. get creates an instance and hands it to injectMembers. attach must
 * run before get or injectMembers, since both read the three fields it sets.
 */
package is.today.restaurants.placeholder;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.analytics.TrackerService;
import is.today.restaurants.library.FolioOpenController;
import is.today.restaurants.utils.DpsActivity;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<T>} implementation which injects members of type {@code T}.
 */
public final class SdcardBrowserActivity$$InjectAdapter extends Binding<SdcardBrowserActivity> implements MembersInjector<SdcardBrowserActivity>, Provider<SdcardBrowserActivity> {
  private Binding<TrackerService> _trackerService;
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<DpsActivity> supertype;
  
  public SdcardBrowserActivity$$InjectAdapter() {
    // Registers under both the provide key and the members key for SdcardBrowserActivity; the
    // false argument marks the binding as not a singleton.
    super("is.today.restaurants.placeholder.SdcardBrowserActivity", "members/is.today.restaurants.placeholder.SdcardBrowserActivity", false, SdcardBrowserActivity.class);
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>)linker.requestBinding("is.today.restaurants.analytics.TrackerService", SdcardBrowserActivity.class);
    _folioOpenController = (Binding<FolioOpenController>)linker.requestBinding("is.today.restaurants.library.FolioOpenController", SdcardBrowserActivity.class);
    // Requests the members binding of the superclass, so that fields DpsActivity declares for
    // injection are filled as well.
    supertype = (Binding<DpsActivity>)linker.requestBinding("members/is.today.restaurants.utils.DpsActivity", SdcardBrowserActivity.class, false, true);
  }
  
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }
  
  @Override
  public SdcardBrowserActivity get() {
    SdcardBrowserActivity result = new SdcardBrowserActivity();
    injectMembers(result);
    return result;
  }
  
  @Override
  public void injectMembers(SdcardBrowserActivity object) {
    // Sets this class's two fields first, then lets the superclass binding fill the inherited
    // ones.
    object._trackerService = _trackerService.get();
    object._folioOpenController = _folioOpenController.get();
    supertype.injectMembers(object);
  }
}
