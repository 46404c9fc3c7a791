/*
 * Enables analytics, then sends the library page's bridge one batch of three analyticsService
 * calls, and checks the hits ADMS_Measurement recorded. The test joins the bridge and declares the
 * library API ready, as the page's script does, before sending any action. It then turns on the
 * analytics preference, which yields two hits, and waits for them, so the batch's three hits
 * follow at indexes 2 to 4.
 */
package is.today.restaurants.jsapi;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import com.adobe.adms.measurement.ADMS_Measurement;

import is.today.restaurants.LibraryActivity;
import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.SamplePage;
import is.today.restaurants.StandInServer;
import is.today.restaurants.TestSupport;
import is.today.restaurants.library.HtmlLibraryView;
import is.today.restaurants.utils.PreferencesService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The HTML library page's analytics calls through the bridge of its HtmlLibraryView (the app ships the sample library
 * page), read as the hits the analytics SDK stand-in recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class JsApiAnalyticsTest
{
	private final ADMS_Measurement _sdk = ADMS_Measurement.sharedInstance(null);

	@After
	public void tearDown()
	{
		TestSupport.release();
	}

	@Test
	public void purchaseStartAndCompleteAndACustomEventReachTheAnalyticsSdk() throws Exception
	{
		StandInServer.start();
		// Cleared before the activity is built, so the counts given to awaitHits below include
		// only this test's hits.
		_sdk.clear();
		SamplePage.ship("library");
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		WebView page = (HtmlLibraryView) library.getFragmentManager().findFragmentByTag("libraryFragmentTag").getView();
		// The bridge is the object registered on the view under the name the page's script calls.
		JsApiMediator bridge = (JsApiMediator) Shadows.shadowOf(page).getJavascriptInterface("_adobedps_native_bridge");
		bridge.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"adobeDPS.bridge\"}}");
		bridge.out("{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"library\"}}");
		// The user answers the opt-in prompt yes: the app's start and install are sent.
		MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class)
			.setBoolean(R.string.ANALYTICS_ENABLED, true);
		// Waits for the two hits from turning analytics on, the app's start and install, before
		// the actions are sent. Without this wait, the batch's hits could be counted among the
		// first two.
		_sdk.awaitHits(2, 5000);

		bridge.out("{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":["
			+ "{\"action\":\"call\",\"path\":\"analyticsService\",\"data\":{\"method\":\"trackPurchaseStart\",\"event\":"
			+ "{\"variables\":{\"entitlementCategory\":\"single\",\"productId\":\"spring.menu\",\"folioManifestId\":\"spring-menu\"}}}},"
			+ "{\"action\":\"call\",\"path\":\"analyticsService\",\"data\":{\"method\":\"trackPurchaseComplete\",\"event\":"
			+ "{\"variables\":{\"entitlementCategory\":\"single\",\"productId\":\"spring.menu\",\"folioManifestId\":\"spring-menu\","
			+ "\"purchasePrice\":\"$4.99\"}}}},"
			+ "{\"action\":\"call\",\"path\":\"analyticsService\",\"data\":{\"method\":\"trackCustomEvent\",\"event\":"
			+ "{\"analyticsEvent\":\"customEvent6\",\"variables\":{\"customVariable1\":\"menu tab\"}}}}]}}");

		// Five hits: the two from enabling analytics plus one for each of the three calls, in the
		// order sent.
		List<ADMS_Measurement.Hit> hits = _sdk.awaitHits(5, 5000);
		List<String> events = new ArrayList<String>();
		for (ADMS_Measurement.Hit hit : hits)
		{
			events.add(hit.events);
		}
		// The purchase start and purchase complete hits each carry "purchase" beside their own
		// event.
		assertEquals(List.of("event1", "event3", "event6,purchase", "event7,purchase", "event96"), events);
		// Index 2 is trackPurchaseStart: productId spring.menu is reported as
		// spring.menu.androidStore, after the entitlementCategory.
		assertEquals("single;spring.menu.androidStore", hits.get(2).products);
		// Index 3 is trackPurchaseComplete, whose products entry adds a quantity of 1 and the
		// price 4.99, taken from "$4.99" without its sign.
		assertEquals("single;spring.menu.androidStore;1;4.99", hits.get(3).products);
		assertEquals("spring-menu", hits.get(3).evars.get(5));
		// The custom event's customVariable1 lands in prop 1.
		assertEquals("menu tab", hits.get(4).props.get(1));
	}
}
