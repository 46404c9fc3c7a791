/*
 * Stacks an optional background, a required foreground and an optional scalable viewport child in
 * one full-size container, and fades the foreground in once it is unblocked. An anonymous
 * ContentLifecycleDelegate forwards lifecycle events and visibility blockers to the children,
 * while handlers on the foreground's ready and visibility signals block or unblock the foreground
 * and background and recompute this view's ready state. When the foreground's delegate reports a
 * blocker removed, the fade starts at once on the main thread, is posted to it, or waits for
 * window attach. _crossfadeToForegroundInitiated marks a fade in progress so cancels and the
 * background blocker can see it.
 */
package is.today.restaurants.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import is.today.restaurants.MainApplication;
import is.today.restaurants.content.delegates.ContentLifecycleDelegate;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.folioview.controller.WindowLocation;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.UiUtils;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A view that stacks an optional background view, a foreground view and an optional viewport view.
 * The foreground view fades in over the given duration once it is no longer blocked. The background
 * view displays while the foreground view is not ready to display.
 * <p/>
 * This view also passes scaling down to its child views.
 */
@SuppressLint("ViewConstructor")
public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener {
    /**
     * Created once in the constructor; each lifecycle override calls the background, foreground
     * and viewport delegates (skipping null ones) before its own base call.
     */
    protected final ContentLifecycleDelegate _lifecycleDelegate;
    protected final IContent _backgroundView;
    protected final IContent _foregroundView;
    protected final IContent _viewportView;

    /**
     * Filled by the application graph injection at the start of the constructor; every thread
     * check and posted fade depends on it.
     */
    @Inject
    ThreadUtils _threadUtils;

    /**
     * Fade length in milliseconds for the AlphaAnimation; zero or less skips the animation in
     * crossfadeToForegroundView, and onAttachedToWindow drops a deferred fade only when it is
     * negative.
     */
    private final int _crossfadeDuration;

    /**
     * Assigned only when a background view exists.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Signal.Handler<IContent> _backgroundReadyHandler = null;
    private final Signal.Handler<IContent> _foregroundReadyHandler;
    private final Signal.Handler<Integer> _foregroundChangingVisibilityHandler;
    /**
     * Records a fade requested off the main thread while getHandler() was null; it is also the
     * lock that keeps that check and this flag change atomic with onAttachedToWindow.
     */
    private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
    /**
     * True from the moment a fade is requested until it ends, is cancelled or is skipped; the
     * foreground visibility handler reads it to leave the background shown during the fade.
     */
    private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);
    /**
     * Last relative scale applied, so setScalingFactor can skip repeats; starts at 1.
     */
    private float _viewportViewScale = 1;

    /**
     * Scratch rects reused for the viewport conversion; only touched inside synchronized(this) in
     * the scaling methods.
     */
    private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
    private final Rect _viewportRect = new Rect(0, 0, 0, 0);

    /**
     * Throws IllegalArgumentException for a null foreground or for a viewport that is not
     * IScalableContent; a null background is allowed.
     */
    public CrossfadeView(final Context context, final LoadPriority.ContentType contentType, final IContent backgroundView, final IContent foregroundView, final IContent viewportView, final SignalFactory signalFactory, final int crossfadeDuration) {
        super(context);
        final MainApplication application = (MainApplication) context.getApplicationContext();
        // Injection runs before anything else so _threadUtils is set before any handler registered
        // below can fire.
        application.getApplicationGraph().inject(this);

        if (foregroundView == null) {
            throw new IllegalArgumentException("Foreground view was null");
        }

        if (viewportView != null && !(viewportView instanceof IScalableContent)) {
            throw new IllegalArgumentException("Viewport view must implement IScalableContent");
        }

        _backgroundView = backgroundView;
        _foregroundView = foregroundView;
        _viewportView = viewportView;
        _crossfadeDuration = crossfadeDuration;
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onInView() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onInView();
                }
                _foregroundView.getLifecycleDelegate().onInView();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onInView();
                }
                super.onInView();
            }

            @Override
            public void onNear(int absoluteDistance, WindowLocation relativeDistance) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onNear(absoluteDistance, relativeDistance);
                }
                _foregroundView.getLifecycleDelegate().onNear(absoluteDistance, relativeDistance);
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onNear(absoluteDistance, relativeDistance);
                }
                super.onNear(absoluteDistance, relativeDistance);
            }

            @Override
            public void onFar(int absoluteDistance, WindowLocation relativeDistance) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onFar(absoluteDistance, relativeDistance);
                }
                _foregroundView.getLifecycleDelegate().onFar(absoluteDistance, relativeDistance);
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onFar(absoluteDistance, relativeDistance);
                }

                // After the children move to far, this view's ready state is recomputed from
                // theirs before the base call.
                updateReadyState();
                super.onFar(absoluteDistance, relativeDistance);
            }

            @Override
            public void onOutside() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onOutside();
                }
                _foregroundView.getLifecycleDelegate().onOutside();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onOutside();
                }
                // Outside and exit-far reset this view's ready state to NONE without consulting
                // the children.
                setReadyState(IContentLifecycle.ReadyState.NONE);
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onExitFar();
                }
                _foregroundView.getLifecycleDelegate().onExitFar();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onExitFar();
                }
                setReadyState(IContentLifecycle.ReadyState.NONE);
                super.onExitFar();
            }

            // The viewport is blocked too, but only the foreground's result is returned, so the
            // viewport delegate's answer is ignored.
            @Override
            public boolean addVisibilityBlocker(final Object blocker) {
                boolean addedBlocker = false;
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().addVisibilityBlocker(blocker);
                }
                if (_foregroundView.getLifecycleDelegate().addVisibilityBlocker(blocker)) {
                    addedBlocker = true;
                }
                return addedBlocker;
            }

            @Override
            public boolean removeVisibilityBlocker(final Object blocker) {
                boolean removedBlocker = false;
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().removeVisibilityBlocker(blocker);
                }
                // The fade is started only when the foreground's delegate reports that it actually
                // removed the blocker.
                if (_foregroundView.getLifecycleDelegate().removeVisibilityBlocker(blocker)) {
                    postCrossfadeToForegroundView();
                    removedBlocker = true;
                }
                return removedBlocker;
            }
        };
        // Keeps this view as a blocker on the foreground while the foreground is not FULL and
        // cancels any fade; once FULL, removing that blocker goes through the
        // removeVisibilityBlocker override above and so starts the fade. Either way the combined
        // ready state is recomputed.
        _foregroundReadyHandler = new Signal.Handler<IContent>() {
            @Override
            public void onDispatch(final IContent content) {
                // If the foreground view is no longer ready to display, then cancel crossfading to it (if any)
                if (content.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
                    postCancelCrossfadeToForegroundView();
                    _lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
                } else {
                    _lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
                }
                updateReadyState();
            }
        };
        _foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);

        if (_backgroundView != null) {
            // Children are added background, foreground, viewport, so each later one draws over
            // the earlier ones.
            addView(_backgroundView.getView(), LayoutParams.MATCH_PARENT);
            // Background readiness only matters while the foreground is NONE, as updateReadyState
            // shows.
            _backgroundReadyHandler = new Signal.Handler<IContent>() {
                @Override
                public void onDispatch(IContent content) {
                    updateReadyState();
                }
            };
            _backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);

            // When the foreground turns VISIBLE outside a fade, the background, now covered, gets
            // this view as a blocker; during a fade it stays shown until onAnimationEnd blocks it.
            // INVISIBLE unblocks the background again, and any other value is ignored.
            _foregroundChangingVisibilityHandler = new Signal.Handler<Integer>() {
                @Override
                public void onDispatch(Integer newVisibility) {
                    switch (newVisibility) {
                        case VISIBLE:
                            if (!_crossfadeToForegroundInitiated.get()) {
                                _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                            }
                            break;
                        case INVISIBLE:
                            _backgroundView.getLifecycleDelegate().removeVisibilityBlocker(CrossfadeView.this);
                            break;
                    }
                }
            };
            _foregroundView.getLifecycleDelegate().getChangingVisibilitySignal().add(_foregroundChangingVisibilityHandler);
        } else {
            // Without a background there is nothing to hide, so no visibility handler is
            // registered; the final field still needs a value.
            _foregroundChangingVisibilityHandler = null;
        }

        addView(_foregroundView.getView(), ViewGroup.LayoutParams.MATCH_PARENT);

        if (_viewportView != null) {
            addView(_viewportView.getView(), ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public void onImmediateScreenEnter() {
        // Only a background that listens hears the enter event, and only while the foreground is
        // not FULL, since the background is what shows then.
        if (_backgroundView instanceof OnImmediateScreenChangeListener) {
            if (_foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
                ((OnImmediateScreenChangeListener)_backgroundView).onImmediateScreenEnter();
            }
        }
    }

    @Override
    public void onImmediateScreenExit() {
    }

    /**
     * Examples: foreground NONE with background PARTIAL gives PARTIAL; foreground NONE with no
     * background gives NONE; foreground PARTIAL gives PARTIAL whatever the background is.
     */
    private void updateReadyState() {
        // Ready state follows the foreground view; if the foreground has nothing ready, a ready background still counts as PARTIAL
        switch (_foregroundView.getLifecycleDelegate().getReadyState()) {
            case NONE:
                if (_backgroundView != null && _backgroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE) {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                } else {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
                break;
            case PARTIAL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                break;
            case FULL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                break;
        }
    }

    /**
     * The flag is set before any thread hop so a cancel arriving meanwhile can clear it. Off the
     * main thread, under the _needsCrossfadeOnAttach lock, a detached view (getHandler() null)
     * defers the fade to onAttachedToWindow; an attached one posts _crossfadeRunnable to the UI
     * thread.
     */
    private void postCrossfadeToForegroundView() {
        _crossfadeToForegroundInitiated.set(true);
        if (_threadUtils.isMainThread()) {
            crossfadeToForegroundView();
        } else {
            synchronized (_needsCrossfadeOnAttach) {
                if (getHandler() == null) {
                    _needsCrossfadeOnAttach.set(true);
                } else {
                    //noinspection ConstantConditions
                    _threadUtils.postOnUiThread(_crossfadeRunnable, 0, true);
                }
            }
        }
    }

    /**
     * One shared runnable used for every posted fade.
     */
    private final Runnable _crossfadeRunnable = new Runnable() {
        @Override
        public void run() {
            crossfadeToForegroundView();
        }
    };

    /**
     * Throws RuntimeException off the main thread; the flag check below lets a cancel that ran
     * after the post skip the fade.
     */
    private void crossfadeToForegroundView() {
        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }

        // Make sure the crossfade hasn't been cancelled in the meantime...
        if (_crossfadeToForegroundInitiated.get()) {
            // With a duration of 250 the foreground alpha goes from 0 to 1 over 250 ms and
            // fillAfter keeps it at 1; with 0 no animation is set and only the flag is cleared.
            if (_crossfadeDuration > 0) {
                final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setDuration(_crossfadeDuration);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hide the background view now that the foreground view is fully shown...
                        if (_backgroundView != null) {
                            _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                        }
                        // Clearing the flag lets later VISIBLE changes block the background
                        // directly.
                        _crossfadeToForegroundInitiated.set(false);
                    }
                });
                // The start time is anchored to the current animation clock;
                // cancelCrossfadeToForegroundView removes the animation with clearAnimation.
                alphaAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis());

                _foregroundView.getView().setAnimation(alphaAnimation);
            } else {
                _crossfadeToForegroundInitiated.set(false);
            }
        }
    }

    /**
     * Mirror of postCrossfadeToForegroundView: when detached, clearing _needsCrossfadeOnAttach
     * drops a deferred fade; when attached, the cancel is posted with View.post.
     */
    private void postCancelCrossfadeToForegroundView() {
        if (_threadUtils.isMainThread()) {
            cancelCrossfadeToForegroundView();
        } else {
            synchronized (_needsCrossfadeOnAttach) {
                if (getHandler() == null) {
                    _needsCrossfadeOnAttach.set(false);
                } else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            cancelCrossfadeToForegroundView();
                        }
                    });
                }
            }
        }
    }

    private void cancelCrossfadeToForegroundView() {
        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }

        // getAndSet clears the flag and removes the animation only if a fade was in progress, so a
        // cancel with nothing running does nothing.
        if (_crossfadeToForegroundInitiated.getAndSet(false)) {
            _foregroundView.getView().clearAnimation();
        }
    }

    /**
     * Replays a fade deferred while no Handler existed; it runs on the main thread, so
     * postCrossfadeToForegroundView fades right away. Holding the same lock keeps a request from
     * slipping in between the check and the reset.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        synchronized (_needsCrossfadeOnAttach) {
            if (_needsCrossfadeOnAttach.getAndSet(false)) {
                // A negative duration drops the deferred fade; zero still goes through, where
                // crossfadeToForegroundView just clears the flag.
                if (_crossfadeDuration >= 0) {
                    postCrossfadeToForegroundView();
                } else {
                    _crossfadeToForegroundInitiated.set(false);
                }
            }
        }
    }

    @Override
    public void setScalingFactor(float scale, float relativeScale, Rect viewportRectWhenScaled, boolean force) {
        synchronized (this) {
            if (force || relativeScale != _viewportViewScale) {
                if (relativeScale > 0) {
                    _viewportViewScale = relativeScale;
                    if (_backgroundView != null) {
                        ((IScalableContent) _backgroundView).setScalingFactor(scale, relativeScale, null, force);
                    }

                    ((IScalableContent) _foregroundView).setScalingFactor(scale, relativeScale, null, force);

                    if (_viewportView != null) {
                        _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                        UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewportRectWhenScaled, _viewportRect);
                        ((IScalableContent) _viewportView).setScalingFactor(scale, relativeScale, _viewportRect, force);
                    }
                    requestLayout();
                }
            }
        }
    }

    // Synchronizes the currently visible (scaled) viewport of the parent with the viewport child view.
    @Override
    public void setViewportWhenScaled(Rect viewportRectWhenScaled, boolean force) {
        // Background and foreground are not updated; with no viewport child this does nothing.
        synchronized (this) {
            if (_viewportView != null) {
                _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewportRectWhenScaled, _viewportRect);
                ((IScalableContent) _viewportView).setViewportWhenScaled(_viewportRect, force);
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean setLayerType(int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState pessimisticMemoryEstimateAssumingLifecycleState) {
        // Estimate is the sum of the memory of foreground + background + viewport views...
        int memoryEstimate = _foregroundView.getMemoryEstimate(pessimisticMemoryEstimateAssumingLifecycleState);
        // Example: foreground 100, background 40 and viewport 10 give 150; absent children add
        // nothing.
        if (_backgroundView != null) {
            memoryEstimate += _backgroundView.getMemoryEstimate(pessimisticMemoryEstimateAssumingLifecycleState);
        }
        if (_viewportView != null) {
            memoryEstimate += _viewportView.getMemoryEstimate(pessimisticMemoryEstimateAssumingLifecycleState);
        }
        return memoryEstimate;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Impose the dimensions imposed by the measurement of this parent container view on any layers...
        final int widthDimension = MeasureSpec.getSize(widthMeasureSpec);
        final int heightDimension = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthDimension, heightDimension);

        // The parent's spec mode is ignored, so this view takes the full spec size and each child
        // may be at most that size.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(widthDimension, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(heightDimension, MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Impose the dimensions/size of this parent container view on any layers...
        final int width = getWidth();
        final int height = getHeight();

        // Each non-GONE child is laid out over the full bounds from (0,0), so children overlap in
        // add order; GONE children keep their old layout.
        for (int i = 0; i < getChildCount(); i++) {
            final View childView = getChildAt(i);
            if (childView.getVisibility() != GONE) {
                childView.layout(0, 0, width, height);
            }
        }
    }
}
