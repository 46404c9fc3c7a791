/*
 * A zoomable WebView that displays the local library HTML page and exposes a native JavaScript
 * bridge to it. The constructor injects WebViewUtils from the application graph, applies the
 * viewer configuration and sets viewport and zoom options. onFinishInflate adds the
 * LibraryApiMediator bridge, loads the page, blocks long clicks, and installs clients that log
 * load errors and allow JavaScript alerts.
 */
package is.today.restaurants.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import is.today.restaurants.MainApplication;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.jsapi.LibraryApiMediator;
import is.today.restaurants.web.DpsWebChromeClient;
import is.today.restaurants.web.WebViewUtils;

import javax.inject.Inject;

public class HtmlLibraryView extends WebView {

    @Inject WebViewUtils _webViewUtils;

    @SuppressLint("NewApi")
    public HtmlLibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        MainApplication application = (MainApplication)context.getApplicationContext();
        // Must come before the applyViewerConfig call, which would otherwise hit a null field.
        application.getApplicationGraph().inject(this);

        _webViewUtils.applyViewerConfig(this);

        // setAllowUniversalAccessFromFileURLs exists only from API 16, hence this check and the
        // NewApi suppression; on older devices the setting is left unchanged.
        if (Build.VERSION.SDK_INT >= 16) {
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // Overview mode together with a wide viewport fits the page width to the view on first
        // load.
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);

        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        getSettings().setDisplayZoomControls(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void onFinishInflate() {

        addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");

        loadUrl("file:///android_asset/library/index.html");

        // Disable long-click on content rendered within the WebView
        setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        setLongClickable(false);

        // Only load errors are overridden here; each is logged with its description, code and
        // failing URL.
        setWebViewClient(new WebViewClient() {
            @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "%s, %d, %s", description, errorCode, failingUrl);
                }
            });

        DpsWebChromeClient webChromeClient = new DpsWebChromeClient();
        webChromeClient.setJsAlertsEnabled(true);
        setWebChromeClient(webChromeClient);
    }
}
