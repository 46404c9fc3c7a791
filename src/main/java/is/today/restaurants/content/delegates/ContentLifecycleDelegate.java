/*
 * Tracks how close a piece of content is to the active window and turns each window event into
 * state. onOutside, onFar, onNear, onInView and onExitFar set the lifecycle state and location,
 * and the middle three rebuild the load priority from content type, state and a subpriority.
 * Separately it holds focus, a set of visibility blockers that hides the content's view while the
 * set is non-empty, and a ready state whose changes are dispatched to ready-to-display handlers.
 * onExitFar clears the priority and every handler, so no handler hears a ready change after it.
 */
package is.today.restaurants.content.delegates;

import android.view.View;

import is.today.restaurants.content.IContent;
import is.today.restaurants.content.LoadPriority;
import is.today.restaurants.folioview.controller.WindowLocation;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

public class ContentLifecycleDelegate implements IContentLifecycle {
    protected final IContent _content;
    protected final LoadPriority.ContentType _contentType;

    // content state
    protected LifecycleState _state = LifecycleState.OUTSIDE;
    protected WindowLocation _location = null;
    protected LoadPriority _loadPriority;
    protected boolean _isFocused = false;

    // the content stays invisible while any visibility blocker is present
    protected final Set<Object> _visibilityBlockers = new HashSet<Object>();

    // readiness signals
    protected ReadyState _readyState = ReadyState.NONE;
    /**
     * Guards _readyState with its own monitor, apart from the instance monitor used by the
     * synchronized getters.
     */
    private final Object _readyStateLock = new Object();
    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * Mirrors the handlers registered on _readyToDisplaySignal so each handler is added to or
     * removed from the signal at most once; onExitFar clears both together.
     */
    private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
    private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        _content = content;
        _contentType = contentType;

        _readyToDisplaySignal = signalFactory.createSignal();
        _readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();
        _changingVisibilitySignal = signalFactory.createSignal();
    }

    @Override public void onOutside() {
        _state = LifecycleState.OUTSIDE;
        _location = null;
    }

    /**
     * The caller's window count becomes the subpriority; e.g. onFar(2, loc) yields a priority of
     * (type, FAR, 2).
     */
    @Override public void onFar(int numWindowsNear, WindowLocation loc) {
        _state = LifecycleState.FAR;
        _location = loc;
        updateLoadPriority(numWindowsNear);
    }

    @Override public void onNear(int numWindowsNear, WindowLocation loc) {
        _state = LifecycleState.NEAR;
        _location = loc;
        updateLoadPriority(numWindowsNear);
    }

    @Override public void onInView() {
        _state = LifecycleState.IN_VIEW;
        _location = WindowLocation.IN_VIEW;
        // content in view always gets the highest subpriority
        updateLoadPriority(0);
    }

    /**
     * With the priority cleared, the next onFar, onNear or onInView builds a fresh one.
     */
    @Override public void onExitFar() {
        _state = LifecycleState.EXIT_FAR;
        _location = null;
        _loadPriority = null;

        // purge all ready-to-display handlers
        _readyToDisplaySignal.removeAll();
        _readyToDisplayHandlers.clear();
    }

    /**
     * Sets the focus regardless of whether it is a current child of a particular window. Use
     * window events if you care.
     */
    @Override public void onFocus() {
        _isFocused = true;
    }

    @Override public void onUnfocus() {
        _isFocused = false;
    }

    @Override synchronized public LifecycleState getLifecycleState() {
        return _state;
    }

    /**
     * Indicates the Content's location, or null when it is outside of any window.
     */
    synchronized public WindowLocation getWindowLocation() {
        return _location;
    }

    @Override synchronized public boolean isFocused() {
        return _isFocused;
    }

    /**
     * Handlers receive the content itself; e.g. NONE to PARTIAL dispatches, and a second PARTIAL
     * does not. Dispatch happens while the lock is held, so another setReadyState call waits until
     * the handlers have run.
     */
    @Override public void setReadyState(ReadyState readyState) {
        // dispatch only when the state actually changes
        synchronized(_readyStateLock) {
            if (_readyState != readyState) {
                _readyState = readyState;
                _readyToDisplaySignal.dispatch(_content);
            }
        }
    }

    synchronized public LoadPriority getLoadPriority() {
        return _loadPriority;
    }

    /**
     * Set.add returns false for a handler already present, so repeating the call does not register
     * it on the signal twice.
     */
    @Override public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.add(handler)) {
            _readyToDisplaySignal.add(handler);
        }
    }

    /**
     * A handler unknown to the set is ignored rather than removed from the signal.
     */
    @Override public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.remove(handler)) {
            _readyToDisplaySignal.remove(handler);
        }
    }

    @Override public ReadyState getReadyState() {
        synchronized(_readyStateLock) {
            return _readyState;
        }
    }

    @Override
    public boolean addVisibilityBlocker(Object blocker) {
        boolean addedBlocker = true;

        // Returns true only when this call adds the first blocker, which hides the view; e.g.
        // add(A) returns true, then add(B) and a repeated add(A) both return false and leave
        // visibility alone.
        if (_visibilityBlockers.add(blocker) &&
                _visibilityBlockers.size() == 1) {
            setContentVisibility(blocker, View.INVISIBLE);
        } else {
            addedBlocker = false;
        }

        return addedBlocker;
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        boolean visibilityRestored = false;

        // Visibility comes back only when the last blocker goes; with A and B present, remove(A)
        // returns false and the view stays invisible until remove(B) returns true.
        if (_visibilityBlockers.remove(blocker) &&
                _visibilityBlockers.isEmpty()) {

            setContentVisibility(blocker, View.VISIBLE);
            visibilityRestored = true;
        }

        return visibilityRestored;
    }

    /**
     * If you want to add other view responses to visibility changes, listen on the signal.
     */
    protected void setContentVisibility(Object blocker, int visibility) {
        // The view's visibility is set before the signal fires, so listeners see the new value
        // already applied.
        _content.getView().setVisibility(visibility);
        _changingVisibilitySignal.dispatch(visibility);
    }

    @Override public Signal<Integer> getChangingVisibilitySignal() {
        return _changingVisibilitySignal;
    }

    /**
     * Reuses the current object while type, state and subpriority all match; e.g. two onNear(1,
     * ...) calls share one LoadPriority, and a later onNear(2, ...) replaces it.
     */
    protected void updateLoadPriority(int subPriority) {
        // force a new priority object to be created in two cases:
        // 1. no priority has been created
        // 2. any of the priority settings have changed
        if ( _loadPriority == null ||
           ( _loadPriority.getContentType() != _contentType ||
             _loadPriority.getLifecycleState() != _state ||
             _loadPriority.getSubPriority() != subPriority )
            ) {
            _loadPriority = new LoadPriority(_contentType, _state, subPriority);
        }
    }
}
