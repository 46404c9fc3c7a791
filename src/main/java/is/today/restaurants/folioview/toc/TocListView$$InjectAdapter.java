/*
 * Plugs into Dagger's runtime graph so that TocListView instances receive three dependencies: the
 * folio view model, the navigation controller and the folio view utilities. attach resolves the
 * three bindings through the linker, getDependencies reports each one as a member-injection
 * dependency, and injectMembers copies the resolved instances into the view's package-visible
 * fields. attach has to run before injectMembers, because until then the binding fields are null.
 */
package is.today.restaurants.folioview.toc;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.folioview.controller.NavigationController;
import is.today.restaurants.folioview.model.FolioViewModel;

import java.util.Set;

/**
 * A {@code Binding<TocListView>} implementation which satisfies
 * Dagger's required API contract.
 */
public final class TocListView$$InjectAdapter extends Binding<TocListView> implements MembersInjector<TocListView> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<NavigationController> _navController;
  private Binding<FolioViewModel> _viewModel;

  public TocListView$$InjectAdapter() {
    // The "members/" key marks field injection only, and the false flag leaves the binding
    // unscoped.
    super(null, "members/is.today.restaurants.folioview.toc.TocListView", false, TocListView.class);
  }

  /**
   * Each requestBinding names the dependency by its fully qualified class name and gives
   * TocListView as the class that requires it.
   */
  @Override public void attach(Linker linker) {
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding("is.today.restaurants.folioview.model.FolioViewModel", TocListView.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("is.today.restaurants.folioview.controller.NavigationController", TocListView.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("is.today.restaurants.folioview.controller.FolioViewUtils", TocListView.class);
  }

  /**
   * All three go into the member-injection set because they are supplied through fields and not
   * through a constructor.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewModel);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_folioViewUtils);
  }

  @Override public void injectMembers(TocListView object) {
    object._viewModel = _viewModel.get();
    object._navController = _navController.get();
    object._folioViewUtils = _folioViewUtils.get();
  }
}
