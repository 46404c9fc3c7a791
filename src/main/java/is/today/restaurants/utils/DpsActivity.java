package is.today.restaurants.utils;

import android.app.Activity;

import is.today.restaurants.MainApplication;

/**
 * Base of the app's framework activities. While one is in the front it is the application's
 * current activity, which dialogs, sign-in and opening a folio attach to.
 */
public class DpsActivity extends Activity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		MainApplication.setCurrentActivity(this);
	}

	@Override
	protected void onPause()
	{
		// Another activity may already have come to the front and set itself.
		if (MainApplication.getCurrentActivity() == this)
		{
			MainApplication.setCurrentActivity(null);
		}
		super.onPause();
	}
}
