/*
 * Holds the child overlay views of one multi-state overlay state and lays them out scaled by a
 * shared factor. Children are built lazily, once, from the portrait or landscape child list when
 * the lifecycle delegate first receives onInView, onNear, onFar or onOutside; lifecycle events are
 * then forwarded to them. Each child gets a RelativeLayout.LayoutParams holding its unscaled
 * bounds, which onMeasure and onLayout multiply by the scaling factor. Visibility is coordinated
 * through blockers keyed by this view or by the children list. Two ContentReadyHandlers turn the
 * children's loading progress into this view's ready state and into lifting those blockers.
 */
package is.today.restaurants.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import is.today.restaurants.analytics.overlays.ITrackableOverlay;
import is.today.restaurants.analytics.overlays.OverlayTracker;
import is.today.restaurants.content.ContentReadyHandler;
import is.today.restaurants.content.IContent;
import is.today.restaurants.content.IScalableContent;
import is.today.restaurants.content.LoadPriority;
import is.today.restaurants.content.delegates.ContentLifecycleDelegate;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.content.overlays.binding.OverlayBindingActionService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.MultiStateOverlay;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.folioview.controller.WindowLocation;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * StateView class
 * <p/>
 * This class represents the content objects associated with a single MSO state.
 */
public class StateView extends ViewGroup implements IContent, IScalableContent {

    /**
     * Current scale inputs, kept so that children added after a scale change (see addView) start
     * at the same scale.
     */
    private float _anchorScalingFactor = 1.0f;
    private float _scalingFactor = 1.0f;
    private Rect _childViewport = null;

    /**
     * Set once by initializeChildOverlays, so the child list is built at most one time.
     */
    private boolean _isLoaded = false;

    private ContentReadyHandler _partialReadyHandler = null;
    private ContentReadyHandler _fullReadyHandler = null;

    private final Article _article;
    private final OverlayTracker _parentTracker;
    private final MultiStateOverlay.State _overlay;
    private final Orientation _orientation;
    OverlayFactory _overlayFactory;
    FolioViewUtils _folioViewUtils;
    ThreadUtils _threadUtils;
    /**
     * Receives only IOverlayView objects, from initializeChildOverlays; the casts in
     * registerChildrenForBinding, unregisterChildrenForBinding and setLayerType rely on this.
     */
    private final List<IContent> _children;
    private final ContentLifecycleDelegate _lifecycleDelegate;

    // -----------------------------------------------------------------------------------------------------------------
    StateView(Context context, Article article, MultiStateOverlay.State overlay, final IOverlayDataStore overlayDataStore, Orientation orientation,
              OverlayFactory overlayFactory, FolioViewUtils folioViewUtils, ThreadUtils threadUtils, OverlayTracker parentTracker, SignalFactory signalFactory) {
        super(context);

        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        _overlayFactory = overlayFactory;
        _folioViewUtils = folioViewUtils;
        _threadUtils = threadUtils;
        _parentTracker = parentTracker;

        _children = new ArrayList<>();

        // Delegate subclass that runs the base handling for each lifecycle event and then forwards
        // the same event to every child.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {

            @Override
            public void onInView() {
                super.onInView();

                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s", _article.getId(), _overlay.id);
                // Builds the children on the first call and returns at once on later ones, so on
                // the very first event the loop below already reaches the new children.
                initializeChildOverlays(overlayDataStore);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int loadPercentage, WindowLocation windowPosition) {
                super.onNear(loadPercentage, windowPosition);

                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", loadPercentage, _article.getId(), _overlay.id);
                initializeChildOverlays(overlayDataStore);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onNear(loadPercentage, windowPosition);
                }
            }

