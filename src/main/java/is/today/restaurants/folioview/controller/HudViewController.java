package is.today.restaurants.folioview.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.library.model.Marketplace;
import is.today.restaurants.model.Folio;

import java.lang.ref.WeakReference;

/**
 * Manages the visibility of the control items ('HUD') of an activity:
 * the ActionBar and the system UI.
 */
public class HudViewController {
    /**
     * Held weakly so this controller does not keep the activity alive. Each use checks get() for
     * null.
     */
    final private WeakReference<Activity> _activity;

    private final SettingsService _settingsService;

    /**
     * Initializes a HudViewController with the given activity.
     *
     * @param activity The activity whose HUD is managed; held weakly.
     */
    HudViewController(Activity activity, SettingsService settingsService) {
        if (activity == null) throw new NullPointerException("Expected a non-null activity!");
        
        _activity = new WeakReference<>(activity);
        _settingsService = settingsService;
    }

    /**
     * Initializes the ActionBar to reflect the given folio.
     *
     * @param folio The folio with which the ActionBar should be loaded.
     */
    public void initWithFolio(Folio folio) {
        Activity activity = _activity.get();
        if (activity == null) return;

        // Android requires window features to be requested before content is added, otherwise the
        // call throws.
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        
        ActionBar ab = activity.getActionBar();
        
        // Up navigation stays off for the SAMSUNG marketplace.
        if (_settingsService.getMarketplace() != Marketplace.SAMSUNG) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        ab.setTitle(folio.getMagazineTitle());
        ab.setSubtitle(folio.getFolioNumber());
    }

    /**
     * Runnable that can be registered as a delayed execution to hide the HUD.
     */
    static final class HudTimerTask implements Runnable {
        /**
         * A strong reference, so a posted task keeps the controller reachable until it runs or is
         * removed.
         */
        private final HudViewController _controller;

        HudTimerTask(HudViewController controller) {
            _controller = controller;
        }

        @Override
        public void run() {
            _controller.hideHud();
        }
    }

    private Runnable _hudTimerTask = null;
    public synchronized void startHudTimer() {
        // Cancels any pending task so that only one hide is queued. The HUD hides 3000 ms after
        // the latest call.
        stopHudTimer();

        _hudTimerTask = new HudTimerTask(this);
        getContentView().postDelayed(_hudTimerTask, 3000L);
    }

    public synchronized void stopHudTimer() {
        // With nothing pending there is no callback to remove.
        if (_hudTimerTask == null) return;

        getContentView().removeCallbacks(_hudTimerTask);
        _hudTimerTask = null;
    }

    @SuppressLint("InlinedApi") // Build.VERSION.SDK_INT handles the version checks
    public void hideHud() {
        Activity activity = _activity.get();
        if (activity != null) {
            activity.getActionBar().hide();
        }

        View contentView = getContentView();
        if (contentView != null) {
            // SDK above 15 means API 16 or later, where the layout-stable and layout-fullscreen
            // flags exist.
            if (Build.VERSION.SDK_INT > 15) {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                  View.SYSTEM_UI_FLAG_FULLSCREEN);
                // If we are the primary user of the window, then go full screen
                if (activity.hasWindowFocus())
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // Hiding cancels the pending timer, since its only job is to hide.
            stopHudTimer();
        }
    }

    @SuppressLint("InlinedApi") // Build.VERSION.SDK_INT handles the version checks
    public void showHud() {
        Activity activity = _activity.get();
        if (activity != null) {
            activity.getActionBar().show();
            if (Build.VERSION.SDK_INT > 15) {
                // Restore flags.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        View contentView = getContentView();
        if (contentView != null) {
            if (Build.VERSION.SDK_INT > 15) {
                // Keeps the layout flags but drops FULLSCREEN, so the status bar returns without
                // resizing the content layout.
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            // Showing restarts the timer, so the HUD hides itself again after 3 seconds.
            startHudTimer();
        }

    }

    public boolean hudIsVisible() {
        Activity activity = _activity.get();
        if (activity == null) {
            return false;
        }

        return activity.getActionBar().isShowing();
    }

    // Grabs the top level view that contains everything.
    private View getContentView() {
        Activity activity = _activity.get();
        if (activity == null) return null;

        return activity.findViewById(android.R.id.content);
    }
}
