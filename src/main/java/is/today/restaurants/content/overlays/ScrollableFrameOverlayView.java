package is.today.restaurants.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import is.today.restaurants.MainApplication;
import is.today.restaurants.analytics.overlays.ITrackableOverlay;
import is.today.restaurants.analytics.overlays.OverlayStartTracker;
import is.today.restaurants.analytics.overlays.OverlayTracker;
import is.today.restaurants.content.IScalableContent;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.content.overlays.binding.IBindableOverlayView;
import is.today.restaurants.content.overlays.binding.OverlayBindingActionService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.IOverlayBinding;
import is.today.restaurants.foliomodel.MatchOverlayBinding;
import is.today.restaurants.foliomodel.OnEventOverlayBinding;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.foliomodel.ScrollableFrameOverlay;
import is.today.restaurants.foliomodel.parser.OverlayType;
import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.folioview.controller.WindowLocation;
import is.today.restaurants.folioview.view.ScrollView2D;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.UiUtils;
import is.today.restaurants.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * A frame whose content overlays scroll inside a {@link ScrollView2D}. The content is cut into chunks of the frame's
 * size ([row][column] in the overlay's chunk grid); a child overlay is built the first time a chunk it lies in comes
 * within one chunk of the visible ones, and is placed at its bounds, which are relative to the frame. While the frame
 * is in view, the children in the visible chunks are in view, those one chunk away near and the rest far; otherwise
 * they follow the frame. A tap or double tap and entering view are raised as events for the frame's bindings.
 */
public class ScrollableFrameOverlayView extends FrameLayout implements IBindableOverlayView, ITrackableOverlay, IScalableContent, ScrollView2D.ScrollListener {

    // region Instance Variables

    @Inject
    OverlayFactory _overlayFactory;

    @Inject
    ViewFactory _viewFactory;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    OverlayBindingActionService _bindingService;

    private final Article _article;
    private final ScrollableFrameOverlay _overlay;
    private final Orientation _orientation;
    private final Rect _frameBounds;
    private final ScrollView2D _scrollView;
    private final OverlayStartTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<Event> _eventSignal;

    /**
     * The children of each chunk, [row][column].
     */
    private final Overlay[][][] _chunkGrid;

    /**
     * The children built so far, in the order they were built; a child the factory has no view for maps to null, so
     * it is not tried again.
     */
    private final Map<Overlay, IOverlayView> _children = new LinkedHashMap<Overlay, IOverlayView>();

    /**
     * Keeps what the children store (a button's pressed state) while the frame lives, as an article does for its own
     * overlays.
     */
    private final IOverlayDataStore _dataStore = new IOverlayDataStore() {
        private final Map<Overlay, Object> _data = new HashMap<Overlay, Object>();

        @Override
        public synchronized void storeDataForOverlay(Overlay overlay, Object data) {
            _data.put(overlay, data);
        }

        @Override
        public synchronized Object retrieveDataForOverlay(Overlay overlay) {
            return _data.get(overlay);
        }
    };

    /**
     * The service the children are registered with, while this view is registered itself.
     */
    private OverlayBindingActionService _childBindingService = null;


    // endregion

    // region Constructor

    public ScrollableFrameOverlayView(Context context, Article article, ScrollableFrameOverlay overlay, Orientation orientation, SignalFactory signalFactory) {
        super(context);
        // Injection comes first: the factories build the scroll view below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.SCROLLABLE_FRAME);
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();

        // Every orientation other than PORTRAIT uses the landscape layout.
        final boolean isPortrait = orientation == Orientation.PORTRAIT;
        final Rect frameBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, orientation);
        _frameBounds = frameBounds;
        Rect scrollableBounds = isPortrait ? overlay.portraitScrollableBounds : overlay.landscapeScrollableBounds;
        if (scrollableBounds == null) {
            scrollableBounds = new Rect(0, 0, frameBounds.width(), frameBounds.height());
        }
        // Without a grid every child counts as lying in the one chunk.
        final Overlay[][][] chunkGrid = isPortrait ? overlay.portraitOverlayChunkGrid : overlay.landscapeOverlayChunkGrid;
        _chunkGrid = (chunkGrid != null) ? chunkGrid
                : new Overlay[][][] { { (isPortrait ? overlay.portraitChildren : overlay.landscapeChildren).toArray(new Overlay[0]) } };

        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
            @Override
            public void onInView() {
                final boolean entering = getLifecycleState() != LifecycleState.IN_VIEW;
                super.onInView();
                updateChildren();
                if (entering) {
                    _tracker.trackView();
                    dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
                }
            }

            @Override
            public void onNear(int numWindowsNear, WindowLocation location) {
                final boolean leaving = getLifecycleState() == LifecycleState.IN_VIEW;
                super.onNear(numWindowsNear, location);
                updateChildren();
                if (leaving) {
                    _tracker.trackStop();
                }
            }

            @Override
            public void onFar(int numWindowsNear, WindowLocation location) {
                final boolean leaving = getLifecycleState() == LifecycleState.IN_VIEW;
                super.onFar(numWindowsNear, location);
                updateChildren();
                if (leaving) {
                    _tracker.trackStop();
                }
            }

            @Override
            public void onOutside() {
                final boolean leaving = getLifecycleState() == LifecycleState.IN_VIEW;
                super.onOutside();
                for (IOverlayView child : _children.values()) {
                    if (child != null) {
                        child.getLifecycleDelegate().onOutside();
                    }
                }
                if (leaving) {
                    _tracker.trackStop();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                for (IOverlayView child : _children.values()) {
                    if (child != null) {
                        child.getLifecycleDelegate().onExitFar();
                    }
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (IOverlayView child : _children.values()) {
                    if (child != null) {
                        child.getLifecycleDelegate().onFocus();
                    }
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (IOverlayView child : _children.values()) {
                    if (child != null) {
                        child.getLifecycleDelegate().onUnfocus();
                    }
                }
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // The frame shows at once; each child shows as it loads.
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setContentDescription(overlay.contentDescriptionForAutomation);

        // Chunks are the frame's size, the content runs from the frame's origin to the far edges of its children,
        // and an axis that does not scroll is one chunk long.
        final float chunksX = overlay.allowHorizontalScroll ? Math.max(1f, (float) scrollableBounds.right / frameBounds.width()) : 1f;
        final float chunksY = overlay.allowVerticalScroll ? Math.max(1f, (float) scrollableBounds.bottom / frameBounds.height()) : 1f;
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, frameBounds.width(), chunksX, frameBounds.height(), chunksY);
        _scrollView.setScrollingEnabled(overlay.allowHorizontalScroll || overlay.allowVerticalScroll);
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowHorizontalScroll);
        _scrollView.setVerticalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowVerticalScroll);
        _scrollView.addScrollListener(this);
        _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                return dispatchBoundEvent(OnEventOverlayBinding.Type.CLICK);
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                return dispatchBoundEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
            }
        });

        addView(_scrollView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // endregion

    // region Children

    /**
     * The reader scrolling the frame starts it.
     */
    @Override
    public void onScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
            _tracker.trackStart(false);
        }
        updateChildren();
    }

    /**
     * Builds the children that came within one chunk of the visible ones and moves every built child to the window
     * its nearest chunk is in. Does nothing while the frame is outside or gone, as the children then follow the
     * frame's own events.
     */
    private void updateChildren() {
        final IContentLifecycle.LifecycleState frameState = _lifecycleDelegate.getLifecycleState();
        if (frameState.ordinal() <= IContentLifecycle.LifecycleState.OUTSIDE.ordinal()) {
            return;
        }
        final int left = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        final int right = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        final int top = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
        final int bottom = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);

        // The nearest chunk of each child, as its distance in chunks and the window it is in.
        final Map<Overlay, Integer> distances = new LinkedHashMap<Overlay, Integer>();
        final Map<Overlay, WindowLocation> locations = new HashMap<Overlay, WindowLocation>();
        for (int row = 0; row < _chunkGrid.length; row++) {
            for (int column = 0; column < _chunkGrid[row].length; column++) {
                final int dx = (column < left) ? column - left : (column > right) ? column - right : 0;
                final int dy = (row < top) ? row - top : (row > bottom) ? row - bottom : 0;
                final int distance = Math.max(Math.abs(dx), Math.abs(dy));
                for (Overlay overlay : _chunkGrid[row][column]) {
                    final Integer known = distances.get(overlay);
                    if (known == null || distance < known) {
                        distances.put(overlay, distance);
                        locations.put(overlay, locationOf(dx, dy, distance));
                    }
                }
            }
        }

        for (Map.Entry<Overlay, Integer> entry : distances.entrySet()) {
            final Overlay overlay = entry.getKey();
            final int distance = entry.getValue();
            final boolean isNear = distance <= 1 && frameState != IContentLifecycle.LifecycleState.FAR;
            if (!_children.containsKey(overlay)) {
                if (!isNear) {
                    continue;
                }
                buildChild(overlay);
            }
            final IOverlayView child = _children.get(overlay);
            if (child == null) {
                continue;
            }

            final IContentLifecycle childLifecycle = child.getLifecycleDelegate();
            final IContentLifecycle.LifecycleState childState = childLifecycle.getLifecycleState();
            final WindowLocation location = locations.get(overlay);
            if (frameState == IContentLifecycle.LifecycleState.IN_VIEW && distance == 0) {
                if (childState != IContentLifecycle.LifecycleState.IN_VIEW) {
                    childLifecycle.onInView();
                }
            } else if (isNear) {
                if (childState != IContentLifecycle.LifecycleState.NEAR) {
                    childLifecycle.onNear(location.getSubPriorityWithinWindow(), location);
                }
            } else if (childState != IContentLifecycle.LifecycleState.FAR) {
                childLifecycle.onFar(location.getSubPriorityWithinWindow(), location);
            }
        }
    }

    /**
     * The window a chunk lies in, seen from the visible chunks, along the axis it is farther on.
     */
    private static WindowLocation locationOf(int dx, int dy, int distance) {
        if (distance == 0) {
            return WindowLocation.IN_VIEW;
        }
        final boolean isNear = distance == 1;
        if (Math.abs(dx) >= Math.abs(dy)) {
            if (dx > 0) {
                return isNear ? WindowLocation.NEAR_RIGHT : WindowLocation.FAR_RIGHT;
            }
            return isNear ? WindowLocation.NEAR_LEFT : WindowLocation.FAR_LEFT;
        }
        if (dy > 0) {
            return isNear ? WindowLocation.NEAR_DOWN : WindowLocation.FAR_DOWN;
        }
        return isNear ? WindowLocation.NEAR_UP : WindowLocation.FAR_UP;
    }

    /**
     * Builds a child's view and places it in the scroll view at its bounds; registers it for binding when the frame
     * is registered.
     */
    private void buildChild(Overlay overlay) {
        final Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _orientation);
        final IOverlayView child = (bounds != null) ? _overlayFactory.contentForOverlay(getContext(), _article, overlay, _dataStore, _orientation) : null;
        _children.put(overlay, child);
        if (child == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "ScrollableFrameOverlayView %s: no view for child %s", _overlay.id, overlay.id);
            return;
        }

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
        params.leftMargin = bounds.left;
        params.topMargin = bounds.top;
        _scrollView.addView(child.getView(), params);

        if (child.getView() instanceof ITrackableOverlay) {
            ((ITrackableOverlay) child.getView()).getTracker().setParent(_tracker);
        }
        if (_childBindingService != null) {
            _childBindingService.registerOverlay(child.getArticle(), child.getData(), child.getView());
        }
        if (_lifecycleDelegate.isFocused()) {
            child.getLifecycleDelegate().onFocus();
        }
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

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service) {
        _childBindingService = service;
        for (IOverlayView child : new ArrayList<IOverlayView>(_children.values())) {
            if (child != null) {
                service.registerOverlay(child.getArticle(), child.getData(), child.getView());
            }
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {
        for (IOverlayView child : new ArrayList<IOverlayView>(_children.values())) {
            if (child != null) {
                service.unregisterOverlay(child.getArticle(), child.getData());
            }
        }
        _childBindingService = null;
    }

    /**
     * A frame has no attribute a match binding can set.
     */
    @Override
    public void handleMatch(MatchOverlayBinding match, boolean isMatch) {
        DpsLog.w(DpsLogCategory.OVERLAYS, "ScrollableFrameOverlayView %s cannot set attribute %s", _overlay.id, match.attributeToSet);
    }

    /**
     * Raises the event only when a binding waits for it, so an unbound tap goes on to the article.
     */
    private boolean dispatchBoundEvent(OnEventOverlayBinding.Type type) {
        for (IOverlayBinding binding : _overlay.bindings) {
            if (binding instanceof OnEventOverlayBinding && ((OnEventOverlayBinding) binding).type == type) {
                dispatchEvent(type);
                return true;
            }
        }
        return false;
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
    public ScrollableFrameOverlay getData() {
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
     * True when any child accepted the layer type.
     */
    @Override
    public boolean setLayerType(int layerType) {
        boolean didModifyView = false;
        for (IOverlayView child : _children.values()) {
            if (child != null) {
                didModifyView = child.setLayerType(layerType) || didModifyView;
            }
        }
        return didModifyView;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        int memoryEstimate = 0;
        for (IOverlayView child : _children.values()) {
            if (child != null) {
                memoryEstimate += child.getMemoryEstimate(state);
            }
        }
        return memoryEstimate;
    }

    // endregion

    // region IScalableContent

    /**
     * The scroll view draws the frame's content at the article's scale, in a window of the frame's size at that
     * scale.
     */
    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewport, boolean forceRefresh) {
        final Rect frameViewport = new Rect(0, 0, Math.round(_frameBounds.width() * scalingFactor), Math.round(_frameBounds.height() * scalingFactor));
        _scrollView.setScalingFactor(anchorScalingFactor, scalingFactor, frameViewport, forceRefresh);
    }

    /**
     * The article's visible part is passed on in this view's coordinates.
     */
    @Override
    public void setViewportWhenScaled(Rect viewport, boolean forceRefresh) {
        Rect frameViewport = null;
        if (viewport != null) {
            frameViewport = new Rect();
            UiUtils.setChildViewportRectRelativeToParentViewportRect(new Rect(getLeft(), getTop(), getRight(), getBottom()), viewport, frameViewport);
        }
        _scrollView.setViewportWhenScaled(frameViewport, forceRefresh);
    }

    // endregion
}
