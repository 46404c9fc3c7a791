package is.today.restaurants.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import is.today.restaurants.LibraryActivity;
import is.today.restaurants.MainApplication;
import is.today.restaurants.SamplePage;
import is.today.restaurants.StandInServer;
import is.today.restaurants.TestSupport;
import is.today.restaurants.folioview.FolioActivity;
import is.today.restaurants.folioview.Reader;
import is.today.restaurants.folioview.controller.NavigationController;
import is.today.restaurants.library.HtmlLibraryView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/**
 * The HTML library page's jobs through the JavaScript bridge (and the reading page's start). The app ships the sample
 * library page (stubs/assets/library), so the library activity opens it in HtmlLibraryView, which attaches the bridge.
 * The test sends to that bridge what the page's script sends to _adobedps_native_bridge.out() and reads the app's
 * answers from the javascript: URLs the view loads, on the stand-in server's library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibraryBridgeTest.RecordingWebView.class)
public class LibraryBridgeTest
{
	/**
	 * The web views' shadow, recording each URL the app loads into a web view: its pushes to the page among them.
	 */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView
	{
		final List<String> loaded = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url)
		{
			loaded.add(url);
			super.loadUrl(url);
		}
	}

	private LibraryActivity _activity;
	private HtmlLibraryView _page;
	private JsApiMediator _bridge;

	@Before
	public void setUp() throws Exception
	{
		StandInServer.start();
		// A device with storage mounted and room to spare
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void tearDown()
	{
		TestSupport.release();
	}

	/**
	 * The page gets each service's state once ready, then the server's folios from the library update it starts.
	 */
	@Test
	public void readyPageGetsEachServicesInitialState() throws Exception
	{
		openLibraryPage();
		JSONArray init = pushed("_initialize").get(0);
		JSONObject auth = service(init, "authenticationService");
		assertFalse(auth.getBoolean("isUserAuthenticated"));
		assertEquals("", auth.getString("token"));
		assertEquals(0, service(init, "libraryService").getJSONArray("folioMap").length());
		assertEquals(3, messages("libraryService.folioMap").get(0).getJSONArray("add").length());
		JSONObject spring = folio("spring-menu");
		assertEquals("Spring 2026", spring.getString("folioNumber"));
		assertEquals(200, spring.getInt("state"));
		assertEquals(0, service(init, "transactionManager").getJSONArray("_allTransactions").length());
		JSONObject device = service(init, "deviceService");
		assertTrue(device.getBoolean("isOnline"));
		assertFalse(device.getString("deviceId").isEmpty());
		assertEquals(_activity.getPackageName(), service(init, "configurationService").getString("applicationID"));
		assertTrue(service(init, "settingsService").getJSONObject("analytics").getJSONObject("update")
			.getBoolean("isSupported"));
	}

	/**
	 * The page learns that the sample library's paid folio is purchasable; a library update completes, folio info finds
	 * the folio by its product id, and its purchase fails, as the stand-in store takes no payment. A preview loads.
	 */
	@Test
	public void libraryUpdateFolioInfoUnpaidPurchaseAndPreview() throws Exception
	{
		openLibraryPage();
		assertCompleted(run("library-1", "LibraryUpdateTransaction", ""));
		assertTrue(folio("wine-list").getBoolean("isPurchasable"));
		List<JSONObject> info = run("library-2", "FolioInfoTransaction", ",productId:'restaurants.wine-list'");
		assertEquals("wine-list", last(info).getJSONArray("folios").getString(0));
		assertCompleted(info);
		List<JSONObject> purchase = run("library-3", "PurchaseTransaction", ",folio:'wine-list'");
		assertEquals(-210, last(purchase).getJSONObject("error").getInt("code"));

		List<JSONObject> preview = run("library-4", "PreviewImageTransaction",
			",folio:'spring-menu',isPortrait:true,width:300,height:400");
		assertCompleted(preview);
		String image = last(preview).getString("previewImageURL");
		assertTrue(image, new File(Uri.parse(image).getPath()).isFile());
	}

	/**
	 * A free folio downloads with progress, opens in the reader, updates once the server's copy changed, and archives.
	 */
	@Test
	public void downloadViewUpdateAndArchive() throws Exception
	{
		openLibraryPage();
		List<JSONObject> download = run("library-1", "DownloadTransaction", ",folio:'spring-menu'");
		assertCompleted(download);
		assertTrue(download.toString(), download.toString().contains("\"progress\":100"));
		assertTrue(folioUpdates("spring-menu"), folioUpdates("spring-menu").contains("\"state\":1000"));

		assertCompleted(run("library-2", "ViewTransaction", ",folio:'spring-menu'"));
		Intent reader = Shadows.shadowOf(_activity).getNextStartedActivity();
		assertEquals(FolioActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("spring-menu", reader.getStringExtra("folioId"));

		File manifest = new File(StandInServer.library(), "spring-menu/Folio.xml");
		String before = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
		try
		{
			Files.write(manifest.toPath(), (before + "<!-- changed -->").getBytes(StandardCharsets.UTF_8));
			assertCompleted(run("library-3", "LibraryUpdateTransaction", ""));
			assertTrue(folioUpdates("spring-menu"), folioUpdates("spring-menu").contains("\"isUpdatable\":true"));
			assertCompleted(run("library-4", "UpdateTransaction", ",folio:'spring-menu'"));
		}
		finally
		{
			Files.write(manifest.toPath(), before.getBytes(StandardCharsets.UTF_8));
		}

		assertCompleted(run("library-5", "ArchiveTransaction", ",folio:'spring-menu'"));
		assertEquals(200, last(messages("libraryService.folioMap['spring-menu']")).getJSONObject("update")
			.getInt("state"));
	}

	/**
	 * An account of the stand-in server signs in, and out again; the authentication service tells the page each time.
	 */
	@Test
	public void signInAndOut() throws Exception
	{
		openLibraryPage();
		assertCompleted(run("library-1", "UserSigninTransaction", ",username:'reader@example.com',password:'letmein'"));
		assertTrue(signedIn());
		assertCompleted(run("library-2", "UserSignoutTransaction", ""));
		assertFalse(signedIn());
	}

	/**
	 * The trusted HTML article of a folio open in the reader joins its page to the reading bridge; once ready, the
	 * page learns the current folio and its article count.
	 */
	@Test
	public void readingPageGetsTheCurrentFolio() throws Exception
	{
		final Reader reader = Reader.open("spring-menu");
		try
		{
			MainApplication.getApplication().getApplicationGraph().get(NavigationController.class)
				.setFolioPosition(reader.article("about"));
			final List<WebView> pages = new ArrayList<>();
			reader.await("the article's page", () -> {
				findReadingPages(reader.activity.getWindow().getDecorView(), pages);
				return !pages.isEmpty();
			});
			_bridge = (JsApiMediator) Shadows.shadowOf(pages.get(0)).getJavascriptInterface("_adobedps_native_bridge");
			event("{type:'BridgeInitialized',bridgeLocation:'bridge'}");
			event("{type:'ReadingAPIReady',version:'2.0',id:'article'}");
			String url = Shadows.shadowOf(pages.get(0)).getLastLoadedUrl();
			JSONArray init = new JSONArray(url.substring("javascript:bridge.input(".length(),
				url.length() - ",'_initialize')".length()));
			assertEquals("spring-menu", service(init, "readingService").getJSONObject("currentFolio").getString("id"));
			assertEquals(3, service(init, "folioDataService").getInt("totalArticlesInFolio"));
		}
		finally
		{
			reader.close();
		}
	}

	// region Helpers

	/**
	 * Opens the library activity on the sample library page and takes the bridge its HtmlLibraryView attached; then
	 * does what the page's script does once loaded: joins the bridge, and updates the library once ready.
	 */
	private void openLibraryPage() throws Exception
	{
		SamplePage.ship("library");
		_activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		AlertDialog optIn = ShadowAlertDialog.getLatestAlertDialog();
		if (optIn != null)
		{
			optIn.dismiss();
		}
		_page = (HtmlLibraryView) _activity.getFragmentManager().findFragmentByTag("libraryFragmentTag").getView();
		assertEquals("file:///android_asset/library/index.html", Shadows.shadowOf(_page).getLastLoadedUrl());
		_bridge = (JsApiMediator) Shadows.shadowOf(_page).getJavascriptInterface("_adobedps_native_bridge");
		event("{type:'BridgeInitialized',bridgeLocation:'bridge'}");
		event("{type:'LibraryAPIReady',version:'2.0',id:'library'}");
		assertCompleted(run("library-0", "LibraryUpdateTransaction", ""));
	}

	/**
	 * Adds a transaction of the given type as the page would, with more data, and starts it. Returns the updates the
	 * app pushed for it until it removed it.
	 */
	private List<JSONObject> run(String id, String type, String data) throws Exception
	{
		act("add", "transactionManager._allTransactions", "{id:'" + id + "',type:'" + type + "'" + data + "}");
		assertFalse(type + " not created", removed(id));
		assertEquals(0, updates(id).get(0).getInt("state"));
		act("call", "transactionManager._allTransactions['" + id + "']", "{method:'start'}");
		long deadline = System.currentTimeMillis() + 20000;
		while (!removed(id))
		{
			assertTrue(type + " not removed: " + updates(id), System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		return updates(id);
	}

	private static void assertCompleted(List<JSONObject> updates) throws Exception
	{
		List<Integer> states = new ArrayList<>();
		for (JSONObject update : updates)
		{
			assertFalse(updates.toString(), update.has("error"));
			if (update.has("state"))
			{
				states.add(update.getInt("state"));
			}
		}
		assertTrue(updates.toString(), states.contains(200));
		assertEquals(updates.toString(), 400, (int) states.get(states.size() - 1));
	}

	private static JSONObject last(List<JSONObject> updates)
	{
		return updates.get(updates.size() - 1);
	}

	private void act(String action, String path, String data) throws InterruptedException
	{
		event("{type:'LibraryAPIActions',actions:[{action:'" + action + "',path:\"" + path + "\",data:" + data + "}]}");
	}

	/**
	 * Sends an event to the bridge on a thread of its own, as the page's script calls it off the UI thread.
	 */
	private void event(final String event) throws InterruptedException
	{
		Thread script = new Thread(() -> _bridge.out("{event:" + event + "}"));
		script.start();
		script.join();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The messages the app pushed to the page with the given method, each an array of updates.
	 */
	private List<JSONArray> pushed(String method) throws Exception
	{
		List<JSONArray> messages = new ArrayList<>();
		String prefix = "javascript:bridge.input(";
		String suffix = ",'" + method + "')";
		for (String url : ((RecordingWebView) Shadow.extract(_page)).loaded)
		{
			if (url.startsWith(prefix) && url.endsWith(suffix))
			{
				messages.add(new JSONArray(url.substring(prefix.length(), url.length() - suffix.length())));
			}
		}
		return messages;
	}

	/**
	 * The updates pushed for transaction id so far.
	 */
	private List<JSONObject> updates(String id) throws Exception
	{
		List<JSONObject> updates = new ArrayList<>();
		for (JSONObject message : messages("transactionManager._allTransactions['" + id + "']"))
		{
			updates.add(message.getJSONObject("update"));
		}
		return updates;
	}

	private boolean removed(String id) throws Exception
	{
		for (JSONObject message : messages("transactionManager._allTransactions"))
		{
			if (id.equals(message.optString("remove")))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the authentication service last told the page that the user is signed in.
	 */
	private boolean signedIn() throws Exception
	{
		Boolean signedIn = null;
		for (JSONObject message : messages("authenticationService"))
		{
			JSONObject update = message.getJSONObject("update");
			if (update.has("isUserAuthenticated"))
			{
				signedIn = update.getBoolean("isUserAuthenticated");
			}
		}
		return signedIn;
	}

	/**
	 * The updates the library service pushed for a folio so far, as text.
	 */
	private String folioUpdates(String folio) throws Exception
	{
		return messages("libraryService.folioMap['" + folio + "']").toString();
	}

	/**
	 * A folio as the page holds it: as the library service added it, with the updates pushed for it since.
	 */
	private JSONObject folio(String id) throws Exception
	{
		JSONObject folio = null;
		for (JSONObject message : messages("libraryService.folioMap"))
		{
			JSONArray added = message.optJSONArray("add");
			for (int i = 0; added != null && i < added.length(); i++)
			{
				if (added.getJSONObject(i).getString("id").equals(id))
				{
					folio = added.getJSONObject(i);
				}
			}
		}
		for (JSONObject message : messages("libraryService.folioMap['" + id + "']"))
		{
			JSONObject update = message.getJSONObject("update");
			for (Iterator<String> keys = update.keys(); keys.hasNext();)
			{
				String key = keys.next();
				folio.put(key, update.get(key));
			}
		}
		return folio;
	}

	/**
	 * The updated messages pushed for path so far.
	 */
	private List<JSONObject> messages(String path) throws Exception
	{
		List<JSONObject> messages = new ArrayList<>();
		for (JSONArray update : pushed("_update"))
		{
			for (int i = 0; i < update.length(); i++)
			{
				if (update.getJSONObject(i).getString("path").equals(path))
				{
					messages.add(update.getJSONObject(i));
				}
			}
		}
		return messages;
	}

	/**
	 * The state the initialize message gives for service.
	 */
	private static JSONObject service(JSONArray init, String service) throws Exception
	{
		for (int i = 0; i < init.length(); i++)
		{
			if (init.getJSONObject(i).optString("path").equals(service))
			{
				return init.getJSONObject(i).getJSONObject("update");
			}
		}
		throw new AssertionError("No " + service + " in " + init);
	}

	private static void findReadingPages(View view, List<WebView> pages)
	{
		if (view instanceof WebView && Shadows.shadowOf((WebView) view).getJavascriptInterface("_adobedps_native_bridge")
			instanceof ReadingApiMediator)
		{
			pages.add((WebView) view);
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				findReadingPages(((ViewGroup) view).getChildAt(i), pages);
			}
		}
	}

	// endregion
}
