package is.today.restaurants.library.settings;

import android.os.Bundle;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.utils.DpsActivity;

/**
 * The settings screen, opened from the library menu and by the JavaScript settings API. It shows a
 * SettingsFragment over the whole window.
 */
public class SettingsActivity extends DpsActivity {

    // region LifeCycle Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        setTitle(R.string.menu_settings);

        // On a restore the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    // endregion
}
