package is.today.restaurants.content.overlays;

import android.app.Activity;

import is.today.restaurants.content.LoadPriority;
import is.today.restaurants.content.delegates.ContentLifecycleDelegate;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.content.overlays.binding.OverlayBindingActionService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.folioview.FolioActivity;
import is.today.restaurants.folioview.controller.WindowLocation;
import is.today.restaurants.model.Article;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

/**
 * class that implements common logic across Overlay's that have to perform non-trivial state
 * manipulation throughout their various states in the life of the Instant Viewing experience
 */
public class OverlayLifecycleDelegate extends ContentLifecycleDelegate
{
    // ----------------------------------- Instance Variables ---------------------------------//

    private int _autoStartDelay;
    private boolean _autoStart;
    private DelayedStarter _starter;
    private Executor _executor;
    private final ActivityLifecycleService _activityLifecycleService;
    /**
     * Kept in a field so that onExitFar can remove this exact handler instance.
     */
    private final Signal.Handler<Activity> _activityPausedHandler;
    private boolean _activityPausedHandlerAdded;
    private OverlayBindingActionService _bindingService;
    
    // ----------------------------------- Public Methods ---------------------------------//

    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
    {
        super(content, LoadPriority.ContentType.OVERLAY, signalFactory);
        _bindingService = bindingService;
        _autoStart = autoStart;
        _autoStartDelay = autoStartDelay;
        _executor = executor;


        // Without a lifecycle service no pause handler exists, so an activity pause never cancels
        // a pending auto-start.
        if (activityLifecycleService != null)
        {
            _activityLifecycleService = activityLifecycleService;
            _activityPausedHandler = new Signal.Handler<Activity>() {
                @Override
                public void onDispatch(Activity activity) {
                    // Only a FolioActivity pause cancels; pauses of other activities are ignored.
                    if (activity instanceof FolioActivity)
                    {
                        cancelAutoStart();
                    }
                }
            };
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityPausedHandlerAdded = true;
        }
        else
        {
            _activityLifecycleService = null;
            _activityPausedHandler = null;
        }
    }

