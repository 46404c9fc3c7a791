/*
 * Shows one video overlay in an article page as a sized frame. It either plays the video inline in
 * a CustomVideoView with controls, when the model's playInContext is set, or hands it to
 * FullscreenVideoActivity. Playback requests go through a ContentPlayDelegate subclass: each
 * overridden call runs the base logic first, then posts the matching private method of this view
 * to the UI thread. An OverlayLifecycleDelegate subclass drives loading from page position:
 * prepare when near or in view, autostart, and unload when far or unfocused. Seek time and playing
 * state are shared with VideoOverlayViewModel through signals, and each handler ignores changes
 * whose changer is this view's own video view.
 */
package is.today.restaurants.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.analytics.overlays.ITrackableOverlay;
import is.today.restaurants.analytics.overlays.OverlayTracker;
import is.today.restaurants.analytics.overlays.VideoOverlayTracker;
import is.today.restaurants.content.IPlayableContent;
import is.today.restaurants.content.MediaPlaybackManager;
import is.today.restaurants.content.delegates.ContentPlayDelegate;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.content.delegates.IPlayable;
import is.today.restaurants.content.overlays.binding.IOverlayActionTarget;
import is.today.restaurants.content.overlays.binding.OverlayBindingActionService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.OnEventOverlayBinding;
import is.today.restaurants.foliomodel.OverlayAction;
import is.today.restaurants.foliomodel.PauseOverlayAction;
import is.today.restaurants.foliomodel.StartOverlayAction;
import is.today.restaurants.foliomodel.StopOverlayAction;
import is.today.restaurants.foliomodel.VideoOverlay;
import is.today.restaurants.folioview.controller.WindowLocation;
import is.today.restaurants.folioview.gesture.FolioViewGestureDetector;
import is.today.restaurants.folioview.gesture.HasOnDoubleTapListener;
import is.today.restaurants.folioview.gesture.HasOnGestureListener;
import is.today.restaurants.folioview.gesture.OnGestureListener;
import is.today.restaurants.folioview.model.ContentViewModel;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.folioview.model.VideoOverlayViewModel;
import is.today.restaurants.instantviewing.InstantViewingUtils;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.ActivityLifecycleService;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Captive Folio content view which displays based on a VideoOverlay element
 */
public class VideoOverlayView extends FrameLayout implements ITrackableOverlay, IPlayableContent, CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnReadyListener, IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {

    /**
     * These three views stay null if initView finds no bounds for the orientation; _videoView is
     * also left null when the overlay does not play inline.
     */
    private CustomVideoView _videoView = null;
    private CustomVideoControls _videoControls = null;
    private View _videoContainer = null;
    /**
     * Guards prepare and unload so the two view-model handlers are added at most once and removed
     * only when added.
     */
    private boolean _listeningToViewModel = false;
    /**
     * Pending completion callback from a Start action; play, reset, a new Start and onError cancel
     * it, while onFinishedPlaying marks it done.
     */
    private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;
    /**
     * Set by play and cleared by reset; while false, onReady pulls the view model's seek time into
     * the video, and a single tap starts playback instead of toggling.
     */
    private boolean _hasPlayedSinceLastReset = false;
    /**
     * True only for the duration of launchFullScreenActivity, so a release that runs meanwhile
     * does not record a video stop.
     */
    private boolean _launchingFullScreen = false;
    private final Article _article;
    private final VideoOverlayViewModel _videoViewModel;
    private final Orientation _orientation;
    private final VideoOverlayTracker _tracker;
    private final ContentPlayDelegate _playDelegate;
    private final OverlayLifecycleDelegate _lifecycleDelegate;

    @Inject
    FolioViewGestureDetector _gestureDetector;

    @Inject
    FolioViewModel _folioViewModel;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    MediaPlaybackManager _mediaManager;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    InstantViewingUtils _instantViewingUtils;

