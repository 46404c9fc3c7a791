package is.today.restaurants.folioview.gesture;

/**
 * Single-method query; implementers decide what counts as acting visible.
 */
public interface VisibilityOverrider {
    /**
     * Whether something is trying to act as if it is visible, even if it is not
     */
    public boolean actingVisible();
}
