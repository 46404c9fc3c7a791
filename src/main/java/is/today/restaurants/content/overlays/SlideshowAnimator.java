/*
 * Cross-fades two StateView objects inside a MultiStateOverlayView by running alpha animators
 * together in one AnimatorSet. The constructor builds a 0-to-1 animator for the fade-in view and a
 * 1-to-0 animator for the fade-out view, and registers itself as the set's listener; either view
 * may be null, but not both. start lifts the overlay's visibility blocker from the incoming view
 * and runs the set. The set's end callback and an explicit cancel both go through terminate, which
 * blocks the outgoing view again and, only on a natural end, dispatches the completion handler
 * with the fade-in view. Every state change locks the caller-supplied synchronizer.
 */
package is.today.restaurants.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import is.today.restaurants.MainApplication;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

/**
 * SlideshowAnimator class
 * <p/>
 * This class provides a mechanism for doing cross-fade animations between StateView objects in a MultiStateOverlayView
 */
public class SlideshowAnimator implements Animator.AnimatorListener {
    /**
     * Filled by the inject call at the top of the constructor, which must happen before
     * createAnimatorSet is called.
     */
    @Inject
    AnimatorSetFactory _animatorSetFactory;

    private final MultiStateOverlayView _msoView;
    private final StateView _fadeInView;
    private final StateView _fadeOutView;
    private final boolean _needsSoftwareRendering;
    private final AnimatorSet _animatorSet;
    /**
     * Lock supplied by the caller, so start and terminate serialize with any other code that holds
     * the same object.
     */
    private final Object _synchronizer;
    private Signal.Handler<StateView> _handler;
    /**
     * _isTerminated stops a later start from running the set; once _isCanceled is true, every
     * further terminate call does nothing.
     */
    private boolean _isCanceled = false;
    private boolean _isTerminated = false;

    // -----------------------------------------------------------------------------------------------------------------
    public SlideshowAnimator(MultiStateOverlayView msoView, StateView fadeInView, StateView fadeOutView, int transitionDuration,
                             SignalFactory signalFactory, Object synchronizer) {
        // Injection has to come first because _animatorSetFactory is used a few lines below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // One view may be null, fading in from nothing or out to nothing, but with both null the
        // set would have no animators.
        if ((fadeInView == null) && (fadeOutView == null)) {
            throw new InvalidParameterException("Cannot create a crossfade animation without at least one view object.");
        }

        _msoView = msoView;
        _fadeInView = fadeInView;
        _fadeOutView = fadeOutView;

        _synchronizer = synchronizer;

        _animatorSet = _animatorSetFactory.createAnimatorSet();

        Collection<Animator> animators = new ArrayList<>();
        if (fadeInView != null) {
            // Animates the view's alpha property by name, from fully transparent to fully opaque
            // over transitionDuration milliseconds.
            Animator fadeInAnimator = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0.0f, 1.0f);
            fadeInAnimator.setDuration(transitionDuration);
            animators.add(fadeInAnimator);
        }

        if (fadeOutView != null) {
            Animator fadeOutAnimator = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1.0f, 0.0f);
            fadeOutAnimator.setDuration(transitionDuration);
            animators.add(fadeOutAnimator);
        }

        // Registering here routes the finished set back through onAnimationEnd into
        // terminate(true).
        _animatorSet.addListener(this);
        _animatorSet.playTogether(animators);

        // Software layers are used only on this one platform release; start switches to them and
        // an explicit cancel switches both views back to hardware layers.
        _needsSoftwareRendering = (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
    }

    // -----------------------------------------------------------------------------------------------------------------
    public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler) {
        _handler = handler;
    }

    // -----------------------------------------------------------------------------------------------------------------
    public void start() {
        // Skipping once terminated means a cancel that arrives before start keeps the set from
        // ever running.
        synchronized (_synchronizer) {
            if (!_isTerminated) {
                if (_fadeInView != null) {
                    if (_needsSoftwareRendering) {
                        _fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }

                    // remove the visibility blocker on the fade in view only when its actually animating
                    _fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
                }

                if ((_fadeOutView != null) && (_needsSoftwareRendering)) {
                    _fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                }

                _animatorSet.start();
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    public void cancel() {
        // A cancel never dispatches the completion handler; it stops a running set and restores
        // the layer types.
        terminate(false);
    }

    // -----------------------------------------------------------------------------------------------------------------
    public boolean isCanceled() {
        return _isCanceled;
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void terminate(boolean animationDidEnd) {
        synchronized (_synchronizer) {
            if (!_isCanceled) {
                _isTerminated = true;

                if (!animationDidEnd) {
                    // Setting _isCanceled before end() matters: ending a running set may call
                    // onAnimationEnd on this thread, and the reentrant lock lets its
                    // terminate(true) in, where it sees _isCanceled and returns without
                    // dispatching the handler.
                    _isCanceled = true;
                    if (_animatorSet.isRunning()) {
                        _animatorSet.end();
                    }

                    if ((_fadeInView != null) && (_needsSoftwareRendering)) {
                        _fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
                    }
                    if ((_fadeOutView != null) && (_needsSoftwareRendering)) {
                        _fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
                    }
                }

                // add the visibility blocker to the fade out view, both after the animation ends and if its canceled
                if (_fadeOutView != null) {
                    _fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
                }

                // Only a natural end reaches the handler, which receives the fade-in view; that
                // argument is null when the animation only faded out.
                if (animationDidEnd && (_handler != null)) {
                    _handler.onDispatch(_fadeInView);
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public void onAnimationStart(Animator animator) { }


    @Override
    public void onAnimationRepeat(Animator animator) { }


    @Override
    public void onAnimationEnd(Animator animator) {
        terminate(true);
    }


    @Override
    public void onAnimationCancel(Animator animator) { }
}
