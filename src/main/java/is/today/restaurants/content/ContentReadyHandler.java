/*
 * Tracks whether every content item in a group has reached a required ready state and tells a
 * listener when the group as a whole becomes showable or stops being so. The constructor splits
 * the list into ready and pending sets by comparing ReadyState ordinals, registers itself with
 * each item's lifecycle delegate and reports the starting state. Each readiness signal arrives in
 * onDispatch, which moves to the main thread, shifts the item between sets and re-evaluates.
 * setEnabled detaches and clears tracking when turned off and rebuilds it when turned back on. The
 * listener gets onShowContent and onHideContent with the group key, only on transitions.
 */
package is.today.restaurants.content;

import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.content.overlays.IOverlayView;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContentReadyHandler implements Signal.Handler<IContent> {

    /**
     * readyState sets the threshold: any state whose ordinal is at least its ordinal counts as
     * ready, so the enum's declaration order defines readiness. With a threshold of ordinal 2, an
     * item at ordinal 1 is pending and one at ordinal 3 is ready.
     */
    public ContentReadyHandler(Object key,
                               List<IContent> contentList,
                               ContentReadyListener listener,
                               IContentLifecycle.ReadyState readyState,
                               ThreadUtils threadUtils) {
        _threadUtils = threadUtils;
        _key = key;
        _listener = listener;
        _contentList = contentList;
        _readyState = readyState;
        _readyStateOrdinal = readyState.ordinal();

        // An empty list leaves the pending set empty, so onShowContent fires at once from inside
        // the constructor.
        for (final IContent content : contentList) {
            if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                _readyContent.add(content);
            } else {
                _pendingContent.add(content);
            }
            content.getLifecycleDelegate().addReadyToDisplayHandler(this);
        }

        updateContentShown();
    }

    /**
     * Disabling unregisters from every item and empties both sets but leaves _contentShown as it
     * was, so no onHideContent is sent; a later re-enable that finds everything ready sends no
     * second onShowContent, while one that finds pending items sends onHideContent.
     */
    public void setEnabled(boolean enabled) {
        if (_enabled != enabled) {
            _enabled = enabled;
            for (final IContent content : _contentList) {
                if (_enabled) {
                    if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                        _readyContent.add(content);
                        _pendingContent.remove(content);
                    } else {
                        _pendingContent.add(content);
                        _readyContent.remove(content);
                    }
                    content.getLifecycleDelegate().addReadyToDisplayHandler(this);
                } else {
                    content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
                    _pendingContent.clear();
                    _readyContent.clear();
                }
            }
            if (_enabled) {
                updateContentShown();
            }
        }
    }

    @Override
    public void onDispatch(final IContent data) {
        // Signals from other threads are reposted to the UI thread, so the sets and _contentShown
        // are changed only there; the reposted call checks _enabled again when it runs, so a
        // signal that lands after disabling is dropped.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDispatch(data);
                }
            });
        } else if (_enabled) {
            // The state is read when the signal is handled, not when it was sent, so a delayed
            // repost sees the latest state.
            final IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
            // Items can move either way, so one that falls back below the threshold makes the
            // group pending and hides it again.
            if (readyState.ordinal() >= _readyStateOrdinal) {
                _readyContent.add(data);
                _pendingContent.remove(data);
            } else {
                _pendingContent.add(data);
                _readyContent.remove(data);
            }
            DpsLog.v(DpsLogCategory.FOLIO_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s",
                    _key, readyState, _readyState, _pendingContent.size(), _readyContent.size(), data.getClass().getSimpleName(),
                    (data instanceof IOverlayView) ? ((IOverlayView) data).getData().id : null);
            updateContentShown();
        }
    }

    /**
     * Emits only on transitions: show when nothing is pending and the content is not yet shown,
     * hide when something is pending while shown. Repeated signals that leave the outcome
     * unchanged produce no callbacks.
     */
    private void updateContentShown() {
        if (_pendingContent.isEmpty()) {
            if (!_contentShown) {
                _contentShown = true;
                _listener.onShowContent(_key);
            }
        } else if (_contentShown) {
            _contentShown = false;
            _listener.onHideContent(_key);
        }
    }

    public interface ContentReadyListener {
        void onShowContent(Object key);
        void onHideContent(Object key);
    }

//----------------------------------------------------------------------------
//  Fields
//----------------------------------------------------------------------------

    private final Object _key;
    private final ContentReadyListener _listener;
    private final List<IContent> _contentList;
    private final IContentLifecycle.ReadyState _readyState;
    private final int _readyStateOrdinal;
    private final ThreadUtils _threadUtils;

    /**
     * Membership relies on IContent equality, so an item listed twice is tracked as a single
     * entry.
     */
    private final Set<IContent> _pendingContent = new HashSet<IContent>();
    private final Set<IContent> _readyContent = new HashSet<IContent>();
    private boolean _enabled = true;
    /**
     * Starts false so the first evaluation with nothing pending always sends onShowContent.
     */
    private boolean _contentShown = false;
}
