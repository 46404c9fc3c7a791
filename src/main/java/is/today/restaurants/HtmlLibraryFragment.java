package is.today.restaurants;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import is.today.restaurants.analytics.TrackerServiceUtils;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.utils.PreferencesService;

import javax.inject.Inject;

public class HtmlLibraryFragment extends Fragment {
    // region Members
    @Inject
    PreferencesService _preferencesService;
    @Inject
    SettingsService _settingsService;
    @Inject
    TrackerServiceUtils _trackerServiceUtils;
    // endregion

    // region Constructor
    public HtmlLibraryFragment() {
        // Injecting in the constructor sets the fields before any lifecycle callback, including
        // when the framework recreates the fragment.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // retain this fragment in orientation change
        setRetainInstance(true);
    }
    // endregion

    // region Lifecycle Overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Prompt for usage tracking only if the setting asks for it and the user hasn't chosen yet
        Boolean showPrompt = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // A missing setting (null) counts as not asking. A null stored preference means no choice
        // is recorded yet, so the prompt keeps showing until one is.
        if (showPrompt != null && showPrompt &&
                _preferencesService.getBoolean(2131296256) == null) {
            _trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2130903045, container, false);
    }
    // endregion
}
