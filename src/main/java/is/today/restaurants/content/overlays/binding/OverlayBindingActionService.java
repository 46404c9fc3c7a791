package is.today.restaurants.content.overlays.binding;

import android.view.View;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.BindableOverlay;
import is.today.restaurants.foliomodel.IOverlayBinding;
import is.today.restaurants.foliomodel.MatchOverlayBinding;
import is.today.restaurants.foliomodel.OnEventOverlayBinding;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Joins the overlay views of the current folio to their bindings. Each view registers itself (by article and overlay
 * id) while it is near; the service then listens to the bindable ones. An event a view raises (a tap, entering view)
 * runs the actions of the view's on-event bindings of that type, built by {@link OverlayActionTasks} and run off the UI
 * thread by an {@link OverlayActionTaskScheduler}. A property a view publishes (a multi-state overlay's state) is
 * handed to every view whose match binding watches it, and remembered so that views registering later are told too.
 * The actions find their targets through {@link #getOverlayById}.
 */
@Singleton
public class OverlayBindingActionService {

    // region Constants

    /**
     * Action trees that may run at once; more wait in the scheduler's queue. A tree inside a group blocks while its
     * target works (a playing slideshow, a sleep), so several must be able to run side by side.
     */
    private static final int MAX_SIMULTANEOUS_TASKS = 8;

    // endregion

    // region Instance Variables

    private final OverlayActionTaskScheduler _scheduler;

    /**
     * Registered views by {@link #keyFor} of their article and overlay id.
     */
    private final Map<String, View> _overlays = new HashMap<String, View>();

    /**
     * The last value of each property an overlay published, by {@link #keyFor} of the overlay and then by property
     * name.
     */
    private final Map<String, Map<String, String>> _propertyValues = new HashMap<String, Map<String, String>>();

    /**
     * Kept in fields because signals hold their handlers weakly; the same two handlers serve every view.
     */
    private final Signal.Handler<IBindableOverlayView.Event> _eventHandler = new Signal.Handler<IBindableOverlayView.Event>() {
        @Override
        public void onDispatch(IBindableOverlayView.Event event) {
            onEvent(event);
        }
    };

    private final Signal.Handler<IBindableOverlayView.PropertyChange> _propertyChangeHandler = new Signal.Handler<IBindableOverlayView.PropertyChange>() {
        @Override
        public void onDispatch(IBindableOverlayView.PropertyChange change) {
            onPropertyChange(change);
        }
    };

    // endregion

    // region Public Methods

    @Inject
    public OverlayBindingActionService(BackgroundExecutor executor) {
        _scheduler = new OverlayActionTaskScheduler(executor, MAX_SIMULTANEOUS_TASKS);
    }

    /**
     * Starts afresh for the folio being opened: forgets every view and property value and cancels every action. Runs
     * whenever a folio is set, also when it is the same one or null, since the views of the last reading are gone.
     */
    public void setCurrentFolio(Folio folio) {
        final List<View> views;
        synchronized (this) {
            views = new ArrayList<View>(_overlays.values());
            _overlays.clear();
            _propertyValues.clear();
        }
        for (View view : views) {
            detach(view);
        }
        _scheduler.cancelAll();
        DpsLog.d(DpsLogCategory.OVERLAYS, "Bindings - current folio %s, %d overlays released", folio != null ? folio.getId() : null, views.size());
    }

    /**
     * Registers the view of an overlay. Registering the same view again does nothing; another view for the same
     * overlay replaces the first. A bindable view is listened to, asked to register its children and told the
     * remembered values of the properties its match bindings watch.
     */
    public void registerOverlay(Article article, Overlay overlay, View view) {
        final View previous;
        synchronized (this) {
            previous = _overlays.put(keyFor(article, overlay.id), view);
        }
        if (previous == view) {
            return;
        }
        if (previous != null) {
            detach(previous);
        }

        if (view instanceof IBindableOverlayView) {
            final IBindableOverlayView bindable = (IBindableOverlayView) view;
            bindable.getEventSignal().add(_eventHandler);
            bindable.getPropertyChangeSignal().add(_propertyChangeHandler);
            bindable.registerChildrenForBinding(this);
            applyRememberedValues(bindable);
        }
    }

    /**
     * Reverses {@link #registerOverlay} and cancels the actions the overlay started, running or waiting.
     */
    public void unregisterOverlay(Article article, Overlay overlay) {
        final String key = keyFor(article, overlay.id);
        final View view;
        synchronized (this) {
            view = _overlays.remove(key);
        }
        if (view != null) {
            detach(view);
        }
        _scheduler.cancelTasksById(key);
    }

    /**
     * @return the registered view of the overlay with the given id in the article, or null when there is none
     */
    public synchronized View getOverlayById(Article article, String overlayId) {
        return _overlays.get(keyFor(article, overlayId));
    }

    // endregion

    // region Private Methods

    /**
     * Overlay ids are unique within an article only.
     */
    private static String keyFor(Article article, String overlayId) {
        return article.getId() + "/" + overlayId;
    }

    private void detach(View view) {
        if (view instanceof IBindableOverlayView) {
            final IBindableOverlayView bindable = (IBindableOverlayView) view;
            bindable.getEventSignal().remove(_eventHandler);
            bindable.getPropertyChangeSignal().remove(_propertyChangeHandler);
            bindable.unregisterChildrenForBinding(this);
        }
    }

    /**
     * A new event of a type supersedes the actions the same overlay's last event of that type started.
     */
    private void onEvent(IBindableOverlayView.Event event) {
        final Overlay overlay = event.view.getData();
        if (!(overlay instanceof BindableOverlay)) {
            return;
        }
        final String key = keyFor(event.view.getArticle(), overlay.id);
        _scheduler.cancelTasksByIdAndEventType(key, event.type);

        for (IOverlayBinding binding : ((BindableOverlay) overlay).bindings) {
            if (binding instanceof OnEventOverlayBinding && ((OnEventOverlayBinding) binding).type == event.type) {
                final Runnable task = OverlayActionTasks.createTaskForAction(((OnEventOverlayBinding) binding).action, event.view, overlay.id, event.type, this);
                if (task != null) {
                    DpsLog.d(DpsLogCategory.OVERLAYS, "Bindings - %s on '%s' runs %s", event.type, overlay.id, task.getClass().getSimpleName());
                    _scheduler.schedule(task, key, event.type);
                }
            }
        }
    }

    private void onPropertyChange(IBindableOverlayView.PropertyChange change) {
        final String sourceKey = keyFor(change.view.getArticle(), change.view.getData().id);
        final List<IBindableOverlayView> views = new ArrayList<IBindableOverlayView>();
        synchronized (this) {
            Map<String, String> values = _propertyValues.get(sourceKey);
            if (values == null) {
                values = new HashMap<String, String>();
                _propertyValues.put(sourceKey, values);
            }
            values.put(change.name, change.value);

            for (View view : _overlays.values()) {
                if (view instanceof IBindableOverlayView) {
                    views.add((IBindableOverlayView) view);
                }
            }
        }

        // The views are told outside the lock, since a view may register or act in response.
        for (IBindableOverlayView view : views) {
            for (MatchOverlayBinding match : matchBindingsOf(view)) {
                if (sourceKey.equals(keyFor(view.getArticle(), match.target)) && change.name.equals(match.attributeToMatch)) {
                    view.handleMatch(match, matches(match, change.value));
                }
            }
        }
    }

    private void applyRememberedValues(IBindableOverlayView view) {
        for (MatchOverlayBinding match : matchBindingsOf(view)) {
            final String value;
            synchronized (this) {
                final Map<String, String> values = _propertyValues.get(keyFor(view.getArticle(), match.target));
                value = (values != null) ? values.get(match.attributeToMatch) : null;
            }
            if (value != null) {
                view.handleMatch(match, matches(match, value));
            }
        }
    }

    private static List<MatchOverlayBinding> matchBindingsOf(IBindableOverlayView view) {
        final List<MatchOverlayBinding> result = new ArrayList<MatchOverlayBinding>();
        if (view.getData() instanceof BindableOverlay) {
            for (IOverlayBinding binding : ((BindableOverlay) view.getData()).bindings) {
                if (binding instanceof MatchOverlayBinding && ((MatchOverlayBinding) binding).target != null) {
                    result.add((MatchOverlayBinding) binding);
                }
            }
        }
        return result;
    }

    private static boolean matches(MatchOverlayBinding match, String value) {
        return match.valueToMatch != null && match.valueToMatch.equals(value);
    }

    // endregion
}
