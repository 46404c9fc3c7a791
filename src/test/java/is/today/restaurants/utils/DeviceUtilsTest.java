/*
 * Checks which requested orientation DeviceUtils sets on an activity for each
 * SupportedOrientations value and flag. The calls build on one another: each result is read back
 * from the same activity, and the NONE case passes only because the LANDSCAPE request before it
 * still stands.
 */
package is.today.restaurants.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import is.today.restaurants.MainApplication;
import is.today.restaurants.TestSupport;
import is.today.restaurants.foliomodel.SupportedOrientations;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The orientation a folio's supported orientations lock the reader to.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest
{
	@After
	public void release()
	{
		TestSupport.release();
	}

	@Test
	public void requestsTheOrientationTheFolioSupports()
	{
		// A created Activity is enough to hold a requested orientation.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		DeviceUtils deviceUtils = MainApplication.getApplication().getApplicationGraph().get(DeviceUtils.class);

		// With the flag true, a single orientation maps to its sensor variant.
		deviceUtils.setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		deviceUtils.setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		// BOTH maps to the full-sensor orientation.
		deviceUtils.setRequestedOrientation(activity, SupportedOrientations.BOTH, true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
		// With the flag false, LANDSCAPE_ONLY yields the fixed landscape orientation instead of
		// the sensor variant.
		deviceUtils.setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// NONE asks for nothing, so the last request stands.
		deviceUtils.setRequestedOrientation(activity, SupportedOrientations.NONE, true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}
}
