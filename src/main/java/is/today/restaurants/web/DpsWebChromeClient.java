/*
 * Receives console output, alerts and storage-quota requests from a WebView's JavaScript. Console
 * messages go to the app log under the WEBVIEW category, at a level chosen from the message level.
 * Alerts are logged and, unless enabled through the setter, confirmed without showing a dialog.
 */
package is.today.restaurants.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;

public class DpsWebChromeClient extends WebChromeClient {

	/**
	 * Defaults to false, so alerts stay silent until setJsAlertsEnabled(true) is called.
	 */
	private boolean _jsAlertsEnabled = false;

	@Override
	public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
		// ERROR maps to e, LOG to i and WARNING to w. Every other level, such as TIP or DEBUG,
		// falls through to d.
		if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
			DpsLog.e(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		} else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
			DpsLog.i(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		} else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
			DpsLog.w(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		} else {
			DpsLog.d(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		}
		// Returning true marks the message as handled, so the WebView does not report it a second
		// time.
		return true;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

		DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);

		// When alerts are disabled, confirm() releases the script waiting on the alert and true
		// suppresses the dialog. When enabled, false lets the WebView show its default dialog.
		if (!_jsAlertsEnabled) {
			result.confirm();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onExceededDatabaseQuota(String url, String database_identifier, long current_quota, long estimated_size, long total_used_quota, WebStorage.QuotaUpdater quota_updater) {
		// Grants twice the estimated size and ignores the current quota; for example, a 5 MB
		// estimate yields a 10 MB quota.
		quota_updater.updateQuota(estimated_size * 2);
	}

	public void setJsAlertsEnabled(boolean jsAlertsEnabled) {
		_jsAlertsEnabled = jsAlertsEnabled;
	}

}
