/*
 * Drives a web overlay view's page through the content lifecycle, adding auto-start rules on top
 * of the overlay delegate. With auto start and zero delay the page loads as soon as the overlay is
 * near or in view; otherwise coming into view only marks it fully ready, and loading waits for
 * onAutoStart, which also records the start with the view's tracker. Leaving view hides the
 * keyboard and clears focus, and going outside or exiting far unloads the page and resets auto
 * start. Load and unload requests are posted to the view, each cancelling any pending one.
 */
package is.today.restaurants.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import is.today.restaurants.content.overlays.OverlayLifecycleDelegate;
import is.today.restaurants.content.overlays.web.WebOverlayView;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.folioview.controller.WindowLocation;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate {
    private final Object _loadContentLock = new Object();
    private final WebOverlayView _webOverlayView;
    private final boolean _shouldAutoStart;
    private final int _autoStartDelay;

    WebOverlayLifecycleDelegate(WebOverlayView webOverlayView, boolean shouldAutoStart,
    							int autoStartDelay, Executor executor,
    							ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
        super(webOverlayView, shouldAutoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
        
        _webOverlayView = webOverlayView;
        _autoStartDelay = autoStartDelay;
        _shouldAutoStart = shouldAutoStart;
    }
    
    /* auto start */

    @Override public void onAutoStart() {
    	super.onAutoStart();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");
        if (_shouldAutoStart) {
            _webOverlayView.getTracker().trackStart(true);
            loadContent();
        }
    }

    /**
     * Allowed only while in view and focused, with no blockers or with the overlay view itself as
     * the sole blocker; e.g. blockers {view} pass, {view, other} fail.
     */
    @Override protected boolean canAutoStart() {
        return (
            _state == LifecycleState.IN_VIEW &&
            _isFocused &&
            (_visibilityBlockers.isEmpty() || (_visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView)))
        );
    }

    /* content lifecycle */

    // note: load/unloadContent() are posted to the view's thread
    @Override public void onInView() {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");

        // With a delay, or without auto start, nothing loads here; setting FULL notifies
        // ready-to-display handlers if the state changed, and any load comes from onAutoStart when
        // auto start is on.
        if (_shouldAutoStart && _autoStartDelay == 0) {
        	loadContent();
        } else {
            setReadyState(ReadyState.FULL);
        }
    }

    @Override public void onNear(int numWindowsNear, WindowLocation loc) {
    	// Captures the state before super replaces it; only IN_VIEW ranks above NEAR, so the
    	// keyboard is hidden just when moving from in view to near.
    	LifecycleState lastState = _state;
    	
        super.onNear(numWindowsNear, loc);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
        
        // when leaving the in-view state, close the keyboard and drop focus
        if (lastState.ordinal() > LifecycleState.NEAR.ordinal()) {
            ((InputMethodManager) _webOverlayView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(_webOverlayView.getWindowToken(), 0);
            _webOverlayView.clearFocus();
        }

        // preload when auto starting without delay
        if (_shouldAutoStart && _autoStartDelay == 0) {
            loadContent();
        }
    }

    @Override public void onOutside() {
    	LifecycleState lastState = _state;
    	
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

        // Skips the unload when the previous state was OUTSIDE or EXIT_FAR, so a repeated
        // onOutside posts nothing, while auto start is still reset.
        if (lastState.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            unloadContent();
        }

        resetAutoStart();
    }

    @Override public void onExitFar() {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");

        // Unloads whatever the previous state, unlike onOutside, then resets auto start as
        // onOutside does.
        unloadContent();
        resetAutoStart();
    }

    @Override public void onUnfocus() {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

        // Only an auto-start, zero-delay overlay still in FAR, NEAR or IN_VIEW keeps its page and
        // forces a reload later; every other case, including a delayed overlay in view, unloads
        // now.
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal() &&
        	_shouldAutoStart && _autoStartDelay == 0) {

            _webOverlayView.forceNextReload();
        } else {
            unloadContent();
        }
    }
    
    private void loadContent() {
        postExclusively(_loadRunnable);
    }

    private void unloadContent() {
        postExclusively(_unloadRunnable);
    }

    /**
     * Cancelling both pending runnables before posting leaves at most one request queued: onNear
     * followed quickly by onOutside runs only the unload. The lock serializes the cancel-and-post
     * pair across callers.
     */
    private void postExclusively(Runnable r) {
        synchronized(_loadContentLock) {
            removeSupercededCallbacks();
            _webOverlayView.post(r);
        }
    }

    private void removeSupercededCallbacks() {
        _webOverlayView.removeCallbacks(_unloadRunnable);
        _webOverlayView.removeCallbacks(_loadRunnable);
    }

    /**
     * Single instances so removeCallbacks can cancel a pending request by identity.
     */
    private Runnable _loadRunnable = new Runnable() {
        @Override public void run() {
            _webOverlayView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {
        @Override public void run() {
            _webOverlayView.unloadContent();
        }
    };
}
