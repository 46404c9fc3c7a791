package is.today.restaurants.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import is.today.restaurants.InAppBrowserActivity;
import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.TestSupport;
import is.today.restaurants.WebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The in-app browser, as a folio's link starts it, and WebViewActivity, as the JavaScript dialog API starts it, load
 * the page of their url extra in the browser's web view, with its navigation in the action bar.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest
{
	private static final String PAGE = "http://127.0.0.1:8089/privacy";

	@After
	public void tearDown()
	{
		TestSupport.release();
	}

	@Test
	public void inAppBrowserAndWebViewActivityShowThePage()
	{
		for (Class<? extends Activity> type : java.util.List.of(InAppBrowserActivity.class, WebViewActivity.class))
		{
			Intent intent = new Intent(MainApplication.getApplication(), type).putExtra("url", PAGE);
			Activity browser = Robolectric.buildActivity(type, intent).setup().get();

			WebView page = browser.findViewById(R.id.browser_web_view);
			assertTrue(page.isShown());
			assertEquals(type.getName(), PAGE, Shadows.shadowOf(page).getLastLoadedUrl());
			assertTrue(browser.getActionBar().getCustomView().findViewById(R.id.back_button).isShown());
		}
	}
}
