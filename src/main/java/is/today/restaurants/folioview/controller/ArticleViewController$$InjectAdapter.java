/*
 * Fills the seven injected fields of ArticleViewController through a Dagger members-injection
 * binding. The linker first calls attach, which looks up one binding per dependency by its fully
 * qualified type name. getDependencies then reports those bindings so the graph can link them.
 * injectMembers finally copies each binding's value into the matching package-private field of the
 * target. The binding fields are shared across the three calls, so injectMembers relies on attach
 * having run first.
 */
package is.today.restaurants.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.content.MemoryManager;
import is.today.restaurants.folioview.cache.ArticleCacheUtilities;
import is.today.restaurants.utils.concurrent.ThreadUtils;
import is.today.restaurants.utils.factories.ViewFactory;

import java.util.Set;

public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController> {
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<ViewFactory> _viewFactory;
  private Binding<ArticleCacheUtilities> _articleCacheUtilities;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<NavigationController> _navController;

  public ArticleViewController$$InjectAdapter() {
    // With a null provide key and a "members/" key, this binding only injects into an existing
    // ArticleViewController and never builds one; NOT_SINGLETON means it caches nothing.
    super(null, "members/is.today.restaurants.folioview.controller.ArticleViewController", NOT_SINGLETON, ArticleViewController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key string must match the dependency's class name exactly, or linking fails;
    // ArticleViewController.class is passed as the class requiring the binding.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("is.today.restaurants.folioview.controller.ViewControllerFactory", ArticleViewController.class);
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("is.today.restaurants.utils.factories.ViewFactory", ArticleViewController.class);
    _articleCacheUtilities = (Binding<ArticleCacheUtilities>) linker.requestBinding("is.today.restaurants.folioview.cache.ArticleCacheUtilities", ArticleViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("is.today.restaurants.folioview.controller.FolioViewUtils", ArticleViewController.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("is.today.restaurants.utils.concurrent.ThreadUtils", ArticleViewController.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("is.today.restaurants.content.MemoryManager", ArticleViewController.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("is.today.restaurants.folioview.controller.NavigationController", ArticleViewController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, because all of them
    // feed fields, not constructor arguments.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_articleCacheUtilities);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_navController);
  }

  @Override
  public void injectMembers(ArticleViewController object) {
    // Each get() returns an instance according to that dependency's own binding, so scoping is
    // decided there, not here.
    object._controllerFactory = _controllerFactory.get();
    object._viewFactory = _viewFactory.get();
    object._articleCacheUtilities = _articleCacheUtilities.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._navController = _navController.get();
  }
}