    public OverlayLifecycleDelegate(IOverlayView content, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
    {
        this(content, null, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
    }

    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory)
    {
        // This form never auto-starts and has no executor or pause handling.
        this(content, bindingService, false, 0, null, null, signalFactory);
    }

    @Override
    public void onInView()
    {
        // autoStart runs after super.onInView because canAutoStart needs _state to be IN_VIEW.
        registerWithBindingService();
        addActivityPausedHandler();
        super.onInView();
        autoStart();
    }

    /**
     * if the view is auto-starting its content while in view and focused, this method will fire
     * allowing the view to do any necessary operations
     */
    public void onAutoStart()
    {
    }

    /**
     * if the view is auto-starting its content, calling this method ( before the auto-start has fired )
     * will cause the auto start to not fire
     */
    public void manuallyStart()
    {
        // Outside IN_VIEW this only logs and leaves any pending start in place.
        if (_state != IContentLifecycle.LifecycleState.IN_VIEW)
        {
            DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", _content.getClass().getSimpleName(), _state);
        }
        else
        {
            cancelAutoStart();
        }
    }

    @Override
    public void onNear(int index, WindowLocation windowLoc)
    {
        registerWithBindingService();
        addActivityPausedHandler();
        super.onNear(index, windowLoc);
        cancelAutoStart();
    }

    @Override
    public void onFar(int index, WindowLocation windowLoc)
    {
        registerWithBindingService();
        addActivityPausedHandler();
        super.onFar(index, windowLoc);
        cancelAutoStart();
    }

    @Override
    public void onExitFar()
    {
        super.onExitFar();
        cancelAutoStart();
        unregisterWithBindingService();

        if (_activityLifecycleService != null)
        {
            _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
            _activityPausedHandlerAdded = false;
        }
    }

    @Override
    public void onFocus()
    {
        super.onFocus();
        autoStart();
    }

    @Override
    public void onUnfocus()
    {
        super.onUnfocus();
        // Unlike cancelAutoStart, this drops the starter even after it has fired, so the next
        // focus can auto-start again.
        resetAutoStart();
    }

    @Override
    public boolean removeVisibilityBlocker(final Object blocker)
    {
        boolean result = super.removeVisibilityBlocker(blocker);
        // canAutoStart needs an empty blocker set, so removing the last blocker is a point where a
        // start may begin.
        autoStart();
        return result;
    }

    // ----------------------------------- Protected Methods ---------------------------------//

    protected boolean canAutoStart()
    {
        return _state == IContentLifecycle.LifecycleState.IN_VIEW &&
                _isFocused && _visibilityBlockers.isEmpty();
    }

    /**
     * method that kicks off the delayed start of the content
     */
    private void autoStart()
    {
        // _starter being non-null means a start is pending or already fired, which keeps it to one
        // per cycle.
        if (_autoStart && _starter == null && canAutoStart())
        {
            // With no delay and no executor, onAutoStart runs synchronously on the caller's
            // thread.
            if (_autoStartDelay <= 0)
            {
                _starter = new DelayedStarter(0);

                if (_executor != null)
                {
                    _executor.execute(_starter);
                }
                else
                {
                    _starter.run();
                }
            }
            else
            {
                // A positive delay always goes through _executor, so it needs a non-null executor.
                _starter = new DelayedStarter(_autoStartDelay);
                _executor.execute(_starter);
            }
        }
    }

    /**
     * runs onAutoStart after an optional delay, unless canceled or no longer in view and focused
     */
    private class DelayedStarter implements Runnable
    {
        private int _delay;
        private boolean _canceled;
        private boolean _hasStarted;

        public DelayedStarter(int delay)
        {
            _canceled = false;
            _hasStarted = false;
            _delay = delay;
        }

        @Override
        public synchronized void run()
        {
            if (_delay > 0)
            {
                try
                {
                    // wait releases the monitor, so cancel() can run during the delay. Its
                    // notifyAll wakes this thread early, and the check below then sees _canceled.
                    wait(_delay);
                }
                catch (InterruptedException e)
                {
                    // Do nothing; just proceed.
                }
            }

            // Focus and state are rechecked after the delay, but visibility blockers are not.
            if (_canceled == false &&
                    _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused)
            {
                // Set under the lock before onAutoStart. A concurrent cancel() blocks until run
                // returns and then reports the start as issued.
                _hasStarted = true;
                onAutoStart();
            }
        }

        /**
         * marks the start as canceled and wakes a waiting run
         * @return <code>true</code> if the auto-start has not been issued;
         * <code>false</code> if the auto-start has already happened
         */
        public synchronized boolean cancel()
        {
            _canceled = true;
            notifyAll();
            return (_hasStarted == false);
        }
    }

    /**
     * method that cancels the auto start if it is pending, and sets it null
     */
    protected void resetAutoStart()
    {
        if (_starter != null)
        {
            _starter.cancel();
            _starter = null;
        }
    }

    /**
     * method that cancels the auto start if it is pending but not started, if it has started then
     * don't null it out since it has not truly been canceled
     */
    private void cancelAutoStart()
    {
        if (_starter != null)
        {
            // A starter that has already fired is kept, so later in-view or focus events do not
            // start it again.
            if (_starter.cancel())
            {
                _starter = null;
            }
        }
    }
    // ----------------------------------- Private Methods ------------------------------------//

    private void addActivityPausedHandler()
    {
        if (_activityLifecycleService != null && !_activityPausedHandlerAdded)
        {
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityPausedHandlerAdded = true;
        }
    }

    private void registerWithBindingService()
    {
        if (_bindingService != null)
        {
            Article article = ((IOverlayView)_content).getArticle();
            Overlay overlay = ((IOverlayView)_content).getData();
            _bindingService.registerOverlay(article, overlay, _content.getView());
        }
    }

    private void unregisterWithBindingService()
    {
        if (_bindingService != null)
        {
            Article article = ((IOverlayView)_content).getArticle();
            Overlay overlay = ((IOverlayView)_content).getData();
            _bindingService.unregisterOverlay(article, overlay);
        }
    }
}
