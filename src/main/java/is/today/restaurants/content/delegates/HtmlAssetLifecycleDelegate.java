/*
 * Extends the base lifecycle so an HTML asset view loads its page when it comes near or into view
 * and unloads it when it goes outside or exits far. Each load or unload request is posted to the
 * view after cancelling any pending one, so only the latest request runs. Losing focus forces a
 * reload next time if the content is still in a window, and unloads it otherwise.
 */
package is.today.restaurants.content.delegates;

import is.today.restaurants.content.HtmlAssetView;
import is.today.restaurants.content.LoadPriority;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.folioview.controller.WindowLocation;
import is.today.restaurants.signal.SignalFactory;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate {
    private final Object _loadContentLock = new Object();
    private final HtmlAssetView _htmlAssetView;

    HtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        super(htmlAssetView, contentType, signalFactory);
        _htmlAssetView = htmlAssetView;
    }

    // note: load/unloadContent() are posted to the view's thread
    @Override public void onInView() {
        // super runs first so state and priority are updated before the load is queued.
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
        loadContent();
    }

    @Override public void onNear(int numWindowsNear, WindowLocation loc) {
        super.onNear(numWindowsNear, loc);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
        loadContent();
    }

    @Override public void onOutside() {
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
        unloadContent();
    }

    @Override public void onExitFar() {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
        unloadContent();
    }

    @Override public void onUnfocus() {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

        // while the content is still within a window, keep the current page and
        // only force a reload the next time it loads.
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            // Relies on enum order: FAR, NEAR and IN_VIEW rank above OUTSIDE and keep the page,
            // while OUTSIDE and EXIT_FAR take the else branch and unload.
            _htmlAssetView.forceNextReload();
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
     * Cancelling both runnables before posting means a quick load then unload leaves only the
     * unload pending; the lock keeps another thread's cancel-and-post pair from interleaving with
     * this one.
     */
    private void postExclusively(Runnable r) {
        synchronized(_loadContentLock) {
            removeSupercededCallbacks();
            _htmlAssetView.post(r);
        }
    }

    private void removeSupercededCallbacks() {
        _htmlAssetView.removeCallbacks(_unloadRunnable);
        _htmlAssetView.removeCallbacks(_loadRunnable);
    }

    /**
     * Single runnable instances let removeCallbacks find and cancel a pending request by identity.
     */
    private Runnable _loadRunnable = new Runnable() {
        @Override public void run() {
            _htmlAssetView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {
        @Override public void run() {
            _htmlAssetView.unloadContent();
        }
    };
}
