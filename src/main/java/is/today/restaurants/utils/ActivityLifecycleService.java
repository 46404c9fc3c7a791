/*
 * Turns the application's activity lifecycle callbacks into one signal per event that other
 * components can subscribe to. The constructor registers an inner listener on the application and
 * creates every signal from the injected factory. Each callback then dispatches on the matching
 * signal: the bare activity, or for create and save-state an ActivityBundle pairing it with its
 * Bundle. The class is a singleton, so all subscribers share these same signals. Resumed and
 * post-resumed are both fired from the single resume callback, in that order.
 */
package is.today.restaurants.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import is.today.restaurants.MainApplication;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A service that allows consumers to register for activity lifecycle events.
 */
@Singleton
public class ActivityLifecycleService
{
    /**
     * One signal per lifecycle callback, each final and assigned once in the constructor.
     */
    private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
    private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
    private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;

    @Inject
    public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory)
    {
        // Registering on the application means every activity in the process reports to this one
        // listener, without any activity forwarding its own events.
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

        _activityCreatedSignal = signalFactory.createSignal();
        _activityStartedSignal = signalFactory.createSignal();
        _activityResumedSignal = signalFactory.createSignal();
        _activityPostResumedSignal = signalFactory.createSignal();
        _activityPausedSignal = signalFactory.createSignal();
        _activityStoppedSignal = signalFactory.createSignal();
        _activitySaveInstanceStateSignal = signalFactory.createSignal();
        _activityDestroyedSignal = signalFactory.createSignal();
    }

    /**
     * The getters return the signals typed as Signal rather than SignalImpl, so subscribers see
     * only the narrower interface.
     */
    public Signal<Activity> getActivityResumedSignal() {
        return _activityResumedSignal;
    }

    public Signal<Activity> getActivityPostResumedSignal() {
        return _activityPostResumedSignal;
    }

    public Signal<Activity> getActivityPausedSignal() {
        return _activityPausedSignal;
    }

    public Signal<Activity> getActivityDestroyedSignal() {
        return _activityDestroyedSignal;
    }

    /**
     * Inner, non-static class so each callback can reach the enclosing service's signal fields.
     */
    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // savedInstanceState is null when the activity starts fresh rather than being
            // restored, so subscribers must check ActivityBundle.bundle for null.
            _activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            _activityStartedSignal.dispatch(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            _activityResumedSignal.dispatch(activity);
            // Dispatched right after the resumed signal in the same callback, so post-resumed
            // subscribers are reached only once the resumed dispatch call has returned.
            _activityPostResumedSignal.dispatch(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            _activityPausedSignal.dispatch(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            _activityStoppedSignal.dispatch(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // outState is the bundle the activity is about to save, so subscribers can write into
            // it through ActivityBundle.bundle before the system keeps it.
            _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            _activityDestroyedSignal.dispatch(activity);
        }
    }

    /**
     * Immutable pair of an activity and the Bundle from its create or save-state callback, because
     * a signal carries a single value.
     */
    public static class ActivityBundle
    {
        public final Activity activity;
        public final Bundle bundle;

        public ActivityBundle(Activity activity, Bundle bundle) {
            this.activity = activity;
            this.bundle = bundle;
        }
    }
}
