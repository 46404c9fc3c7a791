/*
 * Opens the library on Wi-Fi, answers the usage tracking question yes, and checks the stored
 * answer, that a hit is sent, and that a pause and resume does not ask again.
 */
package is.today.restaurants.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.net.ConnectivityManager;

import com.adobe.adms.measurement.ADMS_Measurement;

import is.today.restaurants.LibraryApp;
import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.TestSupport;
import is.today.restaurants.utils.PreferencesService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's first start asks whether analytics may be sent (the settings set Analytics/ShowOptInDialog); the
 * answer is stored, tracking starts with it, and the question is not asked again.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsOptInTest
{
	@After
	public void tearDown() throws Exception
	{
		// This comes first because closing destroys the screen and waits until no app thread runs,
		// so release then drops the helper, loader and DAOs.
		LibraryApp.closeAll();
		TestSupport.release();
	}

	@Test
	public void firstStartAsksAndStoresTheAnswer() throws Exception
	{
		ADMS_Measurement sdk = ADMS_Measurement.sharedInstance(null);
		// Drops hits this JVM's earlier tests left, so the wait below counts only this test's.
		sdk.clear();
		PreferencesService preferences = MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
		LibraryApp app = new LibraryApp(ConnectivityManager.TYPE_WIFI);
		// Null rather than false means no answer is stored yet.
		assertNull(preferences.getBoolean(R.string.ANALYTICS_ENABLED));

		LibraryApp.answer(R.string.usageTrackerQuestionTitle, DialogInterface.BUTTON_POSITIVE);

		assertEquals(Boolean.TRUE, preferences.getBoolean(R.string.ANALYTICS_ENABLED));
		// This waits up to 5000 ms for one hit.
		assertFalse(sdk.awaitHits(1, 5000).isEmpty());
		// The screen passes through resume again, and with the answer stored no dialog of that
		// title shows.
		app.controller.pause().resume();
		assertNull(LibraryApp.dialog(R.string.usageTrackerQuestionTitle));
	}
}
