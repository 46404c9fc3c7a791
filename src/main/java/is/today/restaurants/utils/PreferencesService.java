/*
 * Reads and writes boolean settings in the default shared preferences, keyed by strings resolved
 * from resource ids through the application context. The preferences object is fetched from the
 * injected factory on first use and then cached, and every accessor goes through
 * getSharedPreferences.
 */
package is.today.restaurants.utils;

import android.content.SharedPreferences;

import is.today.restaurants.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferencesService {
    private SharedPreferences _sharedPreferences = null;
    private SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    public SharedPreferences getSharedPreferences() {
        if(_sharedPreferences == null)
            _sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
        return _sharedPreferences;
    }

    public void setBoolean(int keyResId, boolean value) {
        String key = MainApplication.getAppContext().getString(keyResId);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    // Returns null when the preference has not been set.
    public Boolean getBoolean(int keyResId) {
        String key = MainApplication.getAppContext().getString(keyResId);
        // The contains check is needed because getBoolean with a default cannot tell an absent key
        // from a stored false.
        return getSharedPreferences().contains(key) ? getSharedPreferences().getBoolean(key, false) : null;
    }

    public boolean getBoolean(int keyResId, boolean defaultValue) {
        String key = MainApplication.getAppContext().getString(keyResId);
        return getSharedPreferences().getBoolean(key, defaultValue);
    }

    public void registerOnChangedListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences keeps only a weak reference to the listener, so the caller must hold a
        // strong one for callbacks to keep arriving.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }
}
