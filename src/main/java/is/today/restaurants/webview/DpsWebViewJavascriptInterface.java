/*
 * Exposes three methods to page JavaScript through @JavascriptInterface. openInNewWindow
 * dispatches a link by its scheme: navto and goto go to the NavigationController, file goes to the
 * ExternalIntentHandler directly, and all others go to the handler's analytics-aware method.
 * jsEvent and api15CanScroll forward touch data to the JavascriptEventHandler given at
 * construction and, for the scroll query, return its answer. These methods are called on a WebView
 * background thread, which is why navigation work is posted to the main looper.
 */
package is.today.restaurants.webview;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;

import is.today.restaurants.MainApplication;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.parser.OverlayType;
import is.today.restaurants.folioview.controller.NavigationController;
import is.today.restaurants.utils.ExternalIntentHandler;

import javax.inject.Inject;

public class DpsWebViewJavascriptInterface {
	@Inject
	ExternalIntentHandler _externalIntentHandler;
	@Inject
	NavigationController _navigationController;
	private JavascriptEventHandler _handler;
	private String _webOverlayId;

	/**
	 * Injection runs before the null check, so a null handler throws IllegalArgumentException
	 * after the fields are filled. webOverlayId is not checked and is passed on to analytics as
	 * given.
	 */
	public DpsWebViewJavascriptInterface(JavascriptEventHandler handler, String webOverlayId) {
		MainApplication.getApplication().getApplicationGraph().inject(this);
		if (handler == null) {
			throw new IllegalArgumentException("Handler cannot be null.");
		}
		_handler = handler;
		this._webOverlayId = webOverlayId;
	}

	@JavascriptInterface
	// called from javascript to open a link outside of the current page
	public void openInNewWindow(String uri) {
		// Null or empty URIs are ignored without logging.
		if (!Strings.isNullOrEmpty(uri)) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", uri);
			final Uri _uri = Uri.parse(uri);

			//NavTo and GoTo Links should be handled in the Main UI Thread
			if ("navto".equalsIgnoreCase(_uri.getScheme())) {
				// Scheme matching ignores case, so "NAVTO" also lands here. The navigation call
				// runs later on the main thread, not on the bridge thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						_navigationController.handleNavToUri(_uri);
					}
				});
			} else if ("goto".equalsIgnoreCase(_uri.getScheme())) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						_navigationController.handleGoToUri(_uri);
					}
				});
			} else if ("file".equalsIgnoreCase(_uri.getScheme())) {
				// File URIs are handed off straight away on the calling thread.
				_externalIntentHandler.handleFileUri(_uri);
			} else if (!_externalIntentHandler.handleUriWithAnalytics(_uri, _webOverlayId, OverlayType.WEBVIEW)) {
				// Reached only when handleUriWithAnalytics returns false for the URI.
				DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
			}
		}
	}

	// Called from javascript; delivers the event type and coordinates
	// to the handler.
	@JavascriptInterface
	public void jsEvent(String eventType, int data1, int data2, int dx, int dy, boolean isEventUsed) {
		// All six values reach the handler unchanged; the log line leaves out dx and dy.
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", eventType, data1, data2,
                isEventUsed);
		// noinspection ResourceType
		_handler.onJSEvent(eventType, data1, data2, dx, dy, isEventUsed);
	}

	// Called from javascript to ask the handler whether the given scroll
	// can be performed.
	@JavascriptInterface
	public boolean api15CanScroll(int event_x, int event_y, int dx, int dy) {
		// The handler's answer goes straight back to the calling script as a boolean.
		return _handler.canScroll(event_x, event_y, dx, dy);
	}
}
