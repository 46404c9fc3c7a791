package is.today.restaurants.content.overlays;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import is.today.restaurants.MainApplication;
import is.today.restaurants.analytics.overlays.ITrackableOverlay;
import is.today.restaurants.analytics.overlays.OverlayStartTracker;
import is.today.restaurants.analytics.overlays.OverlayTracker;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.content.overlays.binding.IOverlayActionTarget;
import is.today.restaurants.content.overlays.binding.OverlayBindingActionService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Asset;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.ImageSequenceOverlay;
import is.today.restaurants.foliomodel.OnEventOverlayBinding;
import is.today.restaurants.foliomodel.OverlayAction;
import is.today.restaurants.foliomodel.PauseOverlayAction;
import is.today.restaurants.foliomodel.ResetOverlayAction;
import is.today.restaurants.foliomodel.StartOverlayAction;
import is.today.restaurants.foliomodel.StopOverlayAction;
import is.today.restaurants.foliomodel.parser.OverlayType;
import is.today.restaurants.folioview.FolioActivity;
import is.today.restaurants.folioview.controller.WindowLocation;
import is.today.restaurants.folioview.gesture.HasOnDoubleTapListener;
import is.today.restaurants.folioview.gesture.HasOnGestureListener;
import is.today.restaurants.folioview.gesture.OnGestureListener;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.ActivityLifecycleService;
import is.today.restaurants.utils.BitmapUtils;
import is.today.restaurants.utils.UiUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * An image sequence (a "360"): frames played at the overlay's frame rate, looping loopCount more times (forever when
 * negative) and then stopping on the last frame or going back to the first. A tap plays or pauses, a horizontal drag
 * turns the frames (wrapping when circular), and the Start, Pause, Stop and Reset actions drive it. Only the frame
 * showing is decoded, on the executor, into one of three reused bitmaps handed to onDraw under _swapLock.
 */
public class ImageSequenceOverlayView extends View implements ITrackableOverlay, IOverlayView, IOverlayActionTarget, HasOnGestureListener, HasOnDoubleTapListener {

    // region Instance Variables

    @Inject
    is.today.restaurants.image.BitmapFactory _bitmapFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    OverlayBindingActionService _bindingService;

    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    private final ActivityLifecycleService _activityLifecycleService;

    /**
     * The frames in play order (last to first for reverseImageOrder).
     */
    private final List<Asset> _frames;
    private final int _frameDurationInMs;
    private final int _memoryEstimate;
    private final OverlayStartTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycle;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    /**
     * Playback, on the UI thread only: the frame showing (or being decoded to show), whether it plays, the loops
     * still to play after this pass (negative: forever), and how to end.
     */
    private int _frameIndex = 0;
    private boolean _isPlaying = false;
    private int _loopsLeft = 0;
    private boolean _stopAtLast = false;

    /**
     * Drag distance not yet turned into frames.
     */
    private int _dragRemainder = 0;

    /**
     * Frame hand-off. The decoder takes the requested frame and a spare slot, and leaves the result as ready; onDraw
     * makes the ready frame the shown one and the shown one spare. Each slot's options carry their bitmap in
     * inBitmap, so the next decode reuses it.
     */
    private final Object _swapLock = new Object();
    private Asset _requestedFrame = null;
    private boolean _isDecoding = false;
    private boolean _framesEnabled = false;
    private BitmapFactory.Options _readyOptions = null;
    private BitmapFactory.Options _shownOptions = null;
    private BitmapFactory.Options _spareOptions = null;
    private final Rect _canvasRect = new Rect();

