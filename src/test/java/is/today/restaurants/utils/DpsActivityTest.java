package is.today.restaurants.utils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import is.today.restaurants.InAppBrowserActivity;
import is.today.restaurants.MainApplication;
import is.today.restaurants.TestSupport;
import is.today.restaurants.library.settings.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The base activities make the activity in the front the application's current one, and clear it when it leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class DpsActivityTest
{
	@After
	public void tearDown()
	{
		TestSupport.release();
	}

	@Test
	public void theActivityInTheFrontIsTheCurrentOne()
	{
		// SettingsActivity is a DpsActivity, InAppBrowserActivity a DpsFragmentActivity.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		assertSame(settings.get(), MainApplication.getCurrentActivity());
		settings.pause();
		assertNull(MainApplication.getCurrentActivity());

		Intent browserIntent = new Intent(MainApplication.getAppContext(), InAppBrowserActivity.class)
				.putExtra("url", "about:blank");
		ActivityController<InAppBrowserActivity> browser =
				Robolectric.buildActivity(InAppBrowserActivity.class, browserIntent).setup();
		assertSame(browser.get(), MainApplication.getCurrentActivity());
		browser.pause();
		assertNull(MainApplication.getCurrentActivity());

		// An activity leaving after another came to the front leaves that other one current.
		settings.resume();
		browser.resume();
		settings.pause();
		assertSame(browser.get(), MainApplication.getCurrentActivity());
		settings.resume();
		browser.pause();
		assertSame(settings.get(), MainApplication.getCurrentActivity());
	}
}
