package is.today.restaurants.folioview.gesture;

/**
 * A view that takes part in the folio view's gesture handling through its own listener.
 */
public interface HasOnGestureListener {
    /**
     * @return the listener that receives this view's gestures
     */
    public OnGestureListener getOnGestureListener();
}
