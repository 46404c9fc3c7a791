package is.today.restaurants.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.adobe.adms.measurement.ADMS_Measurement;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.configuration.SettingsServices;
import is.today.restaurants.foliomodel.parser.OverlayType;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.DpsActivity;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.PreferencesService;
import is.today.restaurants.utils.SharedPreferencesFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Events go through the app's TrackerService to OmnitureTracker on the tracker thread; the assertions read the hits
 * the analytics SDK stand-in recorded. The application graph cannot be built yet, so the services are built by hand
 * (application settings: Analytics/AccountId set, ShowOptInDialog true).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OmnitureTrackerTest.TrackingApplication.class)
public class OmnitureTrackerTest {

    /**
     * MainApplication with its statics set but no graph, since not every class the module lists exists yet.
     */
    public static class TrackingApplication extends MainApplication {
        @Override
        protected void init() {
        }
    }

    private final ADMS_Measurement _sdk = ADMS_Measurement.sharedInstance(null);
    private PreferencesService _preferences;
    private SignalFactory _signalFactory;

    @Before
    public void setUp() {
        _sdk.clear();
        _signalFactory = new SignalFactory();
        _preferences = new PreferencesService(new SharedPreferencesFactory());
    }

    private TrackerService createTrackerService() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, so the settings do not fetch their endpoints from the configuration service.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        NetworkUtils networkUtils = new NetworkUtils(_signalFactory, connectivityManager, MainApplication.getApplication());
        TrackerService trackerService = new TrackerService(_preferences, _signalFactory);
        trackerService._settingsService = SettingsServices.create(app, networkUtils);
        AnalyticsAppStartCloseMonitor appStartCloseMonitor = new AnalyticsAppStartCloseMonitor();
        appStartCloseMonitor._sharedPreferencesFactory = new SharedPreferencesFactory();
        trackerService._defaultTracker = new OmnitureTracker(appStartCloseMonitor, new AnalyticsOverlayTrackingMonitor());
        trackerService._deviceUtils = new DeviceUtils(app);
        trackerService._networkUtils = networkUtils;
        return trackerService;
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
        _preferences.setBoolean(R.string.ANALYTICS_ENABLED, true);
        createTrackerService();

        ActivityController<DpsActivity> library = Robolectric.buildActivity(DpsActivity.class).setup();
        library.pause();
        ActivityController<DpsActivity> reader = Robolectric.buildActivity(DpsActivity.class).setup();
        library.stop();
        reader.pause().stop();
        reader.restart().start().resume();

        // Start and install, close once the last activity stops, and on return a start again but no second install.
        List<String> events = events(4);
        assertEquals(List.of("event1", "event3", "event5", "event1"), events);
        ADMS_Measurement.Hit start = _sdk.getHits().get(0);
        assertEquals("App Startup", start.appState);
        assertEquals("adp.sj.sec,restaurants", start.reportSuiteIds);
    }

    @Test
    public void nothingIsSentWhileOptInIsOffAndOptingInStartsTheApp() throws Exception {
        _preferences.setBoolean(R.string.ANALYTICS_ENABLED, false);
        TrackerService trackerService = createTrackerService();

        Robolectric.buildActivity(DpsActivity.class).setup();
        assertFalse(trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, "sku", "f1", "Issue 1", "$4.99", "4990000", "USD"));
        assertFalse(trackerService.trackURLClicks("http://127.0.0.1/", UrlDestination.IN_DEVICE_BROWSER, null, OverlayType.APPLICATION));
        assertEquals(List.of(), events(0));

        // The answer in the opt-in dialog, shown over the library.
        _preferences.setBoolean(R.string.ANALYTICS_ENABLED, true);
        assertEquals(List.of("event1", "event3"), events(2));
    }

    @Test
    public void overlayStartAndItsStopAreSentAsAPair() throws Exception {
        _preferences.setBoolean(R.string.ANALYTICS_ENABLED, true);
        TrackerService trackerService = createTrackerService();

        trackerService.trackFolioOverlayStarted("slideshow1", OverlayType.SLIDESHOW, 2, 1, EngagementType.AUTO_STARTED, null, null);
        trackerService.trackFolioOverlayStarted("slideshow1", OverlayType.SLIDESHOW, 2, 1, EngagementType.USER_INITIATED, null, null);
        trackerService.trackFolioOverlayStopped("slideshow2", OverlayType.SLIDESHOW);
        trackerService.trackFolioOverlayStopped("slideshow1", OverlayType.SLIDESHOW);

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
        _preferences.setBoolean(R.string.ANALYTICS_ENABLED, true);
        TrackerService trackerService = createTrackerService();

        trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE, "sku.issue1", "f1",
                "Café Münchenéé Café Münchenéé", "4,99 €", "4990000", "EUR");
        trackerService.trackFolioDownloadResume("f1");

        assertEquals(List.of("event7,purchase", "event29"), events(2));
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
