/*
 * Supplies ContentFactory instances to the Dagger object graph and fills their seven injected
 * fields. The linker calls attach first, which looks up one binding per dependency by its
 * class-name key. getDependencies then reports those bindings as members-injection dependencies so
 * the graph can check and link them. get builds a ContentFactory through its no-argument
 * constructor and passes it to injectMembers, which pulls each value from the attached bindings
 * and writes it straight into the package-visible fields. attach must run before get or
 * injectMembers, because the binding fields start out null and would throw NullPointerException.
 */
package is.today.restaurants.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.pdf.PdfManager;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.ActivityLifecycleService;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@linkplain is.today.restaurants.content.ContentFactory}
 * members.
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory>
        implements
            MembersInjector<ContentFactory>,
            Provider<ContentFactory> {
    private Binding<RendererFactory> _rendererFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<PdfManager> _pdfManager;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<SignalFactory> _signalFactory;
    private Binding<ActivityLifecycleService> _activityLifecycleService;

    /**
     * Creates a new binding to {@linkplain is.today.restaurants.content.ContentFactory
     * members}.
     */
    public ContentFactory$$InjectAdapter() {
        // The first key is the provide key and the second the members-injection key; the true flag
        // marks the binding as a singleton, in line with the @Singleton annotation on
        // ContentFactory, and the class argument records who requires it.
        super(
            "is.today.restaurants.content.ContentFactory",
            "members/is.today.restaurants.content.ContentFactory",
            true, is.today.restaurants.content.ContentFactory.class);
    }

    /**
     * Requests bindings for the injectable fields.
     */
    @Override
    public void attach(Linker linker) {
        // Each key is the dependency's fully qualified class name with no qualifier, so a
        // dependency bound under any other key will not match. Passing ContentFactory.class as the
        // requester lets the linker name this class when a binding is missing. The casts are
        // unchecked because requestBinding returns Binding<?>.
        _rendererFactory = (Binding<RendererFactory>)linker.requestBinding(
                "is.today.restaurants.content.RendererFactory",
                is.today.restaurants.content.ContentFactory.class);
        _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding(
                "is.today.restaurants.folioview.controller.FolioViewUtils",
                is.today.restaurants.content.ContentFactory.class);
        _bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding(
                "is.today.restaurants.image.BitmapFactory",
                is.today.restaurants.content.ContentFactory.class);
        _pdfManager = (Binding<PdfManager>)linker.requestBinding(
                "is.today.restaurants.pdf.PdfManager",
                is.today.restaurants.content.ContentFactory.class);
        _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding(
                "is.today.restaurants.folioview.model.FolioViewModel",
                is.today.restaurants.content.ContentFactory.class);
        _signalFactory = (Binding<SignalFactory>)linker.requestBinding(
                "is.today.restaurants.signal.SignalFactory",
                is.today.restaurants.content.ContentFactory.class);
        _activityLifecycleService = (Binding<ActivityLifecycleService>)linker.requestBinding(
                "is.today.restaurants.utils.ActivityLifecycleService",
                is.today.restaurants.content.ContentFactory.class);
    }

    /**
     * Collects the bindings needed to inject the fields of this type.
     */
    @Override
    public void getDependencies(
            Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        // All seven bindings go into injectMembersBindings rather than getBindings, since they
        // feed fields; the constructor takes no arguments, so getBindings is left untouched.
        injectMembersBindings.add(_rendererFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_pdfManager);
        injectMembersBindings.add(_folioViewModel);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_activityLifecycleService);
    }

    /**
     * Creates a new instance of
     * {@code is.today.restaurants.content.ContentFactory} and injects its
     * fields.
     */
    @Override
    public ContentFactory get() {
        // Fields are filled only after construction, so the ContentFactory constructor must not
        // touch any injected field.
        is.today.restaurants.content.ContentFactory result = new is.today.restaurants.content.ContentFactory();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance.
     */
    @Override
    public void injectMembers(is.today.restaurants.content.ContentFactory object) {
        // Assignments run in field order; if one binding's get throws, the fields after it stay
        // unassigned on the half-built object.
        object._rendererFactory = _rendererFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._pdfManager = _pdfManager.get();
        object._folioViewModel = _folioViewModel.get();
        object._signalFactory = _signalFactory.get();
        object._activityLifecycleService = _activityLifecycleService.get();
    }
}