            @Override
            public void onFar(int farPercentage, WindowLocation position) {
                super.onFar(farPercentage, position);

                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", farPercentage, _article.getId(), _overlay.id);
                initializeChildOverlays(overlayDataStore);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFar(farPercentage, position);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();

                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s", _article.getId(), _overlay.id);
                initializeChildOverlays(overlayDataStore);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                // Unlike the four location events above, onExitFar, onFocus and onUnfocus do not
                // build children; if one of them arrives first, its loop runs over an empty list.
                super.onExitFar();

                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s", _article.getId(), _overlay.id);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();

                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s", _article.getId(), _overlay.id);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s", _article.getId(), _overlay.id);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }

            @Override
            protected void setContentVisibility(Object source, int visibility) {
                // Only VISIBLE and INVISIBLE map to blockers keyed by this StateView; any other
                // value, such as GONE, throws before the base class sees it.
                switch (visibility) {
                    case View.VISIBLE:
                        for (IContent child : _children) {
                            child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
                        }
                        break;
                    case View.INVISIBLE:
                        for (IContent child : _children) {
                            child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
                        }
                        break;
                    default:
                        throw new IllegalStateException("Unhandled visibility type: " + visibility);
                }
                super.setContentVisibility(source, visibility);
            }
        };
    }

    // -----------------------------------------------------------------------------------------------------------------
    public String getName() {
        return _overlay.id;
    }

    // -----------------------------------------------------------------------------------------------------------------
    /**
     * this method sets up the DPS overlays that are associated with the relevant portrait or landscape children
     * associated with this state
     */
    private synchronized void initializeChildOverlays(IOverlayDataStore overlayDataStore) {
        // The method is synchronized and the flag is set before any work, so a second caller never
        // builds the children again, even if the first call fails partway.
        if (!_isLoaded) {
            _isLoaded = true;

            boolean isPortrait = _orientation == Orientation.PORTRAIT;
            // A null list for the current orientation leaves this state with no children.
            List<Overlay> overlays = isPortrait ? _overlay.portraitChildren : _overlay.landscapeChildren;

            if (overlays != null) {
                for (Overlay overlay : overlays) {
                    IOverlayView child = _overlayFactory.contentForOverlay(getContext(),
                            _article,
                            overlay,
                            overlayDataStore,
                            _orientation);

                    // Overlays for which the factory returns null are skipped and get no view.
                    if (child != null) {
                        _children.add(child);

                        // the child DPS overlay objects are positioned using RelativeLayout.LayoutParams
                        View view = child.getView();
                        // The bounds are unscaled; for example a rect from (10,20) to (210,120)
                        // gives params of 200 by 100 with margins 10 and 20, which onLayout later
                        // scales.
                        Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _orientation);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
                        params.leftMargin = bounds.left;
                        params.topMargin = bounds.top;
                        // Goes through the addView override below, so the child first receives the
                        // current scaling factor.
                        addView(view, params);

                        // Links analytics tracking of trackable children to the parent tracker
                        // passed to the constructor.
                        if (view instanceof ITrackableOverlay) {
                            ITrackableOverlay trackableOverlay = (ITrackableOverlay) view;
                            trackableOverlay.getTracker().setParent(_parentTracker);
                        }
                    }
                }
            }

            // With no children there is nothing to wait for, so the state reports itself fully
            // ready at once.
            if (_children.isEmpty()) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            } else {
                // add a visibility blocker to all of the child objects
                for (IContent child : _children) {
                    // The token is the _children list itself, distinct from the StateView token
                    // used by setContentVisibility, so the two blockers are added and removed
                    // independently.
                    child.getLifecycleDelegate().addVisibilityBlocker(_children);
                }

                // now setup the partial and full ContentReadyHandler objects. Those handlers update the ready state and
                // the visibility blockers based on the loading state of all the children
                _partialReadyHandler = new ContentReadyHandler(this,
                        _children,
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
                        IContentLifecycle.ReadyState.PARTIAL,
                        _threadUtils);

                // Built with the FULL threshold; it only lifts or re-adds the children-list
                // blocker set above and leaves this view's ready state alone.
                _fullReadyHandler = new ContentReadyHandler(this,
                        _children,
                        new ContentReadyHandler.ContentReadyListener() {
                            @Override
                            public void onShowContent(Object source) {
                                for (IContent child : _children) {
                                    child.getLifecycleDelegate().removeVisibilityBlocker(_children);
                                }
                            }


                            @Override
                            public void onHideContent(Object source) {
                                for (IContent child : _children) {
                                    child.getLifecycleDelegate().addVisibilityBlocker(_children);
                                }
                            }
                        },
                        IContentLifecycle.ReadyState.FULL,
                        _threadUtils);
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    void registerChildrenForBinding(OverlayBindingActionService overlayBindingService) {
        // Before the children are built the list is empty and nothing is registered.
        for (IContent content : _children) {
            IOverlayView view = (IOverlayView) content;
            overlayBindingService.registerOverlay(view.getArticle(), view.getData(), view.getView());
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    void unregisterChildrenForBinding(OverlayBindingActionService overlayBindingService) {
        for (IContent content : _children) {
            IOverlayView view = (IOverlayView) content;
            overlayBindingService.unregisterOverlay(view.getArticle(), view.getData());
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public View getView() {
        return this;
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean setLayerType(int layerType) {
        //
        // NOTE: if ANY of the child views were successfully modified, we return true.
        //
        boolean didModifyView = false;

        for (IContent content : _children) {
            IOverlayView child = (IOverlayView) content;
            // Calling child.setLayerType before the || keeps short-circuiting from skipping the
            // remaining children after one returns true.
            didModifyView = child.setLayerType(layerType) || didModifyView;
        }
        return didModifyView;
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Sums the children's estimates for the given state, so the result is zero until the
        // children are built.
        int memoryEstimate = 0;

        for (IContent content : _children) {
            memoryEstimate += content.getMemoryEstimate(state);
        }

        return memoryEstimate;
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect childViewport, boolean animate) {
        // Nothing changes when the factor is the same, even if the anchor factor or viewport
        // differ; setViewportWhenScaled handles viewport-only changes.
        if (scalingFactor != _scalingFactor) {
            _anchorScalingFactor = anchorScalingFactor;
            _childViewport = childViewport;
            _scalingFactor = scalingFactor;

            int count = getChildCount();
            // Walks the actual child views rather than _children, passing the same arguments down
            // to each scalable one.
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child instanceof IScalableContent) {
                    ((IScalableContent) child).setScalingFactor(anchorScalingFactor, scalingFactor, childViewport, animate);
                }
            }

            requestLayout();
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public void setViewportWhenScaled(Rect childViewport, boolean animate) {
        // Unlike setScalingFactor, this always stores the viewport, passes it down and requests a
        // layout.
        _childViewport = childViewport;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setViewportWhenScaled(_childViewport, animate);
            }
        }

        requestLayout();
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public void addView(View child, int index, LayoutParams params) {
        // ViewGroup's two-argument addView, used in initializeChildOverlays, ends up in this
        // overload, so every added child passes through here.
        if (child instanceof IScalableContent) {
            // newly added children take on the current scaling factor, with the animate flag forced to true
            ((IScalableContent) child).setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);
        }
        super.addView(child, index, params);
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (IContent content : _children) {
            View view = content.getView();

            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Children are measured exactly at their scaled size; for example a params width of
            // 200 with factor 1.5 measures 300.
            int width = Math.round(params.width * _scalingFactor);
            int height = Math.round(params.height * _scalingFactor);
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        // This view's own size comes from the parent overlay's bounds, scaled the same way, not
        // from its children.
        Rect bounds = _folioViewUtils.getCurrentOverlayBounds(_overlay.parent, _orientation);
        setMeasuredDimension(Math.round(bounds.width() * _scalingFactor), Math.round(bounds.height() * _scalingFactor));
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (IContent content : _children) {
            View view = content.getView();

            if (view.getVisibility() != View.GONE) {
                ViewGroup.LayoutParams params = view.getLayoutParams();

                // Children whose LayoutParams are of another type are not placed.
                if (params instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) params;
                    // Margins and size both scale, and each edge is rounded on its own; with
                    // leftMargin 10, width 200 and factor 1.5, the child spans from 15 to 315.
                    int childLeft = Math.round(relativeParams.leftMargin * _scalingFactor);
                    int childTop = Math.round(relativeParams.topMargin * _scalingFactor);
                    int childRight = Math.round((relativeParams.leftMargin + relativeParams.width) * _scalingFactor);
                    int childBottom = Math.round((relativeParams.topMargin + relativeParams.height) * _scalingFactor);
                    view.layout(childLeft, childTop, childRight, childBottom);
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    void resetToInitialState() {
        // Restores full opacity, since a SlideshowAnimator fade-out leaves this view's alpha at 0.
        setAlpha(1.0f);
    }
}
