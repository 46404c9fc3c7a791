/*
 * Gives Dagger 1 a binding that builds and field-injects FolioActivity. The linker first calls
 * attach to resolve one binding per injected field, plus a members-only binding for DpsActivity.
 * getDependencies then reports them all for graph validation. At run time get creates the activity
 * and injectMembers copies an instance from each binding into the matching package-private field
 * before handing the rest to the superclass binding. attach must run before injectMembers, because
 * every binding field stays null until it does.
 */
package is.today.restaurants.folioview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.content.ContentFactory;
import is.today.restaurants.content.MediaPlaybackManager;
import is.today.restaurants.content.RendererFactory;
import is.today.restaurants.foliomodel.parser.FolioXmlReader;
import is.today.restaurants.folioview.controller.NavigationController;
import is.today.restaurants.folioview.controller.ViewControllerFactory;
import is.today.restaurants.folioview.gesture.FolioViewGestureDetector;
import is.today.restaurants.folioview.gesture.FolioViewGestureListener;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.image.BitmapPool;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.OperationFactory;
import is.today.restaurants.pdf.PdfManager;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.DpsActivity;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} for {@code FolioActivity}s injections.
 */
public final class FolioActivity$$InjectAdapter extends Binding<FolioActivity> implements MembersInjector<FolioActivity>,
        Provider<FolioActivity> {

    /**
     * Each of these is filled by attach and read by injectMembers, one per injected field of
     * FolioActivity with the same name.
     */
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<NavigationController> _navigationController;
    private Binding<ContentFactory> _contentFactory;
    private Binding<FolioXmlReader> _folioXmlReader;
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<LibraryModel> _libraryModel;
    private Binding<OperationFactory> _operationFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<FolioViewModel> _viewModel;
    private Binding<RendererFactory> _rendererFactory;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<BitmapPool> _bitmapPool;
    private Binding<PdfManager> _pdfManager;
    private Binding<MediaPlaybackManager> _mediaPlaybackManager;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<FolioViewGestureDetector> _gestureDetector;
    private Binding<FolioViewGestureListener> _gestureListener;
    /**
     * Injects the fields declared on DpsActivity, so this adapter only has to set the fields
     * FolioActivity declares itself.
     */
    private Binding<DpsActivity> supertype;

    public FolioActivity$$InjectAdapter() {
        // Registers the provide key (the class name), the members key (the same name prefixed with
        // "members/"), a non-singleton flag, and FolioActivity as the requiring object used in
        // linker error messages.
        super("is.today.restaurants.folioview.FolioActivity", "members/is.today.restaurants.folioview.FolioActivity", false,
                FolioActivity.class);
    }

    /**
     * {@inheritDoc}
     *
     * @see dagger.internal.Binding#attach(dagger.internal.Linker)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each key is the fully qualified name of the field's type, so a module must bind exactly
        // that type name or linking fails; FolioActivity.class is passed as the requester for
        // error reporting.
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("is.today.restaurants.utils.DeviceUtils",
                FolioActivity.class);
        _navigationController = (Binding<NavigationController>) linker.requestBinding("is.today.restaurants.folioview.controller.NavigationController",
                FolioActivity.class);
        _contentFactory = (Binding<ContentFactory>) linker.requestBinding("is.today.restaurants.content.ContentFactory",
                FolioActivity.class);
        _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("is.today.restaurants.foliomodel.parser.FolioXmlReader",
                FolioActivity.class);
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("is.today.restaurants.folioview.controller.ViewControllerFactory",
                FolioActivity.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("is.today.restaurants.library.model.LibraryModel",
                FolioActivity.class);
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("is.today.restaurants.library.operation.OperationFactory",
                FolioActivity.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor",
                FolioActivity.class);
        _viewModel = (Binding<FolioViewModel>) linker.requestBinding("is.today.restaurants.folioview.model.FolioViewModel",
                FolioActivity.class);
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("is.today.restaurants.content.RendererFactory",
                FolioActivity.class);
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("is.today.restaurants.image.BitmapFactory",
                FolioActivity.class);
        _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("is.today.restaurants.image.BitmapPool",
                FolioActivity.class);
        _pdfManager = (Binding<PdfManager>) linker.requestBinding("is.today.restaurants.pdf.PdfManager",
                FolioActivity.class);
        _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("is.today.restaurants.content.MediaPlaybackManager",
                FolioActivity.class);
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("is.today.restaurants.persistence.PersistenceManager",
                FolioActivity.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("is.today.restaurants.utils.concurrent.ThreadUtils",
                FolioActivity.class);
        _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("is.today.restaurants.folioview.gesture.FolioViewGestureDetector",
                FolioActivity.class);
        _gestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("is.today.restaurants.folioview.gesture.FolioViewGestureListener",
                FolioActivity.class);
        // Requested by its "members/" key, so this yields an injector for DpsActivity's own fields
        // rather than a way to construct one; the two flags say the superclass need not have
        // injections and is a library binding.
        supertype = (Binding<DpsActivity>) linker.requestBinding("members/is.today.restaurants.utils.DpsActivity",
                FolioActivity.class, false, true);
    }

    /**
     * {@inheritDoc}
     *
     * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
        // Every binding goes into injectBindings and none into getBindings, because FolioActivity
        // is built with its no-argument constructor and receives everything through field
        // injection.
        injectBindings.add(_deviceUtils);
        injectBindings.add(_navigationController);
        injectBindings.add(_contentFactory);
        injectBindings.add(_folioXmlReader);
        injectBindings.add(_controllerFactory);
        injectBindings.add(_libraryModel);
        injectBindings.add(_operationFactory);
        injectBindings.add(_executor);
        injectBindings.add(_viewModel);
        injectBindings.add(_rendererFactory);
        injectBindings.add(_bitmapFactory);
        injectBindings.add(_bitmapPool);
        injectBindings.add(_pdfManager);
        injectBindings.add(_mediaPlaybackManager);
        injectBindings.add(_persistenceManager);
        injectBindings.add(_threadUtils);
        injectBindings.add(_gestureDetector);
        injectBindings.add(_gestureListener);
        // Including the superclass binding lets graph validation also cover DpsActivity's
        // dependencies.
        injectBindings.add(supertype);
    }

    /**
     * {@inheritDoc}
     *
     * @return a provisioned activity.
     *
     * @see javax.inject.Provider#get()
     */
    @Override
    public FolioActivity get() {
        // The activity is created with its plain constructor, and all dependencies are then set as
        // fields, never as constructor arguments.
        FolioActivity result = new FolioActivity();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @see dagger.MembersInjector#injectMembers(java.lang.Object)
     * @param object the activity to inject
     */
    @Override
    public void injectMembers(FolioActivity object) {
        // Each get() asks the linked binding for an instance; whether it is shared or new depends
        // on how that type is scoped in the modules, not on this adapter.
        object._deviceUtils = _deviceUtils.get();
        object._navigationController = _navigationController.get();
        object._contentFactory = _contentFactory.get();
        object._folioXmlReader = _folioXmlReader.get();
        object._controllerFactory = _controllerFactory.get();
        object._libraryModel = _libraryModel.get();
        object._operationFactory = _operationFactory.get();
        object._executor = _executor.get();
        object._viewModel = _viewModel.get();
        object._rendererFactory = _rendererFactory.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._bitmapPool = _bitmapPool.get();
        object._pdfManager = _pdfManager.get();
        object._mediaPlaybackManager = _mediaPlaybackManager.get();
        object._persistenceManager = _persistenceManager.get();
        object._threadUtils = _threadUtils.get();
        object._gestureDetector = _gestureDetector.get();
        object._gestureListener = _gestureListener.get();
        // Superclass fields are injected last, through the DpsActivity members binding rather than
        // by direct assignment here.
        supertype.injectMembers(object);
    }

}
