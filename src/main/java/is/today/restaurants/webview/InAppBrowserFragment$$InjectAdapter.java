/*
 * Supplies InAppBrowserFragment instances with their WebViewUtils, ExternalIntentHandler and
 * WebViewClientFactory dependencies through Dagger's binding API. attach looks up one binding per
 * dependency from the Linker by its key string, and getDependencies reports those bindings to the
 * graph. get builds a fragment and then hands it to injectMembers, which copies each binding's
 * value into the fragment's package-private fields. attach must run before get or injectMembers,
 * because until then the three binding fields are null and dereferencing them fails.
 */
package is.today.restaurants.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.ExternalIntentHandler;
import is.today.restaurants.web.WebViewUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * A class implementing dependency injection for {@link InAppBrowserFragment}.
 */
public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment>
        implements Provider<InAppBrowserFragment>, MembersInjector<InAppBrowserFragment> {
    private Binding<WebViewUtils> _webViewUtils;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<WebViewClientFactory> _webViewClientFactory;

    /**
     * Constructs a new {@link InAppBrowserFragment$$InjectAdapter}.
     */
    public InAppBrowserFragment$$InjectAdapter() {
        // The two keys register this binding both for providing the fragment and for member
        // injection; the false flag marks it as not a singleton, and get builds a new fragment on
        // every call anyway.
        super("is.today.restaurants.webview.InAppBrowserFragment", "members/is.today.restaurants.webview.InAppBrowserFragment", false, InAppBrowserFragment.class);
    }

    /**
     * Attaches this {@link InAppBrowserFragment$$InjectAdapter} to the supplied {@link Linker}.
     */
    @Override
    public void attach(Linker linker) {
        _webViewUtils = (Binding<WebViewUtils>)linker.requestBinding("is.today.restaurants.web.WebViewUtils", InAppBrowserFragment.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("is.today.restaurants.utils.ExternalIntentHandler", InAppBrowserFragment.class);
        _webViewClientFactory = (Binding<WebViewClientFactory>)linker.requestBinding("is.today.restaurants.webview.WebViewClientFactory", InAppBrowserFragment.class);
    }

    /**
     * Add each dependency of this {@link InAppBrowserFragment$$InjectAdapter} to the supplied {@link java.util.Set}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
        // All three go into injectBindings and none into getBindings, because they are only needed
        // for field injection and the fragment's constructor takes no arguments.
        injectBindings.add(_webViewUtils);
        injectBindings.add(_externalIntentHandler);
        injectBindings.add(_webViewClientFactory);
    }

    /**
     * Returns a fully-injected instance of InAppBrowserFragment.
     */
    @Override
    public InAppBrowserFragment get() {
        InAppBrowserFragment result = new InAppBrowserFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects dependencies into the fields of {@code InAppBrowserFragment}.
     */
    @Override
    public void injectMembers(InAppBrowserFragment object) {
        // Direct assignment works because the fragment's @Inject fields are package-private and
        // this adapter lives in the same package.
        object._webViewUtils = _webViewUtils.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._webViewClientFactory = _webViewClientFactory.get();
    }
}
