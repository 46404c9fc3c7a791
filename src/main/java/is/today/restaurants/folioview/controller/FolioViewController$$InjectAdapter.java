/*
 * Dagger binding that fills the twelve @Inject fields of an already constructed
 * FolioViewController; it never creates the controller itself. attach looks up one binding per
 * field by the fully qualified type name, getDependencies reports those bindings to the graph, and
 * injectMembers copies each binding's value into the matching field. attach must run before the
 * other two methods, because the binding fields stay null until then. The controller's constructor
 * calls inject(this) on the application graph, which is where this adapter runs.
 */
package is.today.restaurants.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.analytics.AnalyticsFolioController;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.content.MediaPlaybackManager;
import is.today.restaurants.content.MemoryManager;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.utils.ActivityLifecycleService;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.concurrent.ThreadUtils;
import is.today.restaurants.utils.factories.ViewFactory;

import java.util.Set;

/**
 * Adapter for injecting a full instance of {@link FolioViewController}
 */
public final class FolioViewController$$InjectAdapter extends Binding<FolioViewController> implements MembersInjector<FolioViewController>
{
	/**
	 * Each field holds the resolved binding for the controller field of the same name and is set
	 * only by attach.
	 */
	private Binding<ViewFactory> _viewFactory;
	private Binding<ViewControllerFactory> _controllerFactory;
	private Binding<FolioViewUtils> _folioViewUtils;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<NavigationController> _navController;
	private Binding<AnalyticsFolioController> _analyticsFolioController;
	private Binding<ActivityLifecycleService> _activityLifecycleService;
	private Binding<MemoryManager> _memoryManager;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<FolioViewModel> _folioViewModel;
	private Binding<MediaPlaybackManager> _mediaManager;
	
	/**
	 * New instance of this adapter.
	 */
	public FolioViewController$$InjectAdapter()
	{
		// The provide key is null and only a members key is given, so this binding can inject into
		// an existing instance but cannot supply one; false means it is not a singleton, and the
		// class is passed as the requester.
		super(null, "members/is.today.restaurants.folioview.controller.FolioViewController", false, FolioViewController.class);
		
	}
	
	/**
	 * Called by the linker before injection; a key string that names no bound type fails at link
	 * time rather than during injection.
	 */
	@Override
	public void attach(Linker linker)
	{
		// The unchecked cast is correct only while the key string names the same type as the
		// field; renaming or moving that class means changing the string here too.
		_viewFactory = (Binding<ViewFactory>) linker.requestBinding("is.today.restaurants.utils.factories.ViewFactory", FolioViewController.class);
		_controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("is.today.restaurants.folioview.controller.ViewControllerFactory", FolioViewController.class);
		_folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("is.today.restaurants.folioview.controller.FolioViewUtils", FolioViewController.class);
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("is.today.restaurants.utils.DeviceUtils", FolioViewController.class);
		_settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", FolioViewController.class);
		_navController = (Binding<NavigationController>) linker.requestBinding("is.today.restaurants.folioview.controller.NavigationController", FolioViewController.class);
		_analyticsFolioController = (Binding<AnalyticsFolioController>) linker.requestBinding("is.today.restaurants.analytics.AnalyticsFolioController", FolioViewController.class);
		_activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("is.today.restaurants.utils.ActivityLifecycleService", FolioViewController.class);
		_memoryManager = (Binding<MemoryManager>) linker.requestBinding("is.today.restaurants.content.MemoryManager", FolioViewController.class);
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("is.today.restaurants.utils.concurrent.ThreadUtils", FolioViewController.class);
		_folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("is.today.restaurants.folioview.model.FolioViewModel", FolioViewController.class);
		_mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("is.today.restaurants.content.MediaPlaybackManager", FolioViewController.class);
	}
	
	/**
	 * Lets the graph validate and link every binding this adapter needs before injectMembers is
	 * called.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// All bindings go into the members-injection set and none into getBindings, matching field
		// injection rather than constructor arguments.
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(_controllerFactory);
		injectMembersBindings.add(_folioViewUtils);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_navController);
		injectMembersBindings.add(_analyticsFolioController);
		injectMembersBindings.add(_activityLifecycleService);
		injectMembersBindings.add(_memoryManager);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_folioViewModel);
		injectMembersBindings.add(_mediaManager);
	}
	
	/**
	 * Writes straight to package-private fields of the controller, which only works because this
	 * adapter is in the same package.
	 */
	@Override
	public void injectMembers(FolioViewController folioViewController)
	{
		// The controller constructor uses _viewFactory right after injection to build its views,
		// so this field must be filled before that call returns.
		folioViewController._viewFactory = _viewFactory.get();
		folioViewController._controllerFactory = _controllerFactory.get();
		folioViewController._folioViewUtils = _folioViewUtils.get();
		folioViewController._deviceUtils = _deviceUtils.get();
		folioViewController._settingsService = _settingsService.get();
		folioViewController._navController = _navController.get();
		folioViewController._analyticsFolioController = _analyticsFolioController.get();
		folioViewController._activityLifecycleService = _activityLifecycleService.get();
		folioViewController._memoryManager = _memoryManager.get();
		folioViewController._threadUtils = _threadUtils.get();
		folioViewController._folioViewModel = _folioViewModel.get();
		// Every field is assigned with no null checks, so a binding that yields null leaves the
		// matching controller field null.
		folioViewController._mediaManager = _mediaManager.get();
	}
}
