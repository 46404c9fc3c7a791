package is.today.restaurants.content.overlays;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import is.today.restaurants.MainApplication;
import is.today.restaurants.analytics.overlays.ITrackableOverlay;
import is.today.restaurants.analytics.overlays.OverlayStartTracker;
import is.today.restaurants.analytics.overlays.OverlayTracker;
import is.today.restaurants.content.ContentReadyHandler;
import is.today.restaurants.content.IContent;
import is.today.restaurants.content.IScalableContent;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.content.overlays.binding.IBindableOverlayView;
import is.today.restaurants.content.overlays.binding.IOverlayActionTarget;
import is.today.restaurants.content.overlays.binding.OverlayBindingActionService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.ChangeStateOverlayAction;
import is.today.restaurants.foliomodel.IOverlayBinding;
import is.today.restaurants.foliomodel.MatchOverlayBinding;
import is.today.restaurants.foliomodel.MultiStateOverlay;
import is.today.restaurants.foliomodel.NextStateOverlayAction;
import is.today.restaurants.foliomodel.OnEventOverlayBinding;
import is.today.restaurants.foliomodel.OverlayAction;
import is.today.restaurants.foliomodel.PauseOverlayAction;
import is.today.restaurants.foliomodel.PlaySlideshowOverlayAction;
import is.today.restaurants.foliomodel.ResetOverlayAction;
import is.today.restaurants.foliomodel.SetPropertyOverlayAction;
import is.today.restaurants.foliomodel.StartOverlayAction;
import is.today.restaurants.foliomodel.StopOverlayAction;
import is.today.restaurants.foliomodel.parser.OverlayType;
import is.today.restaurants.folioview.FolioActivity;
import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.folioview.controller.WindowLocation;
import is.today.restaurants.folioview.gesture.HasOnDoubleTapListener;
import is.today.restaurants.folioview.gesture.HasOnGestureListener;
import is.today.restaurants.folioview.gesture.OnGestureListener;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.ActivityLifecycleService;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A slideshow or a container with states: one {@link StateView} per state, of which only the current one shows (the
 * others carry this view as a visibility blocker). The state changes by action (change, next, play slideshow, start,
 * stop, pause, reset, set property), by a swipe, or by a match binding; a change fades between the two states with a
 * {@link SlideshowAnimator} when a transition duration is set, is published as the {@value #STATE_PROPERTY} property
 * and is kept in the overlay data store, so a view built again for the overlay shows the same state. A tap or double
 * tap and entering view are raised as events for the overlay's bindings.
 */
public class MultiStateOverlayView extends ViewGroup implements IBindableOverlayView, IOverlayActionTarget, ITrackableOverlay, IScalableContent, HasOnGestureListener, HasOnDoubleTapListener {

    // region Constants

    /**
     * The property each state change publishes (its value is the state's id), and the one a SetProperty action or a
     * match binding sets.
     */
    static final String STATE_PROPERTY = "state";

    // endregion

    // region Nested Types

    /**
     * Creates the task that plays a slideshow, so the way a slideshow plays can be replaced.
     */
    public static class PlaySlideshowTaskFactory {
        public PlaySlideshowTaskFactory() {
        }

        PlaySlideshowTask createTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ExecutionDelegate delegate, ThreadUtils threadUtils) {
            return new PlaySlideshowTask(view, action, delegate, threadUtils);
        }
    }

    /**
     * Plays a slideshow on the UI thread: after each delay it shows the next state (the previous one when reversed),
     * wrapping at the end. It makes loopCount passes (a negative count plays until stopped; zero counts as one), then
     * stops on the last state when stopAtEnd is set, else comes back to the first. The action's delegate is told
     * done when the play ends by itself and cancel when it is stopped.
     */
    static class PlaySlideshowTask implements Runnable {
        private final MultiStateOverlayView _view;
        private final ExecutionDelegate _delegate;
        private final ThreadUtils _threadUtils;
        private final int _delayInMs;
        private final int _transitionDurationInMs;
        private final int _loopCount;
        private final boolean _isForward;
        private final boolean _stopAtEnd;
        private int _passes = 0;
        private boolean _isLastPass = false;
        private boolean _isRunning = false;
        private boolean _isPaused = false;

        PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ExecutionDelegate delegate, ThreadUtils threadUtils) {
            _view = view;
            _delegate = delegate;
            _threadUtils = threadUtils;
            _delayInMs = action.delayInMs;
            _transitionDurationInMs = action.stateTransitionDurationInMs;
            _loopCount = action.loopCount;
            _isForward = !action.reverseDirection;
            _stopAtEnd = action.stopAtEnd;
        }

        void start() {
            _isRunning = true;
            scheduleNextState();
        }

        void pause() {
            if (_isRunning && !_isPaused) {
                _isPaused = true;
                _threadUtils.removeUiThreadRunnable(this);
            }
        }

        void resume() {
            if (_isRunning && _isPaused) {
                _isPaused = false;
                scheduleNextState();
            }
        }

        boolean isPaused() {
            return _isPaused;
        }

        void stop() {
            if (_isRunning) {
                _isRunning = false;
                _threadUtils.removeUiThreadRunnable(this);
                _delegate.cancel();
            }
        }

        @Override
        public void run() {
            if (!_isRunning || _isPaused) {
                return;
            }
            final int count = _view.getStateCount();
            if (count == 0) {
                finish();
                return;
            }
            final int first = _isForward ? 0 : count - 1;
            final int last = _isForward ? count - 1 : 0;
            final int current = _view.getCurrentStateIndex();
            final boolean wraps = current == last;
            final int next = (current < 0 || wraps) ? first : current + (_isForward ? 1 : -1);

            _view.showStateAt(next, _transitionDurationInMs);

            if (wraps && _isLastPass) {
                // Back on the first state after the last pass.
                finish();
                return;
            }
            if (next == last && _loopCount >= 0 && ++_passes >= Math.max(1, _loopCount)) {
                if (_stopAtEnd) {
                    finish();
                    return;
                }
                _isLastPass = true;
            }
            scheduleNextState();
        }

        private void scheduleNextState() {
            _threadUtils.postOnUiThread(this, _delayInMs, true);
        }

        private void finish() {
            _isRunning = false;
            _view.onSlideshowFinished(this);
            _delegate.done();
        }
    }

    // endregion

    // region Instance Variables

    @Inject
    FolioViewUtils _folioViewUtils;

    private final Article _article;
    private final MultiStateOverlay _overlay;
    private final IOverlayDataStore _dataStore;
    private final Orientation _orientation;
    private final PlaySlideshowTaskFactory _playSlideshowTaskFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private final ActivityLifecycleService _activityLifecycleService;
    private final OverlayStartTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final ContentReadyHandler _readyHandler;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<Event> _eventSignal;

    /**
     * The states in the overlay's order.
     */
    private final List<StateView> _states = new ArrayList<StateView>();

    /**
     * Handed to every SlideshowAnimator, so starting and ending fades never interleave.
     */
    private final Object _animationLock = new Object();

    /**
     * The state showing (or fading in), null while none shows. Changed on the UI thread only, like the fields below.
     */
    private StateView _currentState = null;
    private SlideshowAnimator _animator = null;
    private PlaySlideshowTask _slideshowTask = null;

    /**
     * The service the states' children are registered with, while this view is registered itself.
     */
    private OverlayBindingActionService _childBindingService = null;

    private float _anchorScalingFactor = 1.0f;
    private float _scalingFactor = 1.0f;
    private Rect _childViewport = null;

    /**
     * Distance dragged along the swipe axis during the current gesture, and whether the gesture changed the state.
     */
    private int _swipeDistance = 0;
    private boolean _swipeHandled = false;

    /**
     * Kept in fields because signals hold their handlers weakly.
     */
    private final Signal.Handler<StateView> _animationsCompleteHandler = new Signal.Handler<StateView>() {
        @Override
        public void onDispatch(StateView fadeInView) {
            if (fadeInView == _currentState) {
                _animator = null;
            }
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            // A slideshow stops when the reader leaves; its timer would otherwise run in the background.
            if (activity instanceof FolioActivity) {
                stopSlideshow();
            }
        }
    };

    // endregion

    // region Constructor

    public MultiStateOverlayView(Article article,
                                 MultiStateOverlay overlay,
                                 IOverlayDataStore dataStore,
                                 Context context,
                                 Orientation orientation,
                                 OverlayFactory overlayFactory,
                                 ActivityLifecycleService activityLifecycleService,
                                 PlaySlideshowTaskFactory playSlideshowTaskFactory,
                                 SignalFactory signalFactory,
                                 ThreadUtils threadUtils,
                                 OverlayBindingActionService bindingService) {
        super(context);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        _dataStore = dataStore;
        _orientation = orientation;
        _playSlideshowTaskFactory = playSlideshowTaskFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _activityLifecycleService = activityLifecycleService;

        _tracker = new OverlayStartTracker(overlay, article, OverlayType.SLIDESHOW);
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // Every event reaches every state, so the state fading in has its children loaded; the children built by an
        // event are registered for binding right after it.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, signalFactory) {
            @Override
            public void onInView() {
                final boolean entering = getLifecycleState() != LifecycleState.IN_VIEW;
                super.onInView();
                // onExitFar removed the pause handler; a view that comes back needs it again.
                if (_activityLifecycleService != null) {
                    _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
                }
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onInView();
                }
                registerStateChildren();
                if (entering) {
                    _tracker.trackView();
                    dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
                }
            }

            @Override
            public void onNear(int numWindowsNear, WindowLocation location) {
                final boolean leaving = getLifecycleState() == LifecycleState.IN_VIEW;
                super.onNear(numWindowsNear, location);
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onNear(numWindowsNear, location);
                }
                registerStateChildren();
                if (leaving) {
                    stopPlaying();
                }
            }

            @Override
            public void onFar(int numWindowsNear, WindowLocation location) {
                final boolean leaving = getLifecycleState() == LifecycleState.IN_VIEW;
                super.onFar(numWindowsNear, location);
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onFar(numWindowsNear, location);
                }
                registerStateChildren();
                if (leaving) {
                    stopPlaying();
                }
            }

            @Override
            public void onOutside() {
                final boolean leaving = getLifecycleState() == LifecycleState.IN_VIEW;
                super.onOutside();
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onOutside();
                }
                if (leaving) {
                    stopPlaying();
                }
            }

            @Override
            public void onExitFar() {
                stopPlaying();
                cancelAnimation();
                super.onExitFar();
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onExitFar();
                }
                if (_activityLifecycleService != null) {
                    _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (StateView state : _states) {
                    state.getLifecycleDelegate().onUnfocus();
                }
                stopSlideshow();
            }
        };

        // Every state starts hidden behind this view's blocker; the initial state is then shown.
        for (MultiStateOverlay.State state : overlay.states.values()) {
            StateView stateView = overlayFactory.createStateView(context, article, state, dataStore, orientation, _tracker);
            stateView.getLifecycleDelegate().addVisibilityBlocker(this);
            _states.add(stateView);
            addView(stateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        // The state kept for the overlay wins over the default one; a hidden-until-triggered overlay shows no state
        // until an action picks one.
        final Object storedState = dataStore.retrieveDataForOverlay(overlay);
        StateView initialState = (storedState instanceof String) ? findState((String) storedState) : null;
        if (initialState == null && storedState == null) {
            initialState = getDefaultState();
        }
        if (initialState != null) {
            _currentState = initialState;
            initialState.getLifecycleDelegate().removeVisibilityBlocker(this);
        }

        // This view is ready when every state is.
        _readyHandler = new ContentReadyHandler(this,
                new ArrayList<IContent>(_states),
                new ContentReadyHandler.ContentReadyListener() {
                    @Override
                    public void onShowContent(Object source) {
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                    }

                    @Override
                    public void onHideContent(Object source) {
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                    }
                },
                IContentLifecycle.ReadyState.FULL,
                threadUtils);

        if (_activityLifecycleService != null) {
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        }

        _gestureListener = createGestureListener();
    }

    // endregion

    // region Actions

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type event) {
        // Actions arrive on the scheduler's threads, and the states are views.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                performAction(action, delegate, event);
            }
        });
    }

    /**
     * Every action but a slideshow play is done at once; a play is done when it ends.
     */
    private void performAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type event) {
        DpsLog.d(DpsLogCategory.MSO, "MultiStateOverlayView.executeAction %s on %s (%s)", action.getClass().getSimpleName(), _overlay.id, event);
        // Entering view starts the overlay automatically; any other event is the reader's doing.
        final boolean isAutomatic = event == OnEventOverlayBinding.Type.ENTERVIEW;

        if (action instanceof ChangeStateOverlayAction) {
            _tracker.trackStart(isAutomatic);
            changeState(((ChangeStateOverlayAction) action).state, _overlay.stateTransitionDuration);
            delegate.done();
        } else if (action instanceof NextStateOverlayAction) {
            final NextStateOverlayAction next = (NextStateOverlayAction) action;
            _tracker.trackStart(isAutomatic);
            showNextState(next.isForwardDirection, next.stopAtEnd, _overlay.stateTransitionDuration);
            delegate.done();
        } else if (action instanceof PlaySlideshowOverlayAction) {
            final PlaySlideshowOverlayAction play = (PlaySlideshowOverlayAction) action;
            if (play.toggle && _slideshowTask != null) {
                stopSlideshow();
                delegate.done();
            } else {
                _tracker.trackStart(isAutomatic);
                startSlideshow(play, delegate);
            }
        } else if (action instanceof StartOverlayAction) {
            _tracker.trackStart(isAutomatic);
            if (_slideshowTask != null) {
                // Already playing, or paused: goes on.
                _slideshowTask.resume();
                delegate.done();
            } else {
                final PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
                play.stopAtEnd = ((StartOverlayAction) action).stopAtEnd;
                play.loopCount = action.loopCount;
                play.stateTransitionDurationInMs = _overlay.stateTransitionDuration;
                startSlideshow(play, delegate);
            }
        } else if (action instanceof StopOverlayAction) {
            stopSlideshow();
            delegate.done();
        } else if (action instanceof PauseOverlayAction) {
            if (_slideshowTask != null) {
                _slideshowTask.pause();
            }
            delegate.done();
        } else if (action instanceof ResetOverlayAction) {
            reset();
            delegate.done();
        } else if (action instanceof SetPropertyOverlayAction) {
            final SetPropertyOverlayAction setProperty = (SetPropertyOverlayAction) action;
            if (STATE_PROPERTY.equals(setProperty.propertyName)) {
                changeState(setProperty.propertyValue, _overlay.stateTransitionDuration);
            } else {
                DpsLog.w(DpsLogCategory.MSO, "MultiStateOverlayView %s cannot set property %s", _overlay.id, setProperty.propertyName);
            }
            delegate.done();
        } else {
            DpsLog.w(DpsLogCategory.MSO, "MultiStateOverlayView %s ignores action %s", _overlay.id, action.getClass().getSimpleName());
            delegate.done();
        }
    }

    private void startSlideshow(PlaySlideshowOverlayAction play, ExecutionDelegate delegate) {
        stopSlideshow();
        _slideshowTask = _playSlideshowTaskFactory.createTask(this, play, delegate, _threadUtils);
        _slideshowTask.start();
    }

    private void stopSlideshow() {
        if (_slideshowTask != null) {
            final PlaySlideshowTask task = _slideshowTask;
            _slideshowTask = null;
            task.stop();
        }
    }

    /**
     * Leaving view stops the slideshow and ends what the tracker started.
     */
    private void stopPlaying() {
        stopSlideshow();
        _tracker.trackStop();
    }

    void onSlideshowFinished(PlaySlideshowTask task) {
        if (_slideshowTask == task) {
            _slideshowTask = null;
        }
    }

    /**
     * Stops the slideshow and shows the initial state (none for a hidden-until-triggered overlay).
     */
    private void reset() {
        stopSlideshow();
        cancelAnimation();

        final StateView initialState = getDefaultState();
        for (StateView state : _states) {
            state.resetToInitialState();
            if (state == initialState) {
                state.getLifecycleDelegate().removeVisibilityBlocker(this);
            } else {
                state.getLifecycleDelegate().addVisibilityBlocker(this);
            }
        }
        _currentState = initialState;
        publishState();
    }

    // endregion

    // region States

    int getStateCount() {
        return _states.size();
    }

    /**
     * @return the index of the current state, or -1 while none shows
     */
    int getCurrentStateIndex() {
        return _states.indexOf(_currentState);
    }

    void showStateAt(int index, int transitionDuration) {
        showState(_states.get(index), transitionDuration);
    }

    private void changeState(String stateName, int transitionDuration) {
        final StateView state = findState(stateName);
        if (state == null) {
            DpsLog.w(DpsLogCategory.MSO, "MultiStateOverlayView %s has no state %s", _overlay.id, stateName);
        } else {
            showState(state, transitionDuration);
        }
    }

    /**
     * Moves one state on; past either end it wraps when the overlay is circular and stopAtEnd is not set, otherwise
     * stays. With no state showing it goes to the first (the last going backward).
     */
    private void showNextState(boolean isForward, boolean stopAtEnd, int transitionDuration) {
        final int count = _states.size();
        if (count == 0) {
            return;
        }
        final int current = getCurrentStateIndex();
        int next;
        if (current < 0) {
            next = isForward ? 0 : count - 1;
        } else {
            next = current + (isForward ? 1 : -1);
            if (next < 0 || next >= count) {
                if (stopAtEnd || !_overlay.circularViewEnabled) {
                    return;
                }
                next = (next + count) % count;
            }
        }
        showState(_states.get(next), transitionDuration);
    }

    private void showState(StateView state, int transitionDuration) {
        if (state == _currentState) {
            return;
        }
        final StateView previousState = _currentState;
        _currentState = state;
        DpsLog.d(DpsLogCategory.MSO, "MultiStateOverlayView %s: state %s -> %s", _overlay.id, previousState != null ? previousState.getName() : null, state.getName());

        // A fade still running ends at once (its fade-out view is blocked) before the next one starts.
        cancelAnimation();
        if (transitionDuration > 0) {
            _animator = new SlideshowAnimator(this, state, previousState, transitionDuration, _signalFactory, _animationLock);
            _animator.setAnimationsCompleteHandler(_animationsCompleteHandler);
            _animator.start();
        } else {
            // A state faded out earlier is still transparent.
            state.resetToInitialState();
            state.getLifecycleDelegate().removeVisibilityBlocker(this);
            if (previousState != null) {
                previousState.getLifecycleDelegate().addVisibilityBlocker(this);
            }
        }
        publishState();
    }

    private void cancelAnimation() {
        if (_animator != null) {
            _animator.cancel();
            _animator = null;
        }
    }

    /**
     * Keeps the current state for the overlay and tells the bindings about it.
     */
    private void publishState() {
        final String name = (_currentState != null) ? _currentState.getName() : null;
        _dataStore.storeDataForOverlay(_overlay, name);
        dispatchPropertyChange(name);
    }

    private StateView getDefaultState() {
        return (_overlay.hiddenUntilTriggered || _overlay.defaultState == null) ? null : findState(_overlay.defaultState.id);
    }

    private StateView findState(String name) {
        for (StateView state : _states) {
            if (state.getName().equals(name)) {
                return state;
            }
        }
        return null;
    }

    // endregion

    // region Gestures

    private OnGestureListener.SimpleOnGestureListener createGestureListener() {
        return new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                _swipeDistance = 0;
                _swipeHandled = false;
                return _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                return dispatchBoundEvent(OnEventOverlayBinding.Type.CLICK);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return dispatchBoundEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
            }

            /**
             * A swipeable overlay takes the whole drag along its axis, so the article does not move with it.
             */
            @Override
            public ScrollDescriptor canScroll(Vector2D request) {
                if (!isSwipeable()) {
                    return null;
                }
                final ScrollDescriptor descriptor = new ScrollDescriptor();
                descriptor.consumed = isHorizontalSwipe() ? new Vector2D(request.x, 0) : new Vector2D(0, request.y);
                return descriptor;
            }

            @Override
            public Vector2D doScroll(Vector2D request, Vector2D totalDistanceSetForScroll, ScrollDescriptor result) {
                _swipeDistance += isHorizontalSwipe() ? result.consumed.x : result.consumed.y;
                return result.consumed;
            }

            /**
             * The finger moving left (or up) goes forward.
             */
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                final float velocity = isHorizontalSwipe() ? velocityX : velocityY;
                if (!isSwipeable() || _swipeHandled || velocity == 0) {
                    return false;
                }
                swipe(velocity < 0);
                return true;
            }

            /**
             * A slow drag over a quarter of the view changes the state too; the drag distance is positive when the
             * finger moves left (or up).
             */
            @Override
            public boolean onUp(MotionEvent e) {
                final int size = isHorizontalSwipe() ? getWidth() : getHeight();
                if (isSwipeable() && !_swipeHandled && _swipeDistance != 0 && Math.abs(_swipeDistance) * 4 >= size) {
                    swipe(_swipeDistance > 0);
                }
                return false;
            }
        };
    }

    private boolean isSwipeable() {
        return _overlay.swipeBehavior != MultiStateOverlay.SwipeBehavior.NONE && _states.size() > 1
                && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
    }

    private boolean isHorizontalSwipe() {
        return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
    }

    /**
     * A reversed swipe behavior turns the direction around.
     */
    private void swipe(boolean isForwardGesture) {
        _swipeHandled = true;
        final boolean isReversed = _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
        _tracker.trackStart(false);
        showNextState(isForwardGesture != isReversed, false, _overlay.stateTransitionDuration);
    }

    /**
     * Raises the event only when a binding waits for it, so an unbound tap goes on to the article.
     */
    private boolean dispatchBoundEvent(OnEventOverlayBinding.Type type) {
        if (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
            return false;
        }
        for (IOverlayBinding binding : _overlay.bindings) {
            if (binding instanceof OnEventOverlayBinding && ((OnEventOverlayBinding) binding).type == type) {
                dispatchEvent(type);
                return true;
            }
        }
        return false;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    // endregion

    // region IBindableOverlayView

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    /**
     * Registers the children of every state and, as the service now listens, publishes the current state.
     */
    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service) {
        _childBindingService = service;
        registerStateChildren();
        if (_currentState != null) {
            dispatchPropertyChange(_currentState.getName());
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {
        for (StateView state : _states) {
            state.unregisterChildrenForBinding(service);
        }
        _childBindingService = null;
    }

    /**
     * A match binding may set the {@value #STATE_PROPERTY}: to valueToSetIfMatch on a match, else to
     * valueToSetIfNoMatch.
     */
    @Override
    public void handleMatch(final MatchOverlayBinding match, final boolean isMatch) {
        if (STATE_PROPERTY.equals(match.attributeToSet)) {
            final String stateName = isMatch ? match.valueToSetIfMatch : match.valueToSetIfNoMatch;
            if (stateName != null) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeState(stateName, _overlay.stateTransitionDuration);
                    }
                });
            }
        } else {
            DpsLog.w(DpsLogCategory.MSO, "MultiStateOverlayView %s cannot set attribute %s", _overlay.id, match.attributeToSet);
        }
    }

    /**
     * Registering again is harmless, so this runs after every event that may have built children.
     */
    private void registerStateChildren() {
        if (_childBindingService != null) {
            for (StateView state : _states) {
                state.registerChildrenForBinding(_childBindingService);
            }
        }
    }

    private void dispatchPropertyChange(String value) {
        final PropertyChange change = new PropertyChange();
        change.view = this;
        change.name = STATE_PROPERTY;
        change.value = value;
        _propertyChangeSignal.dispatch(change);
    }

    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        final Event event = new Event();
        event.view = this;
        event.type = type;
        _eventSignal.dispatch(event);
    }

    // endregion

    // region IOverlayView

    @Override
    public MultiStateOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    /**
     * True when any state accepted the layer type.
     */
    @Override
    public boolean setLayerType(int layerType) {
        boolean didModifyView = false;
        for (StateView state : _states) {
            didModifyView = state.setLayerType(layerType) || didModifyView;
        }
        return didModifyView;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        int memoryEstimate = 0;
        for (StateView stateView : _states) {
            memoryEstimate += stateView.getMemoryEstimate(state);
        }
        return memoryEstimate;
    }

    // endregion

    // region IScalableContent and layout

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect childViewport, boolean animate) {
        if (scalingFactor != _scalingFactor) {
            _anchorScalingFactor = anchorScalingFactor;
            _scalingFactor = scalingFactor;
            _childViewport = childViewport;
            for (StateView state : _states) {
                state.setScalingFactor(anchorScalingFactor, scalingFactor, childViewport, animate);
            }
            requestLayout();
        }
    }

    @Override
    public void setViewportWhenScaled(Rect childViewport, boolean animate) {
        _childViewport = childViewport;
        for (StateView state : _states) {
            state.setViewportWhenScaled(childViewport, animate);
        }
        requestLayout();
    }

    /**
     * New states take on the current scale, as StateView's children do.
     */
    @Override
    public void addView(View child, int index, LayoutParams params) {
        if (child instanceof IScalableContent) {
            ((IScalableContent) child).setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);
        }
        super.addView(child, index, params);
    }

    /**
     * The overlay's bounds at the current scale; every state fills them.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Rect bounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, _orientation);
        final int width = Math.round(bounds.width() * _scalingFactor);
        final int height = Math.round(bounds.height() * _scalingFactor);
        for (StateView state : _states) {
            state.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (StateView state : _states) {
            state.layout(0, 0, state.getMeasuredWidth(), state.getMeasuredHeight());
        }
    }

    // endregion
}
