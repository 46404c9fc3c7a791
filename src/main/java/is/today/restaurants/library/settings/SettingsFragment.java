package is.today.restaurants.library.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.configuration.SettingsService;

import javax.inject.Inject;

/**
 * The preferences of the settings screen, kept in the default shared preferences: the analytics
 * opt-in (@string/ANALYTICS_ENABLED, which TrackerService listens to) and the permission to
 * download over a metered connection (@string/ALLOW_METERED_DOWNLOADS). The opt-in is shown only
 * when the app asks users to opt in (setting Analytics/ShowOptInDialog), the only case in which
 * TrackerService reads it.
 */
public class SettingsFragment extends PreferenceFragment {

    // region Members

    @Inject SettingsService _settingsService;

    // endregion

    // region LifeCycle Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        addPreferencesFromResource(R.xml.settings);

        Boolean showOptIn = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        if (showOptIn == null || !showOptIn) {
            Preference analytics = findPreference(getString(R.string.ANALYTICS_ENABLED));
            getPreferenceScreen().removePreference(analytics);
        }
    }

    // endregion
}
