/*
 * Dagger binding that builds AnalyticsFolioController. attach looks up bindings for FolioViewUtils
 * and TrackerService by their fully qualified class names, which must match the field types.
 * getDependencies reports both as member-injection dependencies. get calls the no-argument
 * constructor and then fills both fields through injectMembers, so attach must run before get or
 * injectMembers.
 */
package is.today.restaurants.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.folioview.controller.FolioViewUtils;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsFolioController$$InjectAdapter extends Binding<AnalyticsFolioController> implements Provider<AnalyticsFolioController>, MembersInjector<AnalyticsFolioController> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public AnalyticsFolioController$$InjectAdapter() {
    // The true argument marks this binding as a singleton, in line with the class's @Singleton.
    super("is.today.restaurants.analytics.AnalyticsFolioController", "members/is.today.restaurants.analytics.AnalyticsFolioController", true, AnalyticsFolioController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("is.today.restaurants.folioview.controller.FolioViewUtils", AnalyticsFolioController.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("is.today.restaurants.analytics.TrackerService", AnalyticsFolioController.class);
  }

  /**
   * Answer the bindings that must be injected before the constructed
   * bindings provided by this adapter class.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_trackerService);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override
  public AnalyticsFolioController get() {
    // The constructor sets no fields; both collaborators exist only after injectMembers.
    AnalyticsFolioController result = new AnalyticsFolioController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsFolioController object) {
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }

}
