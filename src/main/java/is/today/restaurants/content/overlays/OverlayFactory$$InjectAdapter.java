/*
 * Supplies OverlayFactory instances to the Dagger 1 object graph by resolving, storing and then
 * injecting the fourteen services that OverlayFactory's @Inject fields expect. The linker first
 * calls attach, which looks up one binding per field by its fully qualified type key.
 * getDependencies then reports those bindings so the graph can link and validate them. get and
 * injectMembers finally read a value from each binding into the matching field. attach must run
 * before get or injectMembers, because every stored binding stays null until then.
 */
package is.today.restaurants.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.content.MediaPlaybackManager;
import is.today.restaurants.content.RendererFactory;
import is.today.restaurants.content.overlays.binding.OverlayBindingActionService;
import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.instantviewing.InstantViewingUtils;
import is.today.restaurants.pdf.PdfManager;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.ActivityLifecycleService;
import is.today.restaurants.utils.BitmapUtils;
import is.today.restaurants.utils.MediaUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<OverlayFactory>} implementation which satisfies
 * dependencies, constructs new instances of
 * {@code OverlayFactory}, and injects members
 * into instances. 
 * 
 */
public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements MembersInjector<OverlayFactory>, Provider<OverlayFactory>
  {
    private Binding<RendererFactory> _rendererFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<PdfManager> _pdfManager;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<SignalFactory> _signalFactory;
    private Binding<ActivityLifecycleService> _activityLifecycleService;
    private Binding<OverlayBindingActionService> _bindingService;
    private Binding<BitmapUtils> _bitmapUtils;
    private Binding<BackgroundExecutor> _executor;
    private Binding<MediaPlaybackManager> _mediaManager;
    private Binding<MediaUtils> _mediaUtils;
    private Binding<InstantViewingUtils> _instantViewingUtils;

  public OverlayFactory$$InjectAdapter()
    {
      // The provide key and the "members/"-prefixed key both name OverlayFactory, the true flag
      // marks the binding as a singleton, and the class is passed as the type that requires it.
      super("is.today.restaurants.content.overlays.OverlayFactory", "members/is.today.restaurants.content.overlays.OverlayFactory", true, OverlayFactory.class);
    }
    
  @Override 
  public void attach(Linker linker)
    {
      // Each request uses the dependency's fully qualified class name as its key and names
      // OverlayFactory as the requester. Renaming or moving a dependency class therefore means
      // updating its string here.
      _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("is.today.restaurants.content.RendererFactory", OverlayFactory.class);
      _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("is.today.restaurants.folioview.controller.FolioViewUtils", OverlayFactory.class);
      _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("is.today.restaurants.image.BitmapFactory", OverlayFactory.class);
      _pdfManager = (Binding<PdfManager>) linker.requestBinding("is.today.restaurants.pdf.PdfManager", OverlayFactory.class);
      _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("is.today.restaurants.folioview.model.FolioViewModel", OverlayFactory.class);
      _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("is.today.restaurants.utils.concurrent.ThreadUtils", OverlayFactory.class);
      _signalFactory = (Binding<SignalFactory>) linker.requestBinding("is.today.restaurants.signal.SignalFactory", OverlayFactory.class);
      _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("is.today.restaurants.utils.ActivityLifecycleService", OverlayFactory.class);
      _bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("is.today.restaurants.content.overlays.binding.OverlayBindingActionService", OverlayFactory.class);
      _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("is.today.restaurants.utils.BitmapUtils", OverlayFactory.class);
      _executor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", OverlayFactory.class);
      _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("is.today.restaurants.content.MediaPlaybackManager", OverlayFactory.class);
      _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("is.today.restaurants.utils.MediaUtils", OverlayFactory.class);
      _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("is.today.restaurants.instantviewing.InstantViewingUtils", OverlayFactory.class);
    }
    
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
      // Every dependency goes into injectMembersBindings and getBindings is left untouched. get
      // builds the object with a no-argument constructor and fills all its fields afterwards
      // through injectMembers.
      injectMembersBindings.add(_rendererFactory);
      injectMembersBindings.add(_folioViewUtils);
      injectMembersBindings.add(_bitmapFactory);
      injectMembersBindings.add(_pdfManager);
      injectMembersBindings.add(_folioViewModel);
      injectMembersBindings.add(_threadUtils);
      injectMembersBindings.add(_signalFactory);
      injectMembersBindings.add(_activityLifecycleService);
      injectMembersBindings.add(_bindingService);
      injectMembersBindings.add(_bitmapUtils);
      injectMembersBindings.add(_executor);
      injectMembersBindings.add(_mediaManager);
      injectMembersBindings.add(_mediaUtils);
      injectMembersBindings.add(_instantViewingUtils);
    }
    
  @Override 
  public OverlayFactory get()
    {
      // The instance is built with its no-argument constructor and then goes through the same
      // field injection used for instances created elsewhere.
      OverlayFactory result = new OverlayFactory();
      injectMembers(result);
      return result;
    }
    
  @Override 
  public void injectMembers(OverlayFactory object)
    {
      // Each field is assigned directly from its binding's get, which works only because the
      // adapter and OverlayFactory share a package and the fields are package-visible.
      object._rendererFactory = _rendererFactory.get();
      object._folioViewUtils = _folioViewUtils.get();
      object._bitmapFactory = _bitmapFactory.get();
      object._pdfManager = _pdfManager.get();
      object._folioViewModel = _folioViewModel.get();
      object._threadUtils = _threadUtils.get();
      object._signalFactory = _signalFactory.get();
      object._activityLifecycleService = _activityLifecycleService.get();
      object._bindingService = _bindingService.get();
      object._bitmapUtils = _bitmapUtils.get();
      object._executor = _executor.get();
      object._mediaManager = _mediaManager.get();
      object._mediaUtils = _mediaUtils.get();
      object._instantViewingUtils = _instantViewingUtils.get();
    }
    
  }
