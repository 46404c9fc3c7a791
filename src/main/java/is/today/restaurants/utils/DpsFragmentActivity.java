package is.today.restaurants.utils;

import android.support.v4.app.FragmentActivity;

import is.today.restaurants.MainApplication;

/**
 * Base of the app's activities that host support fragments. While one is in the front it is the
 * application's current activity, which dialogs, sign-in and opening a folio attach to.
 */
public class DpsFragmentActivity extends FragmentActivity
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