    public VideoOverlayView(Context context, Article article, VideoOverlayViewModel videoViewModel, Orientation orientation, OverlayBindingActionService actionService, ActivityLifecycleService lifecycleService, SignalFactory signalFactory) {
        super(context);

        _article = article;
        _videoViewModel = videoViewModel;
        _orientation = orientation;

        // Injection must come before initView, which uses _instantViewingUtils, and before the
        // lifecycle delegate is built with _executor; the handler fields below are already
        // initialized here because field initializers run right after super(context).
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _tracker = _videoViewModel.getTracker();

        initView();

        // The content description is applied only when the model supplies one; otherwise the view
        // keeps its default.
        if (((VideoOverlay)_videoViewModel.model).contentDescriptionForAutomation != null)
            setContentDescription(((VideoOverlay)_videoViewModel.model).contentDescriptionForAutomation);

        _playDelegate = new ContentPlayDelegate(this) {
            @Override
            public boolean play() {
                // An overlay that does not play inline reports success even when the base delegate
                // refuses, so the full-screen launch is still attempted; the posted play() still
                // only acts when the lifecycle state is IN_VIEW.
                boolean result = super.play() || !((VideoOverlay) _videoViewModel.model).playInContext;
                if (result) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.play();
                        }
                    });
                }
                return result;
            }

            @Override
            public boolean pause() {
                boolean result = super.pause();
                if (result) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.pause();
                        }
                    });
                }
                return result;
            }

            @Override
            public void release() {
                super.release();
                // Unlike the other overrides, release posts the view's release unconditionally,
                // since the base method returns no result to check.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoOverlayView.this.release();
                    }
                });
            }

            @Override
            public boolean reset() {
                boolean result = super.reset();
                if (result) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.reset();
                        }
                    });
                }
                return result;
            }

            @Override
            public boolean changeVolume(float volume) {
                return super.changeVolume(volume);
            }
        };

        // Receives the model's autoStart flag and delay, so onAutoStart fires only for overlays
        // authored to start on their own, after that delay.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, actionService, videoViewModel.model.autoStart, videoViewModel.model.autoStartDelay, _executor, lifecycleService, signalFactory) {
            @Override
            public void onNear(int direction, WindowLocation windowLocation) {
                super.onNear(direction, windowLocation);
                // Near and in-view both call prepare; its guard flag makes the second call a
                // no-op.
                VideoOverlayView.this.prepare();
            }

            @Override
            public void onInView() {
                super.onInView();
                _tracker.trackView();
                VideoOverlayView.this.prepare();
            }

            @Override
            public void onAutoStart() {
                _tracker.trackStart(true);
                // Goes through the play delegate rather than the private play so the base
                // delegate's state stays in step and the work lands on the UI thread.
                VideoOverlayView.this.getPlayDelegate().play();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                VideoOverlayView.this.unload();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // The reset runs before unload, so the rewind and the video-stop tracking happen
                // while the video view is still open.
                _playDelegate.reset();
                VideoOverlayView.this.unload();
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }

            // Only add a visibility blocker while the video isn't playing
            @Override
            public boolean addVisibilityBlocker(Object subject) {
                // When the video is playing, the && short-circuits and super is never called, so
                // no blocker is recorded.
                return _playDelegate.getPlayState() != IPlayable.PlayState.PLAYING && super.addVisibilityBlocker(subject);
            }
        };

        // A view model that already reports playing, such as one shared with another view, makes
        // this new view resume playback as soon as it is built.
        if (_videoViewModel.isPlaying())
            _playDelegate.play();
    }

    private void initView() {
        // Bounds come from the model for the current orientation; their width and height size both
        // the layout and the video surface.
        Rect windowBounds = _orientation == Orientation.PORTRAIT
                ? ((VideoOverlay)_videoViewModel.model).portraitBounds
                : ((VideoOverlay)_videoViewModel.model).landscapeBounds;

        if (windowBounds == null) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
            return;
        }

        setLayoutParams(new FrameLayout.LayoutParams(windowBounds.width(), windowBounds.height()));

        inflate(getContext(), R.layout.video_overlay_layout, this);

        _videoControls = (CustomVideoControls)this.findViewById(R.id.videoControls);

        // Only inline playback wires the video view, its listeners and the control signals; a
        // full-screen-only overlay inflates the same layout but leaves _videoView null.
        if (((VideoOverlay)_videoViewModel.model).playInContext) {
            _videoView = (CustomVideoView)this.findViewById(R.id.videoView);

            _videoView.setDataUri(_instantViewingUtils.getRemoteUriIfNecessary(((VideoOverlay)_videoViewModel.model).uri));
            _videoView.addOnFinishedListener(this);
            _videoView.addOnReadyListener(this);
            _videoView.addOnErrorListener(this);
            _videoView.addOnPlayStateChangeListener(this);

            _videoView.setSize(new Dimension(windowBounds.width(), windowBounds.height()));

            _videoControls.setCustomVideoView(_videoView);

            _videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
            _videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);

            _videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
        }

        _videoContainer = this.findViewById(R.id.content);

        // Video and controls start hidden; playVideo reveals the container, and taps or the
        // controls reveal the controls.
        _videoContainer.setVisibility(View.INVISIBLE);
        _videoControls.setVisibility(INVISIBLE);
    }

    private void prepare() {
        // Listening to the view model matters only for inline playback, because it keeps the
        // embedded player in step with seek and play changes made elsewhere.
        if (((VideoOverlay)_videoViewModel.model).playInContext && !_listeningToViewModel) {
            _videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
            _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
            _listeningToViewModel = true;
        }
    }

    public void unload() {
        if (((VideoOverlay)_videoViewModel.model).playInContext) {
            // close runs whenever the overlay plays inline, even if prepare never registered the
            // handlers.
            _videoView.close();
            if (_listeningToViewModel) {
                _videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
                _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
                _listeningToViewModel = false;
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        return 0;
    }

    private void play() {
        // Requests that arrive while the overlay is not IN_VIEW are dropped silently, including
        // posted ones from the play delegate.
        if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
            _tracker.trackStart(false);
            if (_currentExecutionDelegate != null) {
                _currentExecutionDelegate.cancel();
                _currentExecutionDelegate = null;
            }
            _hasPlayedSinceLastReset = true;
            // The lifecycle delegate is told playback was started by hand before the video itself
            // starts.
            _lifecycleDelegate.manuallyStart();
            if (((VideoOverlay)_videoViewModel.model).playInContext) {
                playVideo();
            }
            else {
                launchFullScreenActivity();
            }
        }
    }

    private void launchFullScreenActivity() {
        // The playing flag passed on is derived as follows: a full-screen-only overlay always
        // passes true; an inline overlay uses the player's real state once prepared, else the view
        // model's flag. For example, an inline video paused at 30 s passes false with seek 30000.
        boolean isPlaying = _videoViewModel.isPlaying();

        if (((VideoOverlay)_videoViewModel.model).playInContext) {
            if(_videoView.isPrepared())
                isPlaying = _videoView.getState() == CustomVideoView.State.PLAYING;
            _videoView.pause();
        }
        else {
            isPlaying = true;
        }

        _launchingFullScreen = true;
        // Clearing media focus and writing with DispatchChange.NO hands state to the full-screen
        // activity without waking this view's own signal handlers.
        _mediaManager.setFocusContent(null);
        _videoViewModel.setPlaying(isPlaying, _videoView, ContentViewModel.DispatchChange.NO);
        _videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, ContentViewModel.DispatchChange.NO);

        // The folio view model must hold this overlay before startActivity so the activity can
        // find which video to play; REORDER_TO_FRONT reuses an existing activity instance instead
        // of stacking a new one.
        _folioViewModel.setFullscreenVideoOverlay(_videoViewModel);
        Intent fullScreenIntent = new Intent(getContext(), FullscreenVideoActivity.class);
        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getContext().startActivity(fullScreenIntent);
        _launchingFullScreen = false;
    }

    private void playVideo() {
        _videoContainer.setVisibility(View.VISIBLE);
        // Start is tracked here only when the player is already prepared; an unprepared player is
        // tracked later in onReady once it is READY and playing.
        if (_videoView.getState() != CustomVideoView.State.UNPREPARED)
            _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        _videoView.play();
    }

    private void pause() {
        if (((VideoOverlay) _videoViewModel.model).playInContext) {
            _videoView.pause();
        }
        // Dispatching with the video view as changer lets _isPlayingChangedHandler ignore this
        // echo while other listeners still see the pause.
        _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.YES);
    }

    private void release() {
        if (((VideoOverlay)_videoViewModel.model).playInContext) {
            // A never-prepared player or a hand-off to full screen produces no stop event.
            if (_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen)
                _tracker.trackVideoStop(_videoView.getProgress());
            _videoView.unprepare();
        }
    }

    private void reset() {
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }
        _hasPlayedSinceLastReset = false;
        if (((VideoOverlay)_videoViewModel.model).playInContext) {
            // Stop is tracked at the current progress before rewinding to 0 and hiding video and
            // controls, so the reported position is where playback actually ended.
            _tracker.trackVideoStop(_videoView.getProgress());
            _videoView.pause();
            _videoView.seekTo(0, false);
            _videoControls.setVisibility(View.INVISIBLE);
            _videoContainer.setVisibility(View.INVISIBLE);
        }
        _videoViewModel.reset();
    }

    @Override
    public void onFinishedPlaying() {
        if (((VideoOverlay)_videoViewModel.model).playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());
        }
        // Stores the end position that the toggle handler and the seek handler compare against to
        // detect a finished video.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        // hideWhenFinishedPlaying chooses between a full reset, which hides and rewinds, and a
        // pause on the last frame.
        if (((VideoOverlay)_videoViewModel.model).hideWhenFinishedPlaying) {
            _playDelegate.reset();
        } else {
            _playDelegate.pause();
        }
        if (_currentExecutionDelegate != null) {
            // A pending Start action counts as completed only here, when playback reaches its end.
            _currentExecutionDelegate.done();
            _currentExecutionDelegate = null;
        }
    }

    @Override
    public VideoOverlay getData() {
        return (VideoOverlay)_videoViewModel.model;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public void onReady() {
        // Covers the case where playVideo skipped tracking because the player was not yet
        // prepared.
        if (((VideoOverlay)_videoViewModel.model).playInContext && _videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying())
            _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());

        // only sync the seek position if nothing has played since the last reset
        if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress())
            _videoView.seekTo(_videoViewModel.getSeekTime(), true);
    }

    @Override
    public void executeAction(OverlayAction action, final ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type interactionType) {
        if (action instanceof StartOverlayAction) {
            // A Start on a video already playing inline is ignored, and its delegate is never
            // stored or settled.
            if (!((VideoOverlay)_videoViewModel.model).playInContext || !_videoView.isPlaying()) {
                if (_currentExecutionDelegate != null) {
                    _currentExecutionDelegate.cancel();
                }
                // The stored delegate is later settled by whichever of play, reset, a new Start,
                // onError or onFinishedPlaying runs first.
                _currentExecutionDelegate = executionDelegate;
                post(new Runnable() {
                    @Override
                    public void run() {
                        _playDelegate.play();
                    }
                });
            }
        }
        else if (action instanceof PauseOverlayAction) {
            // Pause and Stop report done at once, before the posted call has run on the view's
            // message queue.
            post(new Runnable() {
                @Override
                public void run() {
                    _playDelegate.pause();
                }
            });
            executionDelegate.done();
        }
        else if (action instanceof StopOverlayAction) {
            post(new Runnable() {
                @Override
                public void run() {
                    _playDelegate.reset();
                }
            });
            executionDelegate.done();
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        // The same listener instance serves both the gesture and the double-tap interfaces.
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(IPlayable.PlayState playState) {
            // The controls dispatch the requested state; any value other than PLAYING or PAUSED is
            // rejected with an exception.
            if (playState == IPlayable.PlayState.PLAYING) {
                // if they clicked it while it's finished, start it from the beginning again
                if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime())
                    _videoView.seekTo(0, true);
                _playDelegate.play();
            }
            else if (playState == IPlayable.PlayState.PAUSED) {
                _playDelegate.pause();
            }
            else {
                throw new IllegalArgumentException("Unexpected play state: " + playState);
            }
        }
    };

    private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            launchFullScreenActivity();
        }
    };

    private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView data) {
            // Claims media focus for this overlay whenever the video view builds a new
            // MediaPlayer.
            _mediaManager.setFocusContent(VideoOverlayView.this);
        }
    };

    private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView changer) {
            // Seeks caused by this view's own player are skipped, so a seek is not echoed back
            // into the player.
            if (changer != _videoView) {
                // follow seek changes made elsewhere, unless playback finished and the overlay hides when done
                if (_videoViewModel.getSeekTime() != _videoViewModel.getFinishedSeekTime() || !((VideoOverlay)_videoViewModel.model).hideWhenFinishedPlaying) {
                    int seekTimeMS = _videoViewModel.getSeekTime();
                    _videoView.seekTo(seekTimeMS, true);
                    _videoControls.setSeekBarProgress(seekTimeMS);
                }
                else {
                    // At the finished point with hide-when-finished set, the reset hides the
                    // overlay instead of seeking to the end.
                    _playDelegate.reset();
                }
            }
        }
    };

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra, ((VideoOverlay)_videoViewModel.model).id);
        // Any pending Start action is cancelled, not completed, when playback fails.
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }
        // Unload and rewind happen only if the play delegate accepted the pause; otherwise the
        // error is only logged.
        if (_playDelegate.pause()) {
            unload();
            _videoView.seekTo(0, false);
        }
    }

    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        @Override
        public void onDispatch(Object changer) {
            if (changer != _videoView) {
                // Playing state set elsewhere restarts playback only for inline overlays; any
                // other change, including to playing for a full-screen-only overlay, pauses.
                if (_videoViewModel.isPlaying() && ((VideoOverlay)_videoViewModel.model).playInContext)
                    _playDelegate.play();
                else
                    _playDelegate.pause();
            }
        }
    };

    @Override
    public OverlayLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    @Override
    public void onPlayStateChange(Playing playState) {
        if (((VideoOverlay)_videoViewModel.model).playInContext) {
            // Native player state changes are pushed into the play delegate so its state and the
            // tracker follow pauses and resumes started from the player itself.
            if (playState == Playing.NO) {
                _playDelegate.pause();
                _tracker.trackVideoPause(_videoView.getProgress());
            }
            else {
                _playDelegate.play();
                _tracker.trackVideoResume(_videoView.getProgress());
            }
        }
    }

    @Override
    public void onWindowSystemUiVisibilityChanged(int systemUiVisibility) {
        // On Jelly Bean, invalidate a playing video shortly after the system UI goes fullscreen to keep it from freezing
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN &&
                _videoView != null &&
                _videoView.isPlaying() &&
                (systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
            // The posted runnable does not recheck isPlaying, so after 400 ms it invalidates even
            // if playback has since stopped.
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
                    _videoView.invalidate();
                }

            }, 400);
        }
    }

    // Keeps the video controls from auto-hiding while touched and handles taps on the overlay
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Touching visible controls stops their hide timer; onUp starts it again.
            if (_videoControls.getVisibility() == VISIBLE) {
                _videoControls.setHideTimerEnabled(false);
            }
            return true; // return true so that the gesture detector knows we handled this
        }

        @Override
        public boolean onUp(MotionEvent e) {
            if (_videoControls.getVisibility() == VISIBLE) {
                _videoControls.setHideTimerEnabled(true);
            }
            return false; //false so that child can handle as well
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // With allowPause off, an inline autostart video ignores taps by returning false; any
            // other combination is logged as invalid and falls through to normal handling.
            if (!((VideoOverlay) _videoViewModel.model).allowPause) {
                if (((VideoOverlay) _videoViewModel.model).playInContext && ((VideoOverlay) _videoViewModel.model).autoStart)
                    return false;
                DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
            }

            // Taps toggle only after inline playback has begun; before that, or for a
            // full-screen-only overlay, a tap always requests play.
            if ( ((VideoOverlay) _videoViewModel.model).playInContext && _hasPlayedSinceLastReset) {
                if (!((VideoOverlay) _videoViewModel.model).allowPause) {
                    if (((VideoOverlay) _videoViewModel.model).playInContext && ((VideoOverlay) _videoViewModel.model).autoStart)
                        return false;
                    DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
                }

                // With showControlsByDefault the tap shows or hides the controls and is tracked as
                // a start; otherwise it toggles between play and pause from the player's actual
                // state.
                if (((VideoOverlay) _videoViewModel.model).showControlsByDefault) {

                    _tracker.trackStart(false);

                    int currentVisibility = _videoControls.getVisibility();
                    int newVisibility = (currentVisibility == VISIBLE) ? INVISIBLE : VISIBLE;

                    _videoControls.setVisibility(newVisibility);

                    // Visibility is read back after setting, and the hide timer is re-armed only
                    // when the controls ended up visible.
                    if (_videoControls.getVisibility() == View.VISIBLE)
                        _videoControls.setHideTimerEnabled(true);
                }
                else {
                    if (_videoView.getState() == CustomVideoView.State.PLAYING)
                        _playDelegate.pause();
                    else
                        _playDelegate.play();
                }
            }
            else {
                _playDelegate.play();
            }

            return true;
        }
    };
}
