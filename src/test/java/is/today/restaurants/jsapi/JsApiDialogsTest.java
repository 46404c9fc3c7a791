/*
 * Sends the library page's bridge, as the page's script would, one "call" action per test to
 * dialogService, settingsService or authenticationService. Each test then checks, through
 * Robolectric shadows, the activity or dialog the call opened. For settings and sign-in, it also
 * checks the javascript: URL the app loads back into the page. setUp joins the bridge and declares
 * the library ready before any call. The main looper is idled after each send, so work posted to
 * the UI thread has run before the assertions.
 */
package is.today.restaurants.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.EditText;

import is.today.restaurants.LibraryActivity;
import is.today.restaurants.R;
import is.today.restaurants.SamplePage;
import is.today.restaurants.StandInServer;
import is.today.restaurants.TestSupport;
import is.today.restaurants.WebViewActivity;
import is.today.restaurants.library.HtmlLibraryView;
import is.today.restaurants.library.settings.SettingsActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The dialogs the HTML library page opens through the bridge of its HtmlLibraryView: a URL in WebViewActivity, a URL
 * outside the app, the settings screen and the sign-in dialog. The app ships the sample library page.
 */
@RunWith(RobolectricTestRunner.class)
public class JsApiDialogsTest
{
	/**
	 * The activity, its page and the page's bridge are set in setUp and used by call and by the
	 * tests.
	 */
	private LibraryActivity _library;
	private WebView _page;
	private JsApiMediator _bridge;

	/**
	 * The library as LibraryActivity shows it when the app ships assets/library/index.html, and the page's bridge set up.
	 */
	@Before
	public void setUp() throws Exception
	{
		StandInServer.start();
		SamplePage.ship("library");
		_library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		_page = (HtmlLibraryView) _library.getFragmentManager().findFragmentByTag("libraryFragmentTag").getView();
		_bridge = (JsApiMediator) Shadows.shadowOf(_page).getJavascriptInterface("_adobedps_native_bridge");
		// bridgeLocation "adobeDPS.bridge" is the script object that the app's javascript: pushes
		// address, as the settings test's URL prefix shows.
		_bridge.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"adobeDPS.bridge\"}}");
		_bridge.out("{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"library\"}}");
		// Lets work posted by the join and ready events finish before any test sends a call.
		ShadowLooper.idleMainLooper();
	}

	@After
	public void tearDown()
	{
		TestSupport.release();
	}

	/**
	 * Wraps a single call action in a LibraryAPIActions event; data is inserted as raw text, so it
	 * must be a JSON object. For example, call("dialogService", "{\"method\":\"open\"}") sends
	 * {"event":{"type":"LibraryAPIActions","actions":[{"action":"call","path":"dialogService","data":{"method":"open"}}]}}.
	 */
	private void call(String path, String data)
	{
		_bridge.out("{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[{\"action\":\"call\",\"path\":\"" + path
			+ "\",\"data\":" + data + "}]}}");
		// Idling here lets the started activity or shown dialog exist before the test looks for
		// it.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void openShowsTheUrlInWebViewActivity()
	{
		call("dialogService", "{\"method\":\"open\",\"url\":\"http://127.0.0.1:8089/privacy\"}");

		Intent started = Shadows.shadowOf(_library).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		// Builds WebViewActivity from the captured intent to check that the URL the page asked for
		// is loaded.
		WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
		WebView shown = browser.findViewById(R.id.browser_web_view);
		assertEquals("http://127.0.0.1:8089/privacy", Shadows.shadowOf(shown).getLastLoadedUrl());
	}

	@Test
	public void openExternalHandsTheUrlToTheBrowser()
	{
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8089/menu"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "org.example.browser.Browser";
		// Gives the package manager an activity for this VIEW intent, so a lookup for it finds
		// one.
		Shadows.shadowOf(_library.getPackageManager()).addResolveInfoForIntent(view, browser);

		call("dialogService", "{\"method\":\"openExternal\",\"url\":\"http://127.0.0.1:8089/menu\"}");

		Intent started = Shadows.shadowOf(_library).getNextStartedActivity();
		// Unlike open, openExternal starts a plain ACTION_VIEW intent carrying the URL, not
		// WebViewActivity.
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://127.0.0.1:8089/menu", started.getDataString());
	}

	/**
	 * The page asks for the settings screen; the user turns analytics on there, and the page hears of it.
	 */
	@Test
	public void theSettingsDialogOpensAndItsAnalyticsChoiceReachesThePage() throws Exception
	{
		call("settingsService", "{\"method\":\"displaySettingsDialog\"}");

		// The settings screen is started for a result, so it appears in the shadow's
		// started-for-result list.
		ShadowActivity.IntentForResult started = Shadows.shadowOf(_library).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
		PreferenceFragment preferences = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		((CheckBoxPreference) preferences.findPreference(settings.getString(R.string.ANALYTICS_ENABLED))).setChecked(true);
		ShadowLooper.idleMainLooper();

		String url = Shadows.shadowOf(_page).getLastLoadedUrl();
		assertTrue(url, url.startsWith("javascript:adobeDPS.bridge.input(") && url.endsWith(",'_update')"));
		// Takes the JSON array between the first '(' and the last ",'". For
		// "javascript:adobeDPS.bridge.input([{...}],'_update')" this yields "[{...}]".
		JSONArray update = new JSONArray(url.substring(url.indexOf('(') + 1, url.lastIndexOf(",'")));
		assertEquals("settingsService.analytics", update.getJSONObject(0).getString("path"));
		assertTrue(update.getJSONObject(0).getJSONObject("update").getBoolean("isEnabled"));
	}

	/**
	 * The page asks for the sign-in dialog; the user signs in there, and the page hears of it.
	 */
	@Test
	public void displaySignInShowsTheSignInDialogWhoseSignInReachesThePage() throws Exception
	{
		call("authenticationService", "{\"method\":\"displaySignIn\"}");

		DialogFragment signIn = (DialogFragment) _library.getFragmentManager().findFragmentByTag("authDialog");
		assertTrue(signIn.getDialog().isShowing());
		((EditText) signIn.getDialog().findViewById(R.id.user_id_edit)).setText("reader@example.com");
		((EditText) signIn.getDialog().findViewById(R.id.password_edit)).setText("letmein");
		// The sign-in's result reaches the page only later, so the test polls the page's last
		// loaded URL until it reports the user as signed in.
		signIn.getDialog().findViewById(R.id.sign_in_button).performClick();
		TestSupport.await("the page told of the sign-in",
			() -> Shadows.shadowOf(_page).getLastLoadedUrl().contains("\"isUserAuthenticated\":true"));
		String url = Shadows.shadowOf(_page).getLastLoadedUrl();
		// The pushed update begins with isUserAuthenticated true, and it carries the user name
		// that was entered in the dialog.
		assertTrue(url, url.startsWith("javascript:adobeDPS.bridge.input([{\"update\":{\"isUserAuthenticated\":true,"));
		assertTrue(url, url.contains("\"userName\":\"reader@example.com\""));
	}
}
