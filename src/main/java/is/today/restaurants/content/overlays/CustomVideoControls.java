/*
 * Overlay of playback controls for a CustomVideoView: a play/pause button, a fullscreen button and
 * a seek bar. The two buttons do not drive the video themselves. They dispatch signals carrying
 * the requested play state or a fullscreen click for an owner to act on. Seek-bar drags call
 * seekTo, pause and play on the view directly. Ready, progress and play-state callbacks from the
 * attached view keep the seek bar and button icon in step. Each interaction restarts a 4000 ms
 * timer that hides the overlay, and nothing reacts to clicks or seeks until setCustomVideoView has
 * been called.
 */
package is.today.restaurants.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.content.delegates.IPlayable;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;

import javax.inject.Inject;

public class CustomVideoControls extends FrameLayout
        implements SeekBar.OnSeekBarChangeListener,
        CustomVideoView.OnPlayStateChangeListener,
        CustomVideoView.OnProgressListener,
        CustomVideoView.OnReadyListener {

    public enum FullscreenState {YES, NO}

    @Inject SignalFactory _signalFactory;

    private CustomVideoView _videoView;
    private ImageButton _togglePlayButton;
    private ImageButton _fullscreenButton;
    private SeekBar _seekBar;
    private boolean _wasPlaying;

    /**
     * Position to apply once the video is ready; onReady reapplies it after setting the seek bar's
     * max, so a value stored before the duration is known is not lost.
     */
    private int _seekToWhenReady = 0;

    /**
     * Uses INVISIBLE rather than GONE, so the overlay keeps its layout space while hidden.
     */
    private Runnable _hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.INVISIBLE);
        }
    };

    private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
    private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;

    public CustomVideoControls(Context context) {
        super(context);

        // Injection has to come first, because _signalFactory is null until it runs and the
        // signals below are created from it.
        MainApplication
            .getApplication()
            .getApplicationGraph()
            .inject(this);

        _togglePlayClickedSignal = _signalFactory.<IPlayable.PlayState>createSignal();
        _fullscreenClickedSignal = _signalFactory.<Void>createSignal();

        initView();
    }

    public CustomVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);

        ((MainApplication)context.getApplicationContext())
            .getApplicationGraph()
            .inject(this);

        _togglePlayClickedSignal = _signalFactory.<IPlayable.PlayState>createSignal();
        _fullscreenClickedSignal = _signalFactory.<Void>createSignal();

        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.video_controls, this);

        _togglePlayButton = (ImageButton)findViewById(R.id.toggle_playback);
        _togglePlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the opposite of the current state: a playing video yields PAUSED and
                // anything else yields PLAYING; the listener that receives the signal decides what
                // actually happens.
                if (null != _videoView) {
                    if (_videoView.isPlaying()) {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
                    } else {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
                    }
                    setHideTimerEnabled(true);
                }
            }
        });

        _fullscreenButton = (ImageButton)findViewById(R.id.fullscreen_btn);
        _fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _fullscreenClickedSignal.dispatch(null);
                setHideTimerEnabled(true);
            }
        });

        _seekBar = (SeekBar)findViewById(R.id.seekbar);
        _seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * The previous view loses these listeners so it stops updating this overlay; the new view must
     * be non-null because it is dereferenced at once.
     */
    public void setCustomVideoView(CustomVideoView videoView) {
        if (null != _videoView) {
            _videoView.removeOnReadyListener(this);
            _videoView.removeOnProgressListener(this);
            _videoView.removeOnPlayStateChangeListener(this);
        }

        _videoView = videoView;
        _videoView.addOnReadyListener(this);
        _videoView.addOnProgressListener(this);
        _videoView.addOnPlayStateChangeListener(this);
    }

    public int getSeekBarProgress() {
        return _seekBar.getProgress();
    }

    public void setSeekBarProgress(int progress) {
        _seekToWhenReady = progress;
        _seekBar.setProgress(progress);
    }

    /**
     * Works only while visible, and removes any pending hide before posting, so repeated
     * interactions push the deadline back instead of stacking: clicks at 0 s and 3 s hide the
     * controls at 7 s.
     */
    public void setHideTimerEnabled(boolean enabled) {
        if (getVisibility() == View.VISIBLE) {
            if (enabled) {
                removeCallbacks(_hideControlsRunnable);
                postDelayed(_hideControlsRunnable, 4000);
            } else {
                removeCallbacks(_hideControlsRunnable);
            }
        }
    }

    void setFullscreenState(FullscreenState state) {
        // Null is rejected explicitly; when the state is YES the button shows the collapse icon,
        // otherwise the expand icon.
        if (null == state) {
            throw new IllegalArgumentException("State must be non-null!");
        }

        if (state == FullscreenState.YES) {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_journal_fullscreen_collapse));
        } else {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_journal_fullscreen_expand));
        }
    }

    Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
        return _togglePlayClickedSignal;
    }

    Signal<Void> getFullscreenClickedSignal() {
        return _fullscreenClickedSignal;
    }

    @Override
    public void onReady() {
        if (null != _videoView) {
            // Progress values share the units of getDuration, so with a duration of 60000 and a
            // stored 30000 the thumb sits at the midpoint.
            _seekBar.setMax(_videoView.getDuration());
            _seekBar.setProgress(_seekToWhenReady);
        }
    }

    @Override
    public void onProgress(int progress) {
        _seekBar.setProgress(progress);
    }

    @Override
    public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playing) {
        Resources res = getResources();

        if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.YES) {
            _togglePlayButton.setImageDrawable(res.getDrawable(R.drawable.btn_journal_pause));
        } else {
            _togglePlayButton.setImageDrawable(res.getDrawable(R.drawable.btn_journal_play));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; updates made by onProgress and onReady arrive with fromUser false
        // and must not be sent back to the video.
        if (null != _videoView && fromUser) {
            _videoView.seekTo(_seekBar.getProgress(), true);
            setHideTimerEnabled(true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (null != _videoView) {
            // The video is paused for the whole drag, and the flag records whether playback should
            // resume afterwards.
            if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                _wasPlaying = true;
            }
            _videoView.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (null != _videoView) {
            // Playback resumes only if the video was playing when the drag began, and the flag is
            // cleared so the next drag starts from false.
            if (_wasPlaying) {
                _videoView.play();
            }
            _wasPlaying = false;
        }
    }
}
