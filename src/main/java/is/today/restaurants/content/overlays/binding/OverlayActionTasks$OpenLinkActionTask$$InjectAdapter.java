/*
 * Supplies the five injected fields of OpenLinkActionTask through Dagger member injection. attach
 * looks up each dependency by its fully qualified class name and keeps the returned bindings.
 * getDependencies reports those bindings for graph checks. injectMembers then copies one instance
 * from each binding into the task's package-private fields, so attach must run before
 * injectMembers.
 */
package is.today.restaurants.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.analytics.TrackerService;
import is.today.restaurants.folioview.controller.NavigationController;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.utils.ExternalIntentHandler;
import is.today.restaurants.utils.FileUtils;

import java.util.Set;

/**
 * A manager of injectable types.
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
  private Binding<NavigationController> _navigationController;
  private Binding<TrackerService> _trackerService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<FileUtils> _fileUtils;
  private Binding<FolioViewModel> _folioViewModel;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // The members/ key marks this as a binding that only injects fields, and NOT_SINGLETON means
    // no injected object is cached by this binding.
    super(null, "members/is.today.restaurants.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", NOT_SINGLETON, OverlayActionTasks.OpenLinkActionTask.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The second argument names the requesting class, which Dagger uses to say who needed a
    // binding it cannot find.
    _navigationController = (Binding<NavigationController>)linker.requestBinding("is.today.restaurants.folioview.controller.NavigationController", OverlayActionTasks.OpenLinkActionTask.class);
    _trackerService = (Binding<TrackerService>)linker.requestBinding("is.today.restaurants.analytics.TrackerService", OverlayActionTasks.OpenLinkActionTask.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("is.today.restaurants.utils.ExternalIntentHandler", OverlayActionTasks.OpenLinkActionTask.class);
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("is.today.restaurants.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class);
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("is.today.restaurants.folioview.model.FolioViewModel", OverlayActionTasks.OpenLinkActionTask.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the members set and none into getBindings, because this adapter only
    // injects fields and never constructs the task.
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_folioViewModel);
  }

  @Override
  public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    // Each get() asks its binding for an instance; OpenLinkActionTask's constructor calls this
    // through the application graph, so the fields are set before run reads them.
    object._navigationController = _navigationController.get();
    object._trackerService = _trackerService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._fileUtils = _fileUtils.get();
    object._folioViewModel = _folioViewModel.get();
  }
}
