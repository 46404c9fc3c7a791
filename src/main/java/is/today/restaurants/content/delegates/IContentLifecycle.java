package is.today.restaurants.content.delegates;

import is.today.restaurants.content.IContent;
import is.today.restaurants.folioview.controller.WindowLocation;
import is.today.restaurants.signal.Signal;

/**
 * Give this to an object that needs to display content
 */
public interface IContentLifecycle {
    /**
     * Any change, including back to NONE, notifies ready-to-display handlers.
     */
    enum ReadyState {
        NONE, PARTIAL, FULL
    }

    /**
     * Declaration order matters: delegates compare ordinals, treat anything after OUTSIDE as
     * inside a window, and treat IN_VIEW as highest.
     */
    enum LifecycleState {
        EXIT_FAR,
        OUTSIDE,
        FAR,
        NEAR,
        IN_VIEW,
    }

    /** The content is no longer within any window. */
    void onOutside();

    /** The content is in a window far from the active one. */
    void onFar(int numWindowsNear, WindowLocation downOrUpOrIn);

    /** The content is in a window near the active one. */
    void onNear(int numWindowsNear, WindowLocation downOrUpOrIn);

    /** The content is in the active window. */
    void onInView();

    /**
     * Content should do its cleanup on this event, because it is the
     * last step before the content object is discarded.
     */
    void onExitFar();

    /** To notify the content of focus events that happen outside of Lifecycle events */
    void onFocus();
    void onUnfocus();

    /** How far away the content is from the user. */
    LifecycleState getLifecycleState();

    /** states that determine whether the ui is ready to be displayed */
    boolean isFocused();
    void setReadyState(ReadyState readyState);
    ReadyState getReadyState();

    /**
     * When more than one blocker is added, calling removeVisibilityBlocker
     * for that blocker will do nothing until all are removed.
     *
     * @return whether the first blocker has been added.
     */
    boolean addVisibilityBlocker(Object blocker);
    /**
     * Returns true only when the last blocker is removed and the content becomes visible again.
     */
    boolean removeVisibilityBlocker(Object blocker);

    /** add and remove handlers to see if content is ready */
    void addReadyToDisplayHandler(Signal.Handler<IContent> handler);
    /**
     * Adding the same handler twice registers it once.
     */
    void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);

    /** Listen to this signal to respond to visibility changes caused by visibility blockers. */
    Signal<Integer> getChangingVisibilitySignal();
}
