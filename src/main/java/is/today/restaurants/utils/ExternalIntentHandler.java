package is.today.restaurants.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import is.today.restaurants.MainApplication;
import is.today.restaurants.analytics.TrackerService;
import is.today.restaurants.analytics.UrlDestination;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.parser.OverlayType;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton whose constructor injects itself from the application graph, so an instance made with
 * plain new still gets _trackerService. The Dagger adapter also injects members after
 * construction.
 */
@Singleton
public class ExternalIntentHandler {
	@Inject TrackerService _trackerService;
	
	public ExternalIntentHandler(){
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	/**
	 * Handles URI and add to analytics
	 * @param uri
	 * @param webviewUri
	 * @param relatedCodifiedOverlayType
	 * @return true if assumed to be handled
	 */
	public boolean handleUriWithAnalytics(Uri uri, String webviewUri, OverlayType relatedCodifiedOverlayType) {
		// Only HTTP URIs are tracked. Other schemes are logged and skipped, but they are still
		// handed to handleUri below.
		if (UriUtils.isHttpUri(uri)) {
			Activity context = MainApplication.getCurrentActivity();
			// Tracking is skipped when there is no current activity. The URI is still passed on,
			// and handleIntent then logs the missing context and returns false.
			if (context != null) {
				_trackerService.trackURLClicks(uri.toString(), UrlDestination.IN_DEVICE_BROWSER, webviewUri, relatedCodifiedOverlayType);
			}
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", uri);
		}
		// The result depends only on launching, never on whether the click was tracked.
		return this.handleUri(uri);
	}
	
	/**
	 * Helper method to handle a URI.  Will construct an
	 * external intent and invoke it.
	 * 
	 * @param uri the URI to handle. Cannot be null.
	 * @return true if assumed to be handled
	 */
	public boolean handleUri(Uri uri) {
		return handleIntent(new Intent(Intent.ACTION_VIEW, uri));
	}
	
	/**
	 * Whether a given uri is handleable or not at the time that this call
	 * is invoked.
	 * 
	 * @param uri the uri to handle. Cannot be null.
	 * @return true if the uri is handleable. false otherwise.
	 */
	public boolean canHandleUri(Uri uri) {
		boolean canHandle = false;
		// A null URI, or no current activity, reports false without querying the package manager.
		if (uri != null) {
			Context context = MainApplication.getCurrentActivity();
			if (context != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// Flags 0 do not restrict the query to default-category activities, so any
				// matching activity counts as a handler.
				List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
				canHandle = activities != null && !activities.isEmpty();
			}
		}
		return canHandle;
	}
	
	/**
	 * Helper method to handle a generic intent.  Will start the
	 * intent in an appropriate activity based on the intent's manifest
	 * identified intent-filters. If no activity is found that
	 * can handle the intent, an error is logged.
	 * 
	 * @param intent to handle.  Cannot be null.
	 * @return true if assumed to be handled
	 */
	public boolean handleIntent(Intent intent) {
		boolean handled = false;
		// Starting from the current activity rather than the application context keeps the
		// launched app on the current task. It also avoids needing FLAG_ACTIVITY_NEW_TASK.
		Activity context = MainApplication.getCurrentActivity();
		if (context == null) {
			DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: "  + intent.getDataString());
		} else {
			handled = handleIntent(intent, context);
		}
		return handled;
	}
	
	/**
	 * Explicitly handle a file URI. HTML files are launched
	 * with an explicit intent targeting Chrome, falling back to
	 * the stock browser. Other files are launched with a
	 * generic view intent.
	 * 
	 * @param uri the uri to handle.
	 * @return true if assumed to be handled
	 */
	public boolean handleFileUri(Uri uri) {
		boolean handled = false;
		// Returns an empty string for a URI with no extension. The MIME type is then null, and the
		// generic branch below is taken.
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		String mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
		
		// Matches any MIME type containing "html"
		if (mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html")) {
			// Need to be able to handle MIME Type of application/xhtml+xml and text/html
			Intent chrome = new Intent(Intent.ACTION_VIEW);
			chrome.setDataAndType(uri, mimeType);
			// An explicit component that is not installed resolves to no activities. handleIntent
			// then returns false, and the next candidate is tried.
			chrome.setClassName("com.android.chrome", "com.android.chrome.Main");
			
			Intent stockBrowser = new Intent(Intent.ACTION_VIEW);
			stockBrowser.setDataAndType(uri, mimeType);
			stockBrowser.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
		
			// Short-circuit order matters: the stock browser is tried only when Chrome did not
			// resolve.
			if(handleIntent(chrome) || handleIntent(stockBrowser)) {
				handled = true;
			}
		} else { 
			Intent fileIntent = new Intent();
			fileIntent.setAction(Intent.ACTION_VIEW);
			// mimeType may be null here, so the intent is matched on the URI alone.
			fileIntent.setDataAndType(uri, mimeType);
			handled = this.handleIntent(fileIntent);
		}
		if (!handled) {
			DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
		}
		
		return handled;
	}
	
	/**
	 * Helper method to handle a generic intent.  Will start the
	 * intent in an appropriate activity based on the intent's manifest
	 * identified intent-filters. If no activity is found that
	 * can handle the intent, an error is logged.
	 * 
	 * @param intent to handle.  Cannot be null.
	 * @param context the context used to start the activity. This will be
	 * the base context from which other activities will be created. Cannot be
	 * null.
	 * @return true if assumed to be handled
	 */
	private boolean handleIntent(Intent intent, Context context) {
		boolean handled = false;
		List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
		if (activities == null || activities.isEmpty()) {
			DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: "  + intent.getDataString());
		} else {
			try {
				context.startActivity(intent);
			} catch(ActivityNotFoundException ex) {
				DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, ex);
			}
			// Returns true once a matching activity was found, even if startActivity then throws.
			// This is the "assumed to be handled" in the return contract.
			handled = true;
		}
		return handled;
	}
}
