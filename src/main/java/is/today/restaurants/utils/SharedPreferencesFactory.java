package is.today.restaurants.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import is.today.restaurants.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Both methods go through the application context, so the returned preferences are not tied to any
 * activity's lifetime.
 */
@Singleton
public class SharedPreferencesFactory
{
	@Inject
	public SharedPreferencesFactory()
	{
	}

	/**
	 * Get an instance of SharedPreferences.  This wraps Context.getSharedPreferences of the
	 * application context.
	 * @param name the name of the shared preferences file
	 * @param mode the operating mode passed to Context.getSharedPreferences
	 * @return an instance of SharedPreferences
	 */
	public SharedPreferences getSharedPreferences(String name, int mode)
	{
		// Calls with the same name return preferences backed by the same file.
		return MainApplication.getAppContext().getSharedPreferences(name, mode);
	}

	/**
	 * Get the default SharedPreferences instance with no arguments from the android PreferenceManager.
	 * This wraps PreferenceManager.getDefaultSharedPreferences, just like the above method wraps
	 * Context.getSharedPreferences.
	 * @return the default SharedPreferences instance
	 */
	public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager()
	{
		return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
	}
}
