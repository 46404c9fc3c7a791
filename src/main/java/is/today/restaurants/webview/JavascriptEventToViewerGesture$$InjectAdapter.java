package is.today.restaurants.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.folioview.gesture.FolioViewGestureDetector;

import java.util.Set;

/**
 * A class implementing dependency injection for {@link JavascriptEventToViewerGesture}.
 */
public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture>
        implements MembersInjector<JavascriptEventToViewerGesture> {
    /**
     * Only members injection is needed; the single dependency is the central detector.
     */
    private Binding<FolioViewGestureDetector> _centralGestureDetector;

    /**
     * Constructs a new {@link JavascriptEventToViewerGesture$$InjectAdapter}.
     */
    public JavascriptEventToViewerGesture$$InjectAdapter() {
        // A null provide key means this binding only injects members. Instances cannot come from
        // get() and must be built with a web view.
        super(null, "members/is.today.restaurants.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
    }

    /**
     * Attaches this {@link JavascriptEventToViewerGesture$$InjectAdapter} to the supplied {@link dagger.internal.Linker}.
     */
    @Override
    public void attach(Linker linker) {
        _centralGestureDetector = (Binding<FolioViewGestureDetector>)linker.requestBinding("is.today.restaurants.folioview.gesture.FolioViewGestureDetector", JavascriptEventToViewerGesture.class);
    }

    /**
     * Add each dependency of this {@link JavascriptEventToViewerGesture$$InjectAdapter} to the supplied {@link Set}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
        // Field injection, so the binding goes to injectBindings.
        injectBindings.add(_centralGestureDetector);
    }

    /**
     * Injects dependencies into the fields of {@code JavascriptEventToViewerGesture}.
     */
    @Override
    public void injectMembers(JavascriptEventToViewerGesture object) {
        // Package-private field, assignable from this package.
        object._centralGestureDetector = _centralGestureDetector.get();
    }
}
