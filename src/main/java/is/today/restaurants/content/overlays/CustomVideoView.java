package is.today.restaurants.content.overlays;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import is.today.restaurants.MainApplication;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The surface a video overlay, its controls and the full-screen video activity play a video on,
 * over a MediaPlayer. prepare() makes the player and loads the data URI; play() on an unprepared
 * view prepares it first and starts once it is ready. Listeners hear when the video is ready (after
 * every prepare), starts or stops playing, makes progress, finishes or fails. All calls and
 * callbacks are on the UI thread.
 */
public class CustomVideoView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * A video that is still loading is UNPREPARED: nothing of it can be shown or measured yet.
     */
    public enum State {
        UNPREPARED, READY, PLAYING
    }

    public interface OnErrorListener {
        void onError(MediaPlayer mediaPlayer, int what, int extra);
    }

    public interface OnFinishedListener {
        void onFinishedPlaying();
    }

    public interface OnReadyListener {
        void onReady();
    }

    public interface OnProgressListener {
        /** @param progress the position in milliseconds */
        void onProgress(int progress);
    }

    public interface OnPlayStateChangeListener {
        enum Playing {
            YES, NO
        }

        void onPlayStateChange(Playing playing);
    }

    /** How often progress listeners hear the position while the video plays. */
    private static final int PROGRESS_INTERVAL_MS = 250;

    @Inject SignalFactory _signalFactory;

    private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;

    private final List<OnErrorListener> _errorListeners = new ArrayList<OnErrorListener>();
    private final List<OnFinishedListener> _finishedListeners = new ArrayList<OnFinishedListener>();
    private final List<OnReadyListener> _readyListeners = new ArrayList<OnReadyListener>();
    private final List<OnProgressListener> _progressListeners = new ArrayList<OnProgressListener>();
    private final List<OnPlayStateChangeListener> _playStateChangeListeners = new ArrayList<OnPlayStateChangeListener>();

    private final Handler _handler = new Handler(Looper.getMainLooper());

    private Uri _dataUri = null;
    private Dimension _size = null;
    private MediaPlayer _mediaPlayer = null;
    private State _state = State.UNPREPARED;
    /** Set by play() until the video starts, or until pause() or a failure. */
    private boolean _playWhenReady = false;
    /** The position while there is no player, applied once the next one is ready. */
    private int _position = 0;
    private int _duration = 0;
    private SurfaceHolder _surfaceHolder = null;

    private final Runnable _progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (_state == State.PLAYING) {
                dispatchProgress(getProgress());
                _handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public CustomVideoView(Context context) {
        this(context, null);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        MainApplication.getApplication().getApplicationGraph().inject(this);

        _creatingMediaPlayerSignal = _signalFactory.createSignal();
        getHolder().addCallback(this);
    }

    // region Setup

    public void setDataUri(Uri uri) {
        if (uri == null ? _dataUri != null : !uri.equals(_dataUri)) {
            unprepare();
            _position = 0;
        }
        _dataUri = uri;
    }

    /**
     * The size the view takes, whatever its layout asks for.
     */
    public void setSize(Dimension size) {
        _size = size;
        requestLayout();
    }

    /**
     * Dispatched with this view whenever it makes a new MediaPlayer.
     */
    public Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
        return _creatingMediaPlayerSignal;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (_size != null && _size.isValid()) {
            setMeasuredDimension(_size.width, _size.height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    // endregion

    // region Playback

    /**
     * Makes a player and loads the data URI. Listeners hear onReady once it is loaded.
     */
    public void prepare() {
        if (_mediaPlayer != null) {
            return;
        }
        if (_dataUri == null) {
            DpsLog.w(DpsLogCategory.VIDEO, "CustomVideoView.prepare: no data URI");
            return;
        }

        _mediaPlayer = new MediaPlayer();
        _creatingMediaPlayerSignal.dispatch(this);
        _mediaPlayer.setOnPreparedListener(_preparedListener);
        _mediaPlayer.setOnCompletionListener(_completionListener);
        _mediaPlayer.setOnErrorListener(_errorListener);
        if (_surfaceHolder != null) {
            _mediaPlayer.setDisplay(_surfaceHolder);
        }
        try {
            _mediaPlayer.setDataSource(getContext(), _dataUri);
            _mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            DpsLog.e(DpsLogCategory.VIDEO, e, "Cannot open video %s", _dataUri);
            final MediaPlayer mediaPlayer = _mediaPlayer;
            releasePlayer();
            _playWhenReady = false;
            dispatchError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Releases the player, keeping the position for the next prepare.
     */
    public void unprepare() {
        if (_mediaPlayer == null) {
            return;
        }
        final boolean wasPlaying = _state == State.PLAYING;
        if (_state == State.READY || wasPlaying) {
            _position = _mediaPlayer.getCurrentPosition();
        }
        releasePlayer();
        if (wasPlaying) {
            dispatchPlayStateChange(OnPlayStateChangeListener.Playing.NO);
        }
    }

    /**
     * Releases the player and forgets the position.
     */
    public void close() {
        _playWhenReady = false;
        unprepare();
        _position = 0;
    }

    /**
     * Starts the video, preparing it first when it is not.
     */
    public void play() {
        _playWhenReady = true;
        switch (_state) {
            case UNPREPARED:
                prepare();
                break;
            case READY:
                start();
                break;
            default:
                break;
        }
    }

    public void pause() {
        _playWhenReady = false;
        if (_state == State.PLAYING) {
            _mediaPlayer.pause();
            _state = State.READY;
            _handler.removeCallbacks(_progressRunnable);
            dispatchPlayStateChange(OnPlayStateChangeListener.Playing.NO);
        }
    }

    /**
     * @param ms the position in milliseconds
     * @param notifyProgress whether progress listeners hear the new position
     */
    public void seekTo(int ms, boolean notifyProgress) {
        if (_state == State.READY || _state == State.PLAYING) {
            _mediaPlayer.seekTo(ms);
        } else {
            _position = ms;
        }
        if (notifyProgress) {
            dispatchProgress(ms);
        }
    }

    /**
     * @return the position in milliseconds
     */
    public int getProgress() {
        if (_state == State.READY || _state == State.PLAYING) {
            return _mediaPlayer.getCurrentPosition();
        }
        return _position;
    }

    /**
     * @return the length in milliseconds, as the last player knew it; 0 before any was ready
     */
    public int getDuration() {
        return _duration;
    }

    public State getState() {
        return _state;
    }

    /**
     * True while the video plays or is about to: play() was called and neither pause() nor a
     * failure came after.
     */
    public boolean isPlaying() {
        return _state == State.PLAYING || (_playWhenReady && _mediaPlayer != null);
    }

    public boolean isPrepared() {
        return _state == State.READY || _state == State.PLAYING;
    }

    private void start() {
        _playWhenReady = false;
        _mediaPlayer.start();
        _state = State.PLAYING;
        dispatchPlayStateChange(OnPlayStateChangeListener.Playing.YES);
        _handler.removeCallbacks(_progressRunnable);
        _handler.post(_progressRunnable);
    }

    private void releasePlayer() {
        _handler.removeCallbacks(_progressRunnable);
        _mediaPlayer.release();
        _mediaPlayer = null;
        _state = State.UNPREPARED;
    }

    private final MediaPlayer.OnPreparedListener _preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            if (mediaPlayer != _mediaPlayer) {
                return;
            }
            _state = State.READY;
            _duration = mediaPlayer.getDuration();
            if (_position > 0) {
                mediaPlayer.seekTo(_position);
            }
            for (OnReadyListener listener : new ArrayList<OnReadyListener>(_readyListeners)) {
                listener.onReady();
            }
            if (_playWhenReady && _state == State.READY) {
                start();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener _completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (mediaPlayer != _mediaPlayer || _state != State.PLAYING) {
                return;
            }
            _state = State.READY;
            _handler.removeCallbacks(_progressRunnable);
            dispatchProgress(getProgress());
            dispatchPlayStateChange(OnPlayStateChangeListener.Playing.NO);
            for (OnFinishedListener listener : new ArrayList<OnFinishedListener>(_finishedListeners)) {
                listener.onFinishedPlaying();
            }
        }
    };

    private final MediaPlayer.OnErrorListener _errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            DpsLog.e(DpsLogCategory.VIDEO, "Video error (what=%d, extra=%d) on %s", what, extra, _dataUri);
            if (mediaPlayer == _mediaPlayer) {
                _playWhenReady = false;
                unprepare();
            }
            dispatchError(mediaPlayer, what, extra);
            return true;
        }
    };

    // endregion

    // region Surface

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        _surfaceHolder = holder;
        if (_mediaPlayer != null) {
            _mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        _surfaceHolder = null;
        if (_mediaPlayer != null) {
            _mediaPlayer.setDisplay(null);
        }
    }

    // endregion

    // region Listeners

    public void addOnErrorListener(OnErrorListener listener) {
        addOnce(_errorListeners, listener);
    }

    public void addOnFinishedListener(OnFinishedListener listener) {
        addOnce(_finishedListeners, listener);
    }

    public void addOnReadyListener(OnReadyListener listener) {
        addOnce(_readyListeners, listener);
    }

    public void removeOnReadyListener(OnReadyListener listener) {
        _readyListeners.remove(listener);
    }

    public void addOnProgressListener(OnProgressListener listener) {
        addOnce(_progressListeners, listener);
    }

    public void removeOnProgressListener(OnProgressListener listener) {
        _progressListeners.remove(listener);
    }

    public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        addOnce(_playStateChangeListeners, listener);
    }

    public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateChangeListeners.remove(listener);
    }

    private static <T> void addOnce(List<T> listeners, T listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void dispatchProgress(int progress) {
        for (OnProgressListener listener : new ArrayList<OnProgressListener>(_progressListeners)) {
            listener.onProgress(progress);
        }
    }

    private void dispatchPlayStateChange(OnPlayStateChangeListener.Playing playing) {
        for (OnPlayStateChangeListener listener : new ArrayList<OnPlayStateChangeListener>(_playStateChangeListeners)) {
            listener.onPlayStateChange(playing);
        }
    }

    private void dispatchError(MediaPlayer mediaPlayer, int what, int extra) {
        for (OnErrorListener listener : new ArrayList<OnErrorListener>(_errorListeners)) {
            listener.onError(mediaPlayer, what, extra);
        }
    }

    // endregion
}
