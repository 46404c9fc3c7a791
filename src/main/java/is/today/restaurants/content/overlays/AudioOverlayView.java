/*
 * Shows an audio overlay as a tappable view whose drawn frame follows playback progress, and
 * toggles play and pause on a single tap while in view. The constructor reuses an AudioPlayable
 * the playback manager already holds for the same article id and overlay id, and otherwise builds
 * a new one. The lifecycle delegate attaches the progress listener when the view is near or in
 * view and detaches it when far, outside or exiting far. Each progress callback picks a frame from
 * the play or pause list and queues a background decode. Decoded options pass between threads
 * under _swapLock: the decoder fills _nextOptions, onDraw promotes it to current and moves the old
 * current into _swapOptions for the next decode.
 */
package is.today.restaurants.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import is.today.restaurants.analytics.overlays.ITrackableOverlay;
import is.today.restaurants.analytics.overlays.OverlayTracker;
import is.today.restaurants.content.IPlayableContent;
import is.today.restaurants.content.MediaPlaybackManager;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.content.delegates.IPlayable;
import is.today.restaurants.content.overlays.binding.IOverlayActionTarget;
import is.today.restaurants.content.overlays.binding.OverlayBindingActionService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Asset;
import is.today.restaurants.foliomodel.AudioOverlay;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.OnEventOverlayBinding;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.foliomodel.OverlayAction;
import is.today.restaurants.foliomodel.parser.OverlayType;
import is.today.restaurants.folioview.controller.WindowLocation;
import is.today.restaurants.folioview.gesture.HasOnDoubleTapListener;
import is.today.restaurants.folioview.gesture.HasOnGestureListener;
import is.today.restaurants.folioview.gesture.OnGestureListener;
import is.today.restaurants.instantviewing.InstantViewingUtils;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.ActivityLifecycleService;
import is.today.restaurants.utils.BitmapUtils;
import is.today.restaurants.utils.MediaUtils;
import is.today.restaurants.utils.UiUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.List;

public class AudioOverlayView extends View implements ITrackableOverlay, IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {

    /**
     * Bytes for at most two decoded pause frames at the first pause asset's size;
     * getMemoryEstimate reports it only while IN_VIEW or NEAR.
     */
    private final int _memoryEstimate;
    private final Article _article;
    private final AudioOverlay _overlay;
    /**
     * Frame lists for the orientation given to the constructor; either may be null or empty.
     */
    private final List<Asset> _playAssets;
    private final List<Asset> _pauseAssets;
    private final ThreadUtils _threadUtils;
    private final is.today.restaurants.image.BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;

    private final OverlayLifecycleDelegate _lifecycle;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    /**
     * Frame pipeline, all guarded by _swapLock: current is what onDraw paints, next is decoded but
     * not yet drawn, and swap is the previous current, handed to the next decode.
     */
    private BitmapFactory.Options _currentOptions = null;
    private Asset _currentAsset = null;
    private BitmapFactory.Options _nextOptions = null;
    private Asset _nextAsset = null;
    private BitmapFactory.Options _swapOptions = null;
    /**
     * Shared by the progress callback, the decode thread and onDraw, which run on different
     * threads.
     */
    private final Object _swapLock = new Object();
    private final Rect _canvasRect = new Rect();
    /**
     * Latest progress that arrived while a frame was pending; onDraw replays it after promoting
     * that frame.
     */
    private PendingProgressUpdate _pendingProgressUpdate = null;
    private AudioPlayable _audioPlayable = null;
    /**
     * Makes enableProgressUpdates act only on a real change, so repeated lifecycle callbacks do
     * not re-add blockers or recycle twice.
     */
    private boolean _progressUpdatesEnabled = false;

