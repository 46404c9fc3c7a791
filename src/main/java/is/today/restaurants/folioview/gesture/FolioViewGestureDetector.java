package is.today.restaurants.folioview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewGestureDetector extends GestureDetector {

    private FolioViewScaleGestureDetector _scaleGestureDetector;
    private FolioViewGestureListener _gestureListener;

    private boolean _dpsHandlingPointer = false;
    private boolean _isScaling = false;

    // Shared so that a pending reset can be removed again.
    private final Handler _handler = new Handler(Looper.getMainLooper());

    private Runnable _resetIsScaling = new Runnable() {

        public void run() {
            _isScaling = false;
        }
    };

    @Inject
    public FolioViewGestureDetector(Context context, FolioViewGestureListener listener) {
        super(context, listener);

        // A null listener is rejected before any field is assigned.
        if (listener == null) {
            throw new IllegalArgumentException("Listener must not be null.");
        }

        setIsLongpressEnabled(false);

        _gestureListener = listener;
        _scaleGestureDetector = new FolioViewScaleGestureDetector(context, _gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;

        // Every event goes to the scale detector first so it keeps tracking pointers even while no
        // scale is in progress.
        _scaleGestureDetector.onTouchEvent(ev);

        // A two-finger scale in progress takes the event; otherwise the
        // regular gesture detection handles it.
        if (_scaleGestureDetector.isInProgress() && ev.getPointerCount() == 2) {
            _isScaling = true;
            handled = true;
        } else {
            handled |= super.onTouchEvent(ev);
        }

        // The flag is set when the first finger goes down and cleared when
        // the finger is lifted or the touch interaction is cancelled.

        int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            _dpsHandlingPointer = true;
            _isScaling = false;
            // Clearing a reset still pending from the previous lift keeps it from firing during a
            // new scale and ending it early.
            _handler.removeCallbacks(_resetIsScaling);
        } else {
            if (action == MotionEvent.ACTION_UP) {
                // The listener's result is ORed in, so the event counts as handled if either
                // detector or the listener takes it.
                handled |= _gestureListener.onUp(ev);
                _dpsHandlingPointer = false;

                // Keep reporting scaling for a short moment after the lift.
                _handler.postDelayed(_resetIsScaling, 100);
            } else {
                if (action == MotionEvent.ACTION_CANCEL) {
                    // A cancel does not schedule a reset, so the scaling flag keeps its value
                    // until the next first finger goes down.
                    _dpsHandlingPointer = false;
                }
            }
        }

        return handled;
    }

    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean dpsHandlingPointer) {
        _dpsHandlingPointer = dpsHandlingPointer;
    }

    /**
     * Stays true for up to 100 ms after the lift of a scaling gesture.
     */
    public boolean isScaling() {
        return _isScaling;
    }

}
