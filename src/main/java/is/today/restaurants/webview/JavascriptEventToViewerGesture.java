/*
 * Decides whether a touch gesture belongs to the web page or to the viewer's central gesture
 * detector, using touch events reported by page scripts. On touchmove the web view claims the
 * gesture when the script consumed it or the page can scroll in the drag direction. When the move
 * was not consumed and no target is set, a main-thread task hands the gesture to the detector if
 * it still tracks a pointer. It replays the saved down event and a synthetic move there, then
 * sends a cancel to the web view. On touchend, touchcancel or touchleave a main-thread task either
 * sends the saved up event as a cancel to the detector, or replays saved down and up events to it.
 * The web view holds the shared state: gesture target, saved down and up events, and latest
 * coordinates.
 */
package is.today.restaurants.webview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import is.today.restaurants.MainApplication;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

/**
 * Moves JS event data to the viewer's gesture detector.
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler {

    /**
     * Filled by the inject call in the constructor, before any event is handled.
     */
    @Inject FolioViewGestureDetector _centralGestureDetector;

    private final DpsAbstractWebView _webView;

    public JavascriptEventToViewerGesture(DpsAbstractWebView webView) {

        MainApplication.getApplication().getApplicationGraph().inject(this);
        _webView = webView;
    }

    @Override
    public void onJSEvent(String event, int scrollX, int scrollY, int deltaX, int deltaY,
                          boolean consumed) {

        if ("touchstart".equals(event)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
            // Only on API level 15 is the web view told that its down event was returned; other
            // levels leave that flag untouched.
            if (Build.VERSION.SDK_INT == 15) {
                _webView.setDownReturned(true);
            }
        }

        if ("touchmove".equals(event)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. " +
                    "consumed? %s", consumed);
            // Either condition claims the gesture for the web view: the script handled the move,
            // or the page can scroll in the direction of the drag.
            if (consumed || canScroll(scrollX, scrollY, deltaX, deltaY)) {
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW " +
                        "based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);

            }
            // The hand-off runs in a task posted to the main looper, so the detector and the web
            // view are touched on the UI thread.
            if ((!consumed) && (_webView.getGestureTarget() == GestureTarget.UNKNOWN)) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // The saved down event is taken before the detector check so that both
                        // branches own it and recycle it.
                        MotionEvent testEvent = _webView.retrieveLatestDownEventForConsumption();
                        if (_centralGestureDetector.isDpsHandlingPointer()) {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                            _webView.setGestureTarget(GestureTarget.CENTRAL);

                            if (testEvent != null) {

                                // Setting the location to the raw values gives the detector screen
                                // coordinates instead of coordinates relative to the web view.
                                testEvent.setLocation(testEvent.getRawX(), testEvent.getRawY());
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d]" +
                                        " w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                        testEvent.hashCode(), testEvent.getAction(), testEvent.getX(),
                                        testEvent.getY(), testEvent.getRawX(), testEvent.getRawY());
                                _centralGestureDetector.onTouchEvent(testEvent);
                                testEvent.recycle();
                            }
                            // Synthetic move at the web view's latest touch point, with down and
                            // event times of 0 and no meta state.
                            MotionEvent event = MotionEvent.obtain(0, 0,
                                    MotionEvent.ACTION_MOVE, _webView.getLatestX(),
                                    _webView.getLatestY(), 0);

                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d]" +
                                            " w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    event.hashCode(), event.getAction(), event.getX(),
                                    event.getY(), event.getRawX(), event.getRawY());
                            _centralGestureDetector.onTouchEvent(event);
                            // A cancel copy is sent to the web view so that it ends its own
                            // handling of a gesture the detector now owns.
                            MotionEvent cancelEvent = MotionEvent.obtain(event);
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                            _webView.consumeTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                            // Both obtained events are recycled here, since neither is kept by
                            // this method after dispatch.
                            event.recycle();
                        } else {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to " +
                                    "central, but am too late.");
                            if (testEvent != null) {
                                testEvent.recycle();
                            }
                        }

                    }
                });
            }
        } else if ("touchend".equals(event) || "touchcancel".equals(event) || "touchleave".equals(event)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. " +
                    "consumed? %s", consumed);

            // The gesture target is checked on the main thread; replaying down/up events
            // to the central detector is posted once more from there.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if ((consumed) ||
                            (_webView.getGestureTarget() == GestureTarget.WEBVIEW)) {

                        // When the script or the web view owned the gesture, the saved up event is
                        // sent as a cancel. The detector then stops tracking the pointer without
                        // treating it as a release.
                        MotionEvent testEvent = _webView.retrieveLatestUpEventForConsumption();

                        if (testEvent != null) {

                            testEvent.setAction(MotionEvent.ACTION_CANCEL);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d]" +
                                            " w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    testEvent.hashCode(), testEvent.getAction(), testEvent.getX(),
                                    testEvent.getY(), testEvent.getRawX(), testEvent.getRawY());
                            _centralGestureDetector.onTouchEvent(testEvent);
                            testEvent.recycle();
                        }
                    } else {

                        // This second post queues the replay behind any main-thread messages
                        // already pending at that moment.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Down is replayed before up so the detector sees a full press;
                                // each is skipped on its own if the web view has none saved.
                                MotionEvent testEvent = _webView.retrieveLatestDownEventForConsumption();

                                if (testEvent != null) {

                                    _centralGestureDetector.onTouchEvent(testEvent);
                                    testEvent.recycle();
                                }

                                testEvent = _webView.retrieveLatestUpEventForConsumption();

                                if (testEvent != null) {

                                    _centralGestureDetector.onTouchEvent(testEvent);
                                    testEvent.recycle();
                                }
                            }

                        });
                    }
                }
            });
        }
    }

    /**
     * Example: deltaX 4, deltaY 2 gives 2/4 = 0 by integer division, so ratio 0 selects the
     * horizontal test. deltaX 0 keeps ratio at Integer.MAX_VALUE, which selects the vertical test.
     * In effect the vertical test applies whenever |deltaY| >= |deltaX|. Each test also needs the
     * matching web view offset flag, a positive scroll position and a positive delta, so deltaY -3
     * with deltaX 2 returns false.
     */
    public boolean canScroll(int scrollX, int scrollY, int deltaX, int deltaY) {
        int ratio = Integer.MAX_VALUE;

        if (deltaX != 0) {
            ratio = Math.abs(deltaY / deltaX);
        }

        return (((ratio < 1) && (_webView.isOffsetX()) && (scrollX > 0) && (deltaX > 0)) ||
                ((ratio >= 1) && (_webView.isOffsetY()) && (scrollY > 0) && (deltaY > 0)));
    }
}
