package is.today.restaurants.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.adobe.adms.measurement.ADMS_Measurement;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.StandInServer;
import is.today.restaurants.TestSupport;
import is.today.restaurants.foliomodel.parser.OverlayType;
import is.today.restaurants.utils.DpsActivity;
import is.today.restaurants.utils.PreferencesService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Events go through the booted app's TrackerService to OmnitureTracker on the tracker thread; the assertions read the
 * hits the analytics SDK stand-in recorded. The application settings set Analytics/AccountId and ShowOptInDialog, so
 * nothing is tracked until the opt-in preference is answered yes, which the user does over an activity in front.
 */
@RunWith(RobolectricTestRunner.class)
public class OmnitureTrackerTest {

    private final ADMS_Measurement _sdk = ADMS_Measurement.sharedInstance(null);
    private PreferencesService _preferences;
    private TrackerService _trackerService;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        _sdk.clear();
        _preferences = MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
        _trackerService = MainApplication.getApplication().getApplicationGraph().get(TrackerService.class);
    }

    @After
    public void release() {
        TestSupport.release();
    }

    /** Shows the library and answers the opt-in dialog over it; returns the library. */
    private ActivityController<DpsActivity> optInOverLibrary() {
        ActivityController<DpsActivity> library = Robolectric.buildActivity(DpsActivity.class).setup();
        _preferences.setBoolean(R.string.ANALYTICS_ENABLED, true);
        return library;
    }

    /** Waits for count hits, then briefly for any extra one, and returns the events string of each. */
    private List<String> events(int count) throws InterruptedException {
        _sdk.awaitHits(count, 5000);
        List<String> events = new ArrayList<String>();
        for (ADMS_Measurement.Hit hit : _sdk.awaitHits(count + 1, 300)) {
            events.add(hit.events);
        }
        return events;
    }

    @Test
    public void activityEventsGiveOneAppStartOneInstallOnFirstRunAndOneClose() throws Exception {
        ActivityController<DpsActivity> library = optInOverLibrary();
        library.pause();
        ActivityController<DpsActivity> reader = Robolectric.buildActivity(DpsActivity.class).setup();
        library.stop();
        reader.pause().stop();
        reader.restart().start().resume();

        // Start and install on the opt-in, close once the last activity stops, and on return a start again but no
        // second install.
        assertEquals(List.of("event1", "event3", "event5", "event1"), events(4));
        ADMS_Measurement.Hit start = _sdk.getHits().get(0);
        assertEquals("App Startup", start.appState);
        assertEquals("adp.sj.sec,restaurants", start.reportSuiteIds);
    }

    @Test
    public void nothingIsSentBeforeOptInNorAfterOptingOut() throws Exception {
        ActivityController<DpsActivity> library = Robolectric.buildActivity(DpsActivity.class).setup();
        assertFalse(_trackerService.trackURLClicks("http://127.0.0.1/", UrlDestination.IN_DEVICE_BROWSER, null, OverlayType.APPLICATION));
        assertEquals(List.of(), events(0));

        _preferences.setBoolean(R.string.ANALYTICS_ENABLED, true);
        assertEquals(List.of("event1", "event3"), events(2));
        _preferences.setBoolean(R.string.ANALYTICS_ENABLED, false);
        assertFalse(_trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, "sku", "f1", "Issue 1", "$4.99", "4990000", "USD"));
        library.pause().stop();
        assertEquals(List.of("event1", "event3"), events(2));
    }

    @Test
    public void overlayStartAndItsStopAreSentAsAPair() throws Exception {
        optInOverLibrary();
        events(2);
        _sdk.clear();

        _trackerService.trackFolioOverlayStarted("slideshow1", OverlayType.SLIDESHOW, 2, 1, EngagementType.AUTO_STARTED, null, null);
        _trackerService.trackFolioOverlayStarted("slideshow1", OverlayType.SLIDESHOW, 2, 1, EngagementType.USER_INITIATED, null, null);
        _trackerService.trackFolioOverlayStopped("slideshow2", OverlayType.SLIDESHOW);
        _trackerService.trackFolioOverlayStopped("slideshow1", OverlayType.SLIDESHOW);

        // One start (the repeat is not sent), no stop for an overlay never started, and a stop carrying the start's
        // stack, screen and engagement.
        assertEquals(List.of("event15", "event16"), events(2));
        for (ADMS_Measurement.Hit hit : _sdk.getHits()) {
            assertEquals("slideshow1", hit.evars.get(11));
            assertEquals("2", hit.evars.get(6));
            assertEquals("1", hit.evars.get(8));
            assertEquals("auto-start", hit.evars.get(13));
        }
    }

    @Test
    public void purchaseCarriesItsProductsStringAndCurrency() throws Exception {
        optInOverLibrary();
        events(2);
        _sdk.clear();

        // On a device whose locale writes a decimal comma, the price still goes out as 4.99.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE, "sku.issue1", "f1",
                    "Café Münchenéé Café Münchenéé", "4,99 €", "4990000", "EUR");
            _trackerService.trackFolioDownloadResume("f1");

            assertEquals(List.of("event7,purchase", "event29"), events(2));
        } finally {
            Locale.setDefault(device);
        }
        ADMS_Measurement.Hit purchase = _sdk.getHits().get(0);
        assertEquals("single;sku.issue1.androidStore;1;4.99", purchase.products);
        assertEquals("EUR", purchase.currencyCode);
        // The folio name is cut to 27 UTF-8 bytes, whole characters only.
        assertEquals("PurComplet | Café Münchenéé Café M", purchase.evars.get(1));
        // The next hit carries no products and the session currency.
        ADMS_Measurement.Hit next = _sdk.getHits().get(1);
        assertNull(next.products);
        assertEquals("USD", next.currencyCode);
    }
}
