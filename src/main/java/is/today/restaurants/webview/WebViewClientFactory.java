/*
 * Singleton factory that returns a new InAppBrowserClient on each call to
 * createInAppBrowserClient.
 */
package is.today.restaurants.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewClientFactory {

    @Inject
    public WebViewClientFactory() {
    }

    public InAppBrowserClient createInAppBrowserClient() {
        return new InAppBrowserClient();
    }
}
