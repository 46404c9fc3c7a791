/*
 * Plays a video overlay full screen, reading its position and play state from the shared folio
 * view model and writing them back. onCreate wires the video view, its controls and the signal
 * handlers. onResume prepares the view, onReady seeks to the stored time and may start playback,
 * and onPause saves progress and unprepares the view. State is stored quietly while the activity
 * runs and is dispatched to listeners once, in onDestroy, when finishing. Start, resume, pause and
 * stop events go to the overlay's tracker, with the stop event reported in onFinishedPlaying,
 * onStop or onDestroy depending on playInContext and on why the activity ends.
 */
package is.today.restaurants.content.overlays;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.analytics.overlays.VideoOverlayTracker;
import is.today.restaurants.content.delegates.IPlayable;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.VideoOverlay;
import is.today.restaurants.folioview.model.ContentViewModel;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.folioview.model.VideoOverlayViewModel;
import is.today.restaurants.instantviewing.InstantViewingUtils;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.DpsActivity;

import javax.inject.Inject;

public class FullscreenVideoActivity extends DpsActivity implements CustomVideoView.OnReadyListener,
        CustomVideoView.OnFinishedListener, CustomVideoView.OnErrorListener {
    @Inject FolioViewModel _folioViewModel;
    @Inject InstantViewingUtils _instantViewingUtils;
    
    private VideoOverlayViewModel _videoViewModel;
    private VideoOverlayTracker _tracker;
    private CustomVideoView _videoView = null;
    private CustomVideoControls _videoControls = null;
    /**
     * True until the first onReady, so an out-of-context video starts on its own only once; later
     * readies play only if the model says the video is playing.
     */
    private boolean _isFirstTimeBeingReady = true;
    /**
     * Set on each onResume and cleared once playback starts; while it is set, the first play tap
     * reports a start event before the resume event.
     */
    private boolean _needsAnalyticsStartEvent = false;    
    
    /**
     * Injection runs in the constructor, so _folioViewModel and _instantViewingUtils are set
     * before onCreate reads them.
     */
    public FullscreenVideoActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Retrieve state out of the model
        _videoViewModel = _folioViewModel.getFullscreenVideoOverlay();
        // Nothing can be wired without the overlay held by the folio view model, so creation fails
        // at once.
        if (_videoViewModel == null) {
            throw new IllegalStateException("View model did not contain the video overlay");
        }
        
        _tracker = _videoViewModel.getTracker();
        
        // Registered here and removed in onDestroy, so another sender stopping playback can close
        // this activity.
        _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

        VideoOverlay videoOverlay = _videoViewModel.model;
        
        // Setup the view
        setContentView(R.layout.fullscreen_video);
        
        _videoView = (CustomVideoView) findViewById(R.id.fullscreen_video_view);
        _videoView.setDataUri(_instantViewingUtils.getRemoteUriIfNecessary(videoOverlay.uri));
        
        // Allow the view to notify us when we can initiate play
        _videoView.addOnReadyListener(this);
        _videoView.addOnFinishedListener(this);
        _videoView.addOnErrorListener(this);
        
        _videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Taps show or hide the controls only when the overlay allows pausing; otherwise
                // the controls stay hidden for good.
                if (_videoViewModel.model.allowPause) {
                    toggleControlVisibility();
                }
			}
		});
        
        _videoControls = (CustomVideoControls) findViewById(R.id.fullscreen_video_controls);
        _videoControls.setCustomVideoView(_videoView);
        // Controls start hidden and are shown only through toggleControlVisibility.
        _videoControls.setVisibility(View.INVISIBLE);
        _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
        _videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
        _videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);
        
        // A video stopped at its finished position starts over
        if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {
            _videoViewModel.reset();
        }
    }

    @Override
    public void onReady() {
        // Runs after every prepare from onResume, so the stored position is restored after each
        // pause or rotation.
        int seekTime = _videoViewModel.getSeekTime();
        _videoView.seekTo(seekTime, true);
        _videoControls.setSeekBarProgress(seekTime);
        
        // If the user had it paused, let it remain that way
        if (_videoViewModel.isPlaying() || (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady)) {
        	// Start is reported here, so the first play tap must not report it again.
        	_needsAnalyticsStartEvent = false;
	        // Out of context the video is reported as started, with its duration; in context it is
	        // reported as resumed at the current progress.
	        if (!_videoViewModel.model.playInContext) {
	        	_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
	        } else {
	        	_tracker.trackVideoResume(_videoView.getProgress());
	        }
	        
        	_videoView.play();
        }

        // Cleared so a later ready, after onPause has set playing to false, leaves the video
        // paused.
        _isFirstTimeBeingReady = false;
    }

    @Override
    public void onFinishedPlaying() {
        // Outside of context, onDestroy reports the stop when the activity finishes.
        if (_videoViewModel.model.playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());
        }

        // Recording the end position lets onCreate recognise a finished video when it is opened
        // again and reset it to start over.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        
        _videoViewModel.reset();
        finish();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // State is saved before pause and unprepare so that the real position and play state are
        // captured.
        if (_videoView.isPrepared()) {
            // Store the state without dispatching it; onDestroy dispatches it when finishing.
            _videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO); 
            // Across a rotation or a finish the real play state is kept; when merely backgrounded
            // the video is marked paused, so onReady won't auto-play it on return.
            if (isChangingConfigurations() || isFinishing()) {
                _videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, ContentViewModel.DispatchChange.NO);
            } else {
            	_videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
            }
        }
        
        // Pause the video before unpreparing it
        if (_videoView.getState() == CustomVideoView.State.PLAYING) {
            // A pause event is reported only if the video was actually playing.
            _tracker.trackVideoPause(_videoView.getProgress());
            _videoView.pause();
        }
        
        _videoView.unprepare();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        _needsAnalyticsStartEvent = true;
        // Re-prepares the view that onPause unprepared; its ready callback then runs onReady.
        _videoView.prepare();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only a real finish dispatches; a configuration change destroys without dispatching, and
        // the recreated activity reads the stored values.
        if (isFinishing()) {
            // Dispatch the final state to listeners.
            _videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
            _videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);
            
	        // A finishing out-of-context video reports its stop here rather than in
	        // onFinishedPlaying or onStop.
	        if (!_videoViewModel.model.playInContext) {
	        	_tracker.trackVideoStop(_videoView.getProgress());
	        }
        }

        _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
        _videoView.close();
    }
    
    @Override
    public void finish() {
        super.finish();
        // Turn off the transition animation
        overridePendingTransition(0, 0);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Rebuild the activity for the new intent.
        recreate();
    }
    
    @Override
    public void onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);
        // An error is handled like reaching the end: the finished position is stored, the model is
        // reset and the activity closes.
        onFinishedPlaying();
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The event is dispatched first, so the controls receive it whatever the timer change.
        boolean returnVal = super.dispatchTouchEvent(event);

        // Disable the hide timer while the user is actively interacting with the controls.
        if (_videoControls.getVisibility() == View.VISIBLE) {
            // A finger held down keeps the controls visible; lifting it restarts the auto-hide
            // timer.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                _videoControls.setHideTimerEnabled(false);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                _videoControls.setHideTimerEnabled(true);
            }
        }
        
        return returnVal;
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Report the stop unless the activity is finishing or changing configuration.
        if (!isChangingConfigurations() && !isFinishing()) {
            // Going to the background counts as a stop; a configuration change is not one, and a
            // finish is reported elsewhere.
            _tracker.trackVideoStop(_videoView.getProgress());
        }
    }

    /**
     * In full screen mode the fullscreen button leaves full screen by closing the activity.
     */
    private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            finish();
        }
    };
    
    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        
        @Override
        public void onDispatch(Object sender) {
            // Changes made by this activity's own view are ignored; when another sender stops
            // playback, the full screen view closes.
            if (sender != _videoView && _videoViewModel.isPlaying() == false) {
                _videoView.close();
                finish();
            }
        }
        
    };
    
    private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(IPlayable.PlayState value) {
            if (value == IPlayable.PlayState.PLAYING) {
            	// The first play after a resume with no auto-start in onReady reports the start
            	// events before the resume.
            	if (_needsAnalyticsStartEvent) {
            		_needsAnalyticsStartEvent = false;
            		
        	        _tracker.trackStart(false);
	                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        		}
            	
                _tracker.trackVideoResume(_videoView.getProgress());
                _videoView.play();
            } else if (value == IPlayable.PlayState.PAUSED) {
                _tracker.trackVideoPause(_videoView.getProgress());
                _videoView.pause();
            } else {
                // The toggle button is expected to send only PLAYING or PAUSED.
                throw new IllegalArgumentException("Unexpected play state: " + value);
            }
        }
    };
    
    private void toggleControlVisibility() {
        _tracker.trackStart(false);
        
        // The hide timer is stopped before hiding and started after showing, so it runs only while
        // the controls are visible.
        if (_videoControls.getVisibility() == View.VISIBLE) {
            _videoControls.setHideTimerEnabled(false);
            _videoControls.setVisibility(View.INVISIBLE);
        } else {
            _videoControls.setVisibility(View.VISIBLE);
            _videoControls.setHideTimerEnabled(true);
        }
        
    }
    
}
