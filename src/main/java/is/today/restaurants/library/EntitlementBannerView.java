/*
 * A WebView that shows a local HTML banner page with a native JavaScript bridge and ignores drag
 * gestures. The constructor pulls WebViewUtils from the application's object graph and applies the
 * viewer configuration. onFinishInflate then registers the LibraryApiMediator bridge, loads the
 * banner page and sets up long-click and chrome handling. The view's application context must be a
 * MainApplication, or the cast in the constructor fails.
 */
package is.today.restaurants.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import is.today.restaurants.MainApplication;
import is.today.restaurants.jsapi.LibraryApiMediator;
import is.today.restaurants.web.DpsWebChromeClient;
import is.today.restaurants.web.WebViewUtils;

import javax.inject.Inject;

public class EntitlementBannerView extends WebView {

    @Inject WebViewUtils _webViewUtils;

    public EntitlementBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        MainApplication application = (MainApplication)context.getApplicationContext();
        // Injection has to come before the next line, because _webViewUtils stays null until then.
        application.getApplicationGraph().inject(this);

        _webViewUtils.applyViewerConfig(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void onFinishInflate() {

        addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");

        loadUrl("file:///android_asset/banner/index.html");
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // Disable long-click on content rendered within the WebView
        setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long click, so no default long-press action follows.
                return true;
            }
        });
        setLongClickable(false);

        DpsWebChromeClient webChromeClient = new DpsWebChromeClient();
        setWebChromeClient(webChromeClient);
    }

    public boolean onTouchEvent(MotionEvent event) {

        // Move and scroll actions are dropped so the banner content cannot be dragged, while other
        // actions such as down and up still reach WebView. True is returned in every case, so the
        // event always counts as handled.
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_SCROLL) {
            // do nothing
        } else {
            super.onTouchEvent(event);
        }

        return true;
    }
}