    /**
     * Kept in a field because signals hold their handlers weakly.
     */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                pause();
            }
        }
    };

    // endregion

    // region Constructor

    public ImageSequenceOverlayView(Article article,
                                    ImageSequenceOverlay overlay,
                                    Context context,
                                    Orientation orientation,
                                    BitmapUtils bitmapUtils,
                                    ActivityLifecycleService activityLifecycleService) {
        super(context);
        // Injection comes first: the lifecycle delegate below takes the executor and the signal factory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        _activityLifecycleService = activityLifecycleService;
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.IMAGE_SEQUENCE);

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // Every orientation other than PORTRAIT uses the landscape frames.
        final List<Asset> frames = (orientation == Orientation.PORTRAIT) ? overlay.portraitAssets : overlay.landscapeAssets;
        _frames = (frames != null) ? new ArrayList<Asset>(frames) : new ArrayList<Asset>();
        if (overlay.reverseImageOrder) {
            Collections.reverse(_frames);
        }

        // 16 frames per second show each frame for 63 ms.
        _frameDurationInMs = Math.max(1, Math.round(1000f / overlay.framesPerSecond));

        // Frames are sized like the first; at most three bitmaps (shown, ready, spare) are held.
        final Dimension size = _frames.isEmpty() ? null : _frames.get(0).size;
        _memoryEstimate = (size == null) ? 0 : Math.min(_frames.size(), 3) * bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height);

        // Frames are decoded while in view or near, and released farther away.
        _lifecycle = new OverlayLifecycleDelegate(this, _bindingService, overlay.autoStart, overlay.autoStartDelay, _executor, activityLifecycleService, _signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                // onExitFar removed the pause handler; a view that comes back needs it again.
                if (_activityLifecycleService != null) {
                    _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
                }
                enableFrames(true);
                _tracker.trackView();
            }

            @Override
            public void onNear(int index, WindowLocation location) {
                final boolean leaving = getLifecycleState() == LifecycleState.IN_VIEW;
                super.onNear(index, location);
                if (leaving) {
                    stopPlaying();
                }
                enableFrames(true);
            }

            @Override
            public void onFar(int index, WindowLocation location) {
                super.onFar(index, location);
                stopPlaying();
                enableFrames(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                stopPlaying();
                enableFrames(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                stopPlaying();
                enableFrames(false);
                if (_activityLifecycleService != null) {
                    _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                pause();
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();
                // Runs on the executor; playback belongs to the UI thread.
                _threadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!_isPlaying) {
                            _tracker.trackStart(true);
                            play(_overlay.autoPlayStopAtLast);
                        }
                    }
                }, 0, false);
            }
        };

        if (_activityLifecycleService != null) {
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        }

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                _dragRemainder = 0;
                return isInView() && (_overlay.tapEnabled || _overlay.swipeEnabled);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (!isInView() || !_overlay.tapEnabled) {
                    return false;
                }
                _lifecycle.manuallyStart();
                if (_isPlaying) {
                    pause();
                } else {
                    _tracker.trackStart(false);
                    play(_overlay.autoPlayStopAtLast);
                }
                return true;
            }

            /**
             * A drag takes the horizontal movement; the frames turn by one for each frame's share of the width.
             */
            @Override
            public ScrollDescriptor canScroll(Vector2D request) {
                if (!isInView() || !_overlay.swipeEnabled || _frames.size() < 2) {
                    return null;
                }
                final ScrollDescriptor descriptor = new ScrollDescriptor();
                descriptor.consumed = new Vector2D(request.x, 0);
                return descriptor;
            }

            /**
             * The drag distance is positive when the finger moves left, which turns forward.
             */
            @Override
            public Vector2D doScroll(Vector2D request, Vector2D totalDistanceSetForScroll, ScrollDescriptor result) {
                if (_isPlaying) {
                    pause();
                }
                _tracker.trackStart(false);
                final int pixelsPerFrame = Math.max(1, getWidth() / _frames.size());
                _dragRemainder += result.consumed.x;
                final int frames = _dragRemainder / pixelsPerFrame;
                _dragRemainder -= frames * pixelsPerFrame;
                if (frames != 0) {
                    turnBy(frames);
                }
                return result.consumed;
            }
        };
    }

    // endregion

    // region Playback

    private boolean isInView() {
        return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
    }

    /**
     * Plays from the frame showing; a sequence resting on its last frame starts over.
     */
    private void play(boolean stopAtLast) {
        if (_frames.isEmpty()) {
            return;
        }
        if (_frameIndex == _frames.size() - 1) {
            showFrame(0);
        }
        _stopAtLast = stopAtLast;
        _loopsLeft = _overlay.loopCount;
        _isPlaying = true;
        _threadUtils.postOnUiThread(_frameTicker, _frameDurationInMs, true);
    }

    private void pause() {
        _isPlaying = false;
        _threadUtils.removeUiThreadRunnable(_frameTicker);
    }

    /**
     * Stops and goes back to the first frame.
     */
    private void stop() {
        pause();
        if (!_frames.isEmpty()) {
            showFrame(0);
        }
    }

    private void stopPlaying() {
        pause();
        _tracker.trackStop();
    }

    private final Runnable _frameTicker = new Runnable() {
        @Override
        public void run() {
            if (!_isPlaying) {
                return;
            }
            if (_frameIndex + 1 < _frames.size()) {
                showFrame(_frameIndex + 1);
            } else if (_loopsLeft != 0) {
                if (_loopsLeft > 0) {
                    _loopsLeft--;
                }
                showFrame(0);
            } else {
                // The last pass is over.
                _isPlaying = false;
                _tracker.trackStop();
                if (!_stopAtLast) {
                    showFrame(0);
                }
                return;
            }
            _threadUtils.postOnUiThread(this, _frameDurationInMs, true);
        }
    };

    /**
     * Turns the frames by a number of steps, wrapping when the sequence is circular, else stopping at either end.
     */
    private void turnBy(int steps) {
        final int count = _frames.size();
        int index = _frameIndex + steps;
        if (_overlay.circularViewEnabled) {
            index = ((index % count) + count) % count;
        } else {
            index = Math.max(0, Math.min(count - 1, index));
        }
        showFrame(index);
    }

    private void showFrame(int index) {
        _frameIndex = index;
        synchronized (_swapLock) {
            requestFrame();
        }
    }

    // endregion

    // region Frames

    /**
     * Asks for the frame at _frameIndex; needs _swapLock. One decoder runs at a time and always takes the latest
     * request.
     */
    private void requestFrame() {
        if (_framesEnabled && !_frames.isEmpty()) {
            _requestedFrame = _frames.get(_frameIndex);
            if (!_isDecoding) {
                _isDecoding = true;
                _executor.execute(_decodeRunnable);
            }
        }
    }

    /**
     * Enabling decodes the frame showing; disabling drops every decoded bitmap.
     */
    private void enableFrames(boolean enable) {
        synchronized (_swapLock) {
            if (enable == _framesEnabled) {
                return;
            }
            _framesEnabled = enable;
            if (enable) {
                requestFrame();
            } else {
                _requestedFrame = null;
                _readyOptions = recycle(_readyOptions);
                _shownOptions = recycle(_shownOptions);
                _spareOptions = recycle(_spareOptions);
            }
        }
        if (!enable) {
            _lifecycle.setReadyState(IContentLifecycle.ReadyState.NONE);
        }
    }

    private static BitmapFactory.Options recycle(BitmapFactory.Options options) {
        if (options != null && options.inBitmap != null) {
            options.inBitmap.recycle();
        }
        return null;
    }

    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public void run() {
            while (true) {
                final Asset frame;
                BitmapFactory.Options options;
                synchronized (_swapLock) {
                    frame = _requestedFrame;
                    if (frame == null) {
                        _isDecoding = false;
                        return;
                    }
                    _requestedFrame = null;
                    options = _spareOptions;
                    _spareOptions = null;
                    // A ready frame not drawn yet is stale now; its bitmap is decoded over.
                    if (options == null) {
                        options = _readyOptions;
                        _readyOptions = null;
                    }
                }

                // The decode runs outside the lock, so onDraw is not held up.
                options = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, _lifecycle.getLifecycleState(), frame, options);

                synchronized (_swapLock) {
                    if (!_framesEnabled) {
                        // Nothing will draw or free it.
                        recycle(options);
                        continue;
                    }
                    if (_readyOptions != null) {
                        if (_spareOptions == null) {
                            _spareOptions = _readyOptions;
                        } else {
                            recycle(_readyOptions);
                        }
                    }
                    _readyOptions = options;
                }
                UiUtils.postInvalidateWithCompatibility(ImageSequenceOverlayView.this);
                _lifecycle.setReadyState(IContentLifecycle.ReadyState.FULL);
            }
        }
    };

    /**
     * Shows the ready frame if there is one, scaled to fit and centered: a 200x100 frame in a 400x400 view is drawn
     * 400x200 at y = 100.
     */
    @Override
    public void onDraw(Canvas canvas) {
        synchronized (_swapLock) {
            if (_readyOptions != null) {
                if (_spareOptions == null) {
                    _spareOptions = _shownOptions;
                } else {
                    recycle(_shownOptions);
                }
                _shownOptions = _readyOptions;
                _readyOptions = null;
            }

            final Bitmap bitmap = (_shownOptions != null) ? _shownOptions.inBitmap : null;
            if (bitmap != null && !bitmap.isRecycled()) {
                final float ratio = Math.min((float) getMeasuredWidth() / bitmap.getWidth(), (float) getMeasuredHeight() / bitmap.getHeight());
                final int scaledWidth = Math.round(bitmap.getWidth() * ratio);
                final int scaledHeight = Math.round(bitmap.getHeight() * ratio);
                final int x = (getMeasuredWidth() - scaledWidth) / 2;
                final int y = (getMeasuredHeight() - scaledHeight) / 2;
                _canvasRect.set(x, y, x + scaledWidth, y + scaledHeight);
                canvas.drawBitmap(bitmap, null, _canvasRect, null);
            }
        }
    }

    // endregion

    // region IOverlayActionTarget

    /**
     * Runs the action on the UI thread and reports it done there.
     */
    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type event) {
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (action instanceof StartOverlayAction) {
                    if (!_isPlaying) {
                        _tracker.trackStart(event == OnEventOverlayBinding.Type.ENTERVIEW);
                        play(((StartOverlayAction) action).stopAtEnd || _overlay.autoPlayStopAtLast);
                    }
                } else if (action instanceof PauseOverlayAction) {
                    pause();
                } else if (action instanceof StopOverlayAction || action instanceof ResetOverlayAction) {
                    stop();
                } else {
                    DpsLog.w(DpsLogCategory.OVERLAYS, "ImageSequenceOverlayView %s ignores action %s", _overlay.id, action.getClass().getSimpleName());
                }
                delegate.done();
            }
        }, 0, false);
    }

    // endregion

    // region IOverlayView

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    /**
     * Frames are held while in view or near only.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        switch (lifecycleState) {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public ImageSequenceOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    // endregion
}
