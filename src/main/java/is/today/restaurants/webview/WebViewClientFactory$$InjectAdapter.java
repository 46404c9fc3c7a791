package is.today.restaurants.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A class implementing dependency injection for {@link WebViewClientFactory}.
 */
public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory>
        implements Provider<WebViewClientFactory> {

    /**
     * Constructs a new {@link WebViewClientFactory$$InjectAdapter}.
     */
    public WebViewClientFactory$$InjectAdapter() {
        // true marks the binding as singleton, matching @Singleton, so the graph keeps one
        // factory.
        super("is.today.restaurants.webview.WebViewClientFactory", "members/is.today.restaurants.webview.WebViewClientFactory", true, WebViewClientFactory.class);
    }

    /**
     * Returns a fully-injected instance of WebViewClientFactory.
     */
    @Override
    public WebViewClientFactory get() {
        // There are no injected fields, so the plain constructor is enough.
        return new WebViewClientFactory();
    }
}
