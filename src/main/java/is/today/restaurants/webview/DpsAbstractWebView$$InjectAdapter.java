/*
 * Gives Dagger a way to fill the six injected fields of DpsAbstractWebView. attach asks the linker
 * for one binding per field type and stores them. getDependencies reports those bindings as
 * members-injection dependencies. injectMembers then copies each binding's get() into the matching
 * field. attach must run before the other two methods, because they read the bindings it stores.
 */
package is.today.restaurants.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.folioview.gesture.FolioViewGestureDetector;
import is.today.restaurants.folioview.gesture.FolioViewGestureListener;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.web.WebViewUtils;

import java.util.Set;

/**
 * A {@link Binding} to the inject annotations in the members
 * of {@link is.today.restaurants.webview.DpsAbstractWebView}.
 */
public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView>
        implements MembersInjector<DpsAbstractWebView> {
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<FolioViewGestureDetector> _centralGestureDetector;
    private Binding<FolioViewGestureListener> _centralGestureListener;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<SignalFactory> _signalFactory;
    private Binding<WebViewUtils> _webViewUtils;

    public DpsAbstractWebView$$InjectAdapter() {
        // A null provide key means this binding never builds instances and only injects members;
        // false marks it as not a singleton.
        super(null, "members/is.today.restaurants.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key is the field type's fully qualified name, so renaming or moving a type needs
        // this string changed too; DpsAbstractWebView.class is passed as the class that needs the
        // binding.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("is.today.restaurants.signal.SignalFactory", DpsAbstractWebView.class);
        _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("is.today.restaurants.folioview.gesture.FolioViewGestureDetector", DpsAbstractWebView.class);
        _centralGestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("is.today.restaurants.folioview.gesture.FolioViewGestureListener", DpsAbstractWebView.class);
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("is.today.restaurants.utils.NetworkUtils", DpsAbstractWebView.class);
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("is.today.restaurants.web.WebViewUtils", DpsAbstractWebView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only injectMembersBindings is filled, since there is no constructor injection that would
        // need getBindings.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_centralGestureDetector);
        injectMembersBindings.add(_centralGestureListener);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_webViewUtils);
    }

    @Override
    public void injectMembers(DpsAbstractWebView object) {
        // The view's constructor runs this through inject(this) before initViews, which uses
        // _webViewUtils, so these fields are set first; writing them directly requires them to
        // stay non-private.
        object._signalFactory = _signalFactory.get();
        object._centralGestureDetector = _centralGestureDetector.get();
        object._centralGestureListener = _centralGestureListener.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._networkUtils = _networkUtils.get();
        object._webViewUtils = _webViewUtils.get();
    }
}
