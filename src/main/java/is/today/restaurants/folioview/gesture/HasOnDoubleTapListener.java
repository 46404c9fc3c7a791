package is.today.restaurants.folioview.gesture;

import android.view.GestureDetector;

/**
 * A view that takes part in the folio view's double-tap handling through its own listener.
 */
public interface HasOnDoubleTapListener {
    /**
     * @return the listener that receives this view's taps and double taps
     */
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