    public AudioOverlayView(
            Context appContext,
            Article article,
            AudioOverlay overlay,
            Orientation orientation,
            OverlayBindingActionService actionService,
            BackgroundExecutor executor,
            ActivityLifecycleService lifecycleService,
            ThreadUtils threadUtils,
            MediaUtils mediaUtils,
            MediaPlaybackManager mediaPlaybackManager,
            InstantViewingUtils instantViewingUtils,
            is.today.restaurants.image.BitmapFactory bitmapFactory,
            BitmapUtils bitmapUtils,
            SignalFactory signalFactory) {
        super(appContext);
        _article = article;
        _overlay = overlay;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _executor = executor;

        setContentDescription(_overlay.contentDescriptionForAutomation);

        // Pick the asset lists for the current orientation
        switch (orientation) {
            case PORTRAIT:
                _playAssets = _overlay.portraitPlayAssets;
                _pauseAssets = _overlay.portraitPauseAssets;
                break;
            case LANDSCAPE:
                _playAssets = _overlay.landscapePlayAssets;
                _pauseAssets = _overlay.landscapePauseAssets;
                break;
            default:
                // Only PORTRAIT and LANDSCAPE have asset lists; any other value fails
                // construction.
                throw new IllegalArgumentException("Unsupported orientation " + orientation + " for overlay " + _overlay.id);
        }

        // let's assume that play and pause are the same size, otherwise, we have a big problem with the backing store
        if (_pauseAssets != null && !_pauseAssets.isEmpty()) {
            Dimension dimension = _pauseAssets.get(0).size;
            // For example, ten pause frames give 2 times the estimated size of one frame, a single
            // frame gives 1 times, and a first frame without a size gives 0.
            _memoryEstimate = dimension == null ?
                    0 : Math.min(_pauseAssets.size(), 2) * bitmapUtils.getEstimatedBitmapSizeInBytes(dimension.width, dimension.height);
        } else {
            _memoryEstimate = 0;
        }

        // The background or focus playable is reused only when both the article id and the overlay
        // id match, so a recreated view reattaches to audio that is still playing instead of
        // starting a second player.
        if (_overlay.continuePlayingInBackground) {
            AudioPlayable backgroundAudioPlayable = mediaPlaybackManager.getBackgroundAudioPlayable();
            if (backgroundAudioPlayable != null
                    && backgroundAudioPlayable.getArticle().getId().equals(_article.getId())
                    && backgroundAudioPlayable.getAudioOverlay().id.equals(_overlay.id)) {
                _audioPlayable = backgroundAudioPlayable;
            }
        } else {
            IPlayableContent focusContent = mediaPlaybackManager.getFocusContent();
            if (focusContent instanceof AudioPlayable
                    && ((AudioPlayable) focusContent).getArticle().getId().equals(_article.getId())
                    && ((AudioPlayable) focusContent).getAudioOverlay().id.equals(_overlay.id)) {
                _audioPlayable = (AudioPlayable)focusContent;
            }
        }

        if (_audioPlayable == null) {
            OverlayTracker overlayTracker = new OverlayTracker(overlay, article, OverlayType.AUDIO);
            // The frame count passed is the pause list size, or 0 when that list is null.
            _audioPlayable = new AudioPlayable(
                    _article,
                    _overlay,
                    _pauseAssets == null ? 0 : _pauseAssets.size(),
                    overlayTracker,
                    threadUtils,
                    mediaUtils,
                    mediaPlaybackManager,
                    instantViewingUtils);
        }

        _lifecycle = new OverlayLifecycleDelegate(this, actionService, _overlay.autoStart, _overlay.autoStartDelay, executor, lifecycleService, signalFactory) {

            // Progress updates follow proximity: on for in view and near, off for far, outside and
            // exit far, which also frees the decoded bitmaps.
            @Override
            public void onInView() {
                super.onInView();
                enableProgressUpdates(true);
            }

            @Override
            public void onNear(int direction, WindowLocation relativePosition) {
                super.onNear(direction, relativePosition);
                enableProgressUpdates(true);
            }

            @Override
            public void onFar(int direction, WindowLocation relativePosition) {
                super.onFar(direction, relativePosition);
                enableProgressUpdates(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                enableProgressUpdates(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                enableProgressUpdates(false);
            }

            @Override
            public void onUnfocus() {
                // Unless the overlay keeps playing in the background, losing focus stops and frees
                // the player.
                super.onUnfocus();

                if (!_overlay.continuePlayingInBackground) {
                    _audioPlayable.getPlayDelegate().reset();
                    _audioPlayable.getPlayDelegate().release();
                }
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();
                // Auto start only fires from the beginning; a playable with progress above 0 is
                // left as it is. Tracking and play must run on the UI thread, so the call is
                // posted when this runs elsewhere.
                if (_audioPlayable.getProgress() <= 0) {
                    if (!_threadUtils.isMainThread()) {
                        _threadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _audioPlayable.getTracker().trackStart(true);
                                _audioPlayable.getPlayDelegate().play();
                            }
                        }, 0, false);
                    } else {
                        _audioPlayable.getTracker().trackStart(true);
                        _audioPlayable.getPlayDelegate().play();
                    }
                }
            }

            @Override
            public ReadyState getReadyState() {
                // Always reports full readiness.
                return ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker(Object visibilityBlocker) {
                // While audio is PLAYING the blocker is not registered and false is returned; in
                // other states the base class decides.
                if (_audioPlayable.getPlayDelegate().getPlayState() != IPlayable.PlayState.PLAYING) {
                    return super.addVisibilityBlocker(visibilityBlocker);
                }
                return false;
            }
        };

        _gestureListener =  new OnGestureListener.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent event) {
                // Claims the gesture only while IN_VIEW, so touches in other lifecycle states are
                // not consumed.
                return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    // The lifecycle delegate is told of the manual start before the play state is
                    // toggled.
                    _lifecycle.manuallyStart();
                    // We are sticking with simple PLAYING, PAUSED, RESET here
                    IPlayable playDelegate = _audioPlayable.getPlayDelegate();
                    switch (playDelegate.getPlayState()) {
                        case PAUSED:
                        case RESET:
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
                            playDelegate.play();
                            break;
                        case PLAYING:
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
                            playDelegate.pause();
                            break;
                        default:
                            // Any play state other than the three above throws rather than being
                            // ignored.
                            throw new IllegalStateException("Unhandled play state: " + playDelegate.getPlayState());
                    }
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Enabling removes this view as a visibility blocker and attaches the listener only if some
     * frame exists. Disabling adds the blocker back, detaches the listener, recycles the bitmaps
     * of all three option slots and clears both assets, so the next enable decodes from scratch.
     */
    private void enableProgressUpdates(boolean enable) {
        if (enable) {
            if (!_progressUpdatesEnabled) {
                _progressUpdatesEnabled = true;
                _lifecycle.removeVisibilityBlocker(this);
                if ((_playAssets != null && _playAssets.size() > 0)
                        || (_pauseAssets != null && _pauseAssets.size() > 0)) {
                    _audioPlayable.setProgressListener(_progressListener);
                }
            }
        } else {
            if (_progressUpdatesEnabled) {
                _progressUpdatesEnabled = false;
                _lifecycle.addVisibilityBlocker(this);
                _audioPlayable.setProgressListener(null);

                // The decode thread and onDraw may hold these same fields, so they are cleared
                // under the shared lock.
                synchronized (_swapLock) {
                    _nextAsset = null;
                    if (_nextOptions != null && _nextOptions.inBitmap != null) {
                        _nextOptions.inBitmap.recycle();
                        _nextOptions = null;
                    }
                    _nextOptions = null;

                    _currentAsset = null;
                    if (_currentOptions != null && _currentOptions.inBitmap != null) {
                        _currentOptions.inBitmap.recycle();
                        _currentOptions = null;
                    }
                    _currentOptions = null;

                    if (_swapOptions != null && _swapOptions.inBitmap != null) {
                        _swapOptions.inBitmap.recycle();
                        _swapOptions = null;
                    }
                }
            }
        }
    }

    /**
     * A single reused holder: a newer queued update overwrites an older one, so only the latest
     * progress is replayed.
     */
    private class PendingProgressUpdate {
        public boolean isPlaying;
        public int currentProgress;
        public int maxProgress;
    }

    private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener() {

        @Override
        public void onProgress(boolean isPlaying, int currentProgress, int maxProgress) {
            synchronized (_swapLock) {
                // Do not update the next asset when we haven't displayed the current or we are decoding the current
                if (_nextAsset != null || _nextOptions != null) {
                    // Queue so we can update the progress asset when we are next drawn
                    if (_pendingProgressUpdate == null) {
                        _pendingProgressUpdate = new PendingProgressUpdate();
                    }
                    _pendingProgressUpdate.isPlaying = isPlaying;
                    _pendingProgressUpdate.currentProgress = currentProgress;
                    _pendingProgressUpdate.maxProgress = maxProgress;
                    return;
                }

                _pendingProgressUpdate = null;

                List<Asset> assets;
                // Playing at progress 0 and any non-playing state use the play list; playing
                // beyond 0 uses the pause list.
                if (isPlaying) {
                    assets = currentProgress == 0 ? _playAssets : _pauseAssets;
                } else {
                    assets = _playAssets;
                }
                if (assets != null && !assets.isEmpty()) {
                    // For example, progress 30 of 120 with 8 frames gives 0.25 times 8, index 2;
                    // 120 of 120 gives 8, clamped to 7; a maxProgress of 0 or below gives index 0.
                    float progress = maxProgress <= 0 ? 0.0f : currentProgress / (float) maxProgress;
                    int index = (int) (progress * assets.size());
                    index = Math.max(0, Math.min(index, assets.size() - 1));
                    Asset asset = assets.get(index);
                    // A frame equal to the one shown or pending is skipped, so unchanged progress
                    // does not trigger a decode.
                    if (asset != null && asset != _nextAsset && asset != _currentAsset) {
                        _nextAsset = asset;
                        // Background decode the next asset
                        _executor.execute(_decodeRunnable);
                        DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s", isPlaying, currentProgress, maxProgress, _nextAsset.uri);
                    }
                }
            }
        }
    };

    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            // Grab the info we are decoding so we dont pull something new off the queue if an update comes in
            Asset asset;
            BitmapFactory.Options swapOptions;
            synchronized (_swapLock) {
                // The target asset and the swap options are taken under the lock, and the swap
                // slot is cleared so those options go to one decode only.
                asset = _nextAsset;
                if (asset == null) {
                    // Null when updates were disabled or the frame was already promoted by onDraw.
                    return;
                }
                swapOptions = _swapOptions;
                _swapOptions = null;
            }

            // Decoding happens outside the lock so onDraw and progress callbacks are not held up
            // by it.
            BitmapFactory.Options options = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, _lifecycle.getLifecycleState(), asset, swapOptions);
            synchronized (_swapLock) {
                // If updates were turned off during the decode, or the target frame changed,
                // nothing will draw or free the result, so its bitmap is recycled here.
                if (_progressUpdatesEnabled && _nextAsset == asset) {
                    // The result is kept only if updates are still on and the target has not
                    // changed since the snapshot.
                    _nextOptions = options;
                    // Requests a redraw from this background thread so onDraw promotes the new
                    // frame.
                    UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
                } else if (options.inBitmap != null) {
                    options.inBitmap.recycle();
                }
            }
        }
    };

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public OverlayTracker getTracker() {
        return _audioPlayable.getTracker();
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Ignores the requested layer type and reports false.
     */
    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Counts memory only in the states where progress updates are enabled and bitmaps can be
        // held.
        switch (lifecycleState) {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public Overlay getData() {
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

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type triggeringEvent) {
        // The action runs on the UI thread, and delegate.done is called there right after the
        // playable handles it.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                _audioPlayable.executeAction(action, delegate, triggeringEvent);
                delegate.done();
            }
        }, 0, false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Bitmap bitmap = null;

        synchronized (_swapLock) {
            // Promotes the decoded frame: the old current moves to the swap slot for the next
            // decode, and the next slots are cleared, which lets a replayed update start another
            // decode.
            if (_nextOptions != null) {
                bitmap = _nextOptions.inBitmap;
                _swapOptions = _currentOptions;
                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;
                _nextOptions = null;
                _nextAsset = null;
                if (_pendingProgressUpdate != null) {
                    // Queue another progress update
                    _progressListener.onProgress(_pendingProgressUpdate.isPlaying,
                            _pendingProgressUpdate.currentProgress,
                            _pendingProgressUpdate.maxProgress);
                }
            } else if (_currentOptions != null && _currentOptions.inBitmap != null) {
                bitmap = _currentOptions.inBitmap;
            }

            // Nothing is drawn once updates are disabled, even if a bitmap reference was picked
            // up.
            if (bitmap != null && _progressUpdatesEnabled) {
                // Aspect fit and centre: in a 300 by 200 view a 100 by 100 bitmap gives ratios 3
                // and 2, uses 2, draws 200 by 200 at x 50 and y 0.
                float viewRatio = (float) getMeasuredWidth() / (float) bitmap.getWidth();
                float cardRatio = (float) getMeasuredHeight() / (float) bitmap.getHeight();
                float ratio = Math.min(viewRatio, cardRatio);
                int scaledWidth = Math.round(bitmap.getWidth() * ratio);
                int scaledHeight = Math.round(bitmap.getHeight() * ratio);
                int x = Math.round((getMeasuredWidth() - scaledWidth) / 2);
                int y = Math.round((getMeasuredHeight() - scaledHeight) / 2);

                _canvasRect.set(x, y, x + scaledWidth, y + scaledHeight);
                canvas.drawBitmap(bitmap, null, _canvasRect, null);
            }
        }
    }
}
