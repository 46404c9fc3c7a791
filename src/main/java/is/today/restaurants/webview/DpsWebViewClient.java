/*
 * Controls page loading for the app's web views and injects bridge scripts into each loaded page.
 * Any URL that UriUtils.isResolvableUri rejects is stopped before the WebView loads it; the rest
 * load in place. When a page starts, one early script from the app assets runs. When it finishes,
 * three more scripts run in a fixed order, then the view's own onPageFinished is called. Scripts
 * go in through javascript: URLs below API 19 and through evaluateJavascript from API 19 up.
 */
package is.today.restaurants.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import is.today.restaurants.MainApplication;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

public class DpsWebViewClient extends WebViewClient {

    @Inject
    NetworkUtils _networkUtils;

    /**
     * Injection runs in the constructor, so _networkUtils is set before any WebView callback can
     * reach shouldOverrideUrlLoading. It depends on MainApplication already being set up.
     */
    public DpsWebViewClient() {
        ((MainApplication) MainApplication.getAppContext()).getApplicationGraph().inject(this);
    }

    /**
     * Give the host application a chance to take over the control when a new
     * url is about to be loaded in the current WebView.
     *
     * @param view WebView that is initiating the callback
     * @param url URL to be loaded
     * @return true to override, false for default behavior
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handledByAndroid = false;
        Uri uri = Uri.parse(url);

        // Rejected URIs make the method return true, so the WebView does not load them, and
        // nothing else is done with them here. Accepted URIs return false and load normally.
        if (!UriUtils.isResolvableUri(uri, _networkUtils)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
            handledByAndroid = true;
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
        }

        return handledByAndroid;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Blank placeholder loads are skipped so they receive no scripts.
        if (!url.equals("about:blank")) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
            injectJavascript(view, readFile(view, "webview/adobe_event_bridge_early.js"));
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

        if (!url.equals("about:blank")) {
            // The placeholder token in the script text becomes "true" below API 16 and "false"
            // otherwise; for example, API 15 gives true and API 19 gives false.
            injectJavascript(view, readFile(view, "webview/adobe_event_bridge.js")
                    .replace("VALUE_FROM_JAVA__IS_API_15", Boolean.toString(Build.VERSION.SDK_INT < 16)));
            // These run after the event bridge, so they see it already loaded on the page.
            injectJavascript(view, readFile(view, "webview/adobedps_walk_dom_elements.js"));
            injectJavascript(view, readFile(view, "webview/adobedps_new_windows.js"));

            ((DpsAbstractWebView)view).onPageFinished();
        }
    }

    @SuppressLint("NewApi")
    private void injectJavascript(WebView view, String js) {
        // evaluateJavascript only exists from API 19. Older versions run the script by loading it
        // as a javascript: URL into the current page. The null callback throws away any result.
        if (Build.VERSION.SDK_INT < 19) {
            view.loadUrl("javascript:" + js);
        } else {
            view.evaluateJavascript(js, null);
        }
    }

    /**
     * Reads an asset file as UTF-8 text. On an open or read failure it logs the error and returns
     * null. The Closer closes the stream in the finally block, and any error from closing is
     * ignored.
     */
    private String readFile(WebView view, String fileName) {
        Closer api15_closer = Closer.create();
        String js = null;
        try {
            InputStream in = api15_closer.register(view.getContext().getAssets().open(fileName));
            js = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", fileName);
        } finally {
            try {
                api15_closer.close();
            } catch (IOException ignored) {}
        }
        return js;
    }
}
