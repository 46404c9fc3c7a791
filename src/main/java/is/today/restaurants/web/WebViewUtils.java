package is.today.restaurants.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewUtils {
	@Inject
	public WebViewUtils() {
	}

	/**
	 * Enables DOM storage, the database and JavaScript on the given WebView.
	 * @param view - the WebView instance that will be used for a folio.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	public void applyViewerConfig(WebView view) {
		WebSettings settings = view.getSettings();
		settings.setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT < 19) {
			File db_dir = view.getContext().getDir("webdb", Context.MODE_PRIVATE);
			settings.setDatabasePath(db_dir.getPath());
		}
		settings.setDatabaseEnabled(true);
		settings.setJavaScriptEnabled(true);


		if (Build.VERSION.SDK_INT >= 19
				&& (view.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

}
