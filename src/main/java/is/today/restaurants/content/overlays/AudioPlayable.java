/*
 * Plays one audio overlay of an article through a MediaPlayer, driven by a play delegate whose
 * play, pause, reset and release overrides create, prepare, start and tear down the player.
 * Playback starts asynchronously: play() registers this playable with the playback manager, sets
 * the data source and calls prepareAsync, and onPrepared later seeks to the saved position,
 * applies the delegate volume and, if the delegate is still PLAYING, requests audio focus and
 * starts. Position and duration live in fields shared with a self-reposting runnable that reports
 * progress to an optional listener. Overlay actions, completion and audio focus changes all route
 * back through the delegate, whose play, pause, reset and release must run on the main thread.
 */
package is.today.restaurants.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import is.today.restaurants.MainApplication;
import is.today.restaurants.analytics.overlays.OverlayTracker;
import is.today.restaurants.content.IPlayableContent;
import is.today.restaurants.content.MediaPlaybackManager;
import is.today.restaurants.content.delegates.ContentPlayDelegate;
import is.today.restaurants.content.delegates.IPlayable;
import is.today.restaurants.content.overlays.binding.IOverlayActionTarget;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.foliomodel.AudioOverlay;
import is.today.restaurants.foliomodel.OnEventOverlayBinding;
import is.today.restaurants.foliomodel.OverlayAction;
import is.today.restaurants.foliomodel.PauseOverlayAction;
import is.today.restaurants.foliomodel.StartOverlayAction;
import is.today.restaurants.foliomodel.StopOverlayAction;
import is.today.restaurants.instantviewing.InstantViewingUtils;
import is.today.restaurants.model.Article;
import is.today.restaurants.utils.MediaUtils;
import is.today.restaurants.utils.concurrent.CalledFromWrongThreadException;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import static is.today.restaurants.debug.log.DpsLogCategory.AUDIO;

/**
 * Serves as its own MediaPlayer and audio focus listener, so onPrepared and onCompletion compare
 * the player they receive with _mediaPlayer to ignore events from a player that has already been
 * replaced or released.
 */
public class AudioPlayable implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, IPlayableContent, IOverlayActionTarget
{
    /**
     * Receives playback snapshots from the progress runnable and from the delegate's reset and
     * release.
     */
    public static interface ProgressListener
    {
        /**
         * Progress and duration come from MediaPlayer.getCurrentPosition and getDuration, so both
         * are in milliseconds; duration stays 0 until a player has been prepared.
         */
        void onProgress(boolean isPlaying, int progress, int duration);
    }

    private MediaPlayer _mediaPlayer;
    /**
     * Last known playback position; it survives release so a new player can seek back to it in
     * onPrepared, and only reset sets it back to 0.
     */
    private int _seekProgress;
    private int _duration;
    /**
     * Records whether focus was granted, so abandonFocus gives focus back at most once per grant.
     */
    private boolean _hasDeviceAudioFocus;
    /**
     * True only between onPrepared and the next reset or release; position reads, volume changes
     * and start are guarded by it because the player cannot be used before preparation finishes.
     */
    private boolean _isMediaPlayerPrepared;
    private ProgressListener _progressListener;

    private final OverlayTracker _tracker;
    private final ThreadUtils _threadUtils;
    private final MediaUtils _mediaUtils;
    private final AudioManager _audioManager;
    private final MediaPlaybackManager _mediaPlaybackManager;
    private final InstantViewingUtils _instantViewingUtils;
    private final Article _article;
    private final AudioOverlay _audioOverlay;
    private final IPlayable _playDelegate;
    private final int _pauseAssetCount;
    /**
     * Starts at 314 and can only be lowered, in onPrepared.
     */
    private int _progressUpdateInterval;

    /**
     * Reports progress and reposts itself at _progressUpdateInterval while the player is playing,
     * so a single post from setProgressListener or gainFocusAndStartPlaying drives updates until
     * playback stops.
     */
    private final Runnable _progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (_progressListener != null)
            {
                boolean isPlaying = false;
                if (_mediaPlayer != null && _isMediaPlayerPrepared)
                {
                    // An IllegalStateException leaves isPlaying false and keeps the last
                    // _seekProgress, so the listener still gets a report and the repost loop ends.
                    try
                    {
                        isPlaying = _mediaPlayer.isPlaying();
                        _seekProgress = _mediaPlayer.getCurrentPosition();
                    }
                    catch (IllegalStateException ex)
                    {
                    }

                    _progressListener.onProgress(isPlaying, _seekProgress, _duration);

                    if (isPlaying)
                    {
                        //continue posting updates until we are no longer playing
                        _threadUtils.postOnUiThread(this, _progressUpdateInterval, true);
                    }
                }
                else
                {
                    // Without a prepared player, the saved position is reported as stopped, for
                    // example after release.
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }
            }

            // Runs whether or not a listener is set, recording a stop each time the runnable finds
            // nothing playing.
            if (_mediaPlayer == null || !_mediaPlayer.isPlaying())
            {
                _tracker.trackStop(); //even if we aren't listed as pausing yet, we may do shortly if we cannot acquire audio focus
            }
        }
    };

    /**
     * Only stores collaborators; no MediaPlayer exists until the delegate's play() runs.
     */
    public AudioPlayable(final Article currentArticle, final AudioOverlay audioOverlay, int pauseAssetCount,
                         OverlayTracker overlayTracker, ThreadUtils threadUtils, final MediaUtils mediaUtils,
                         final MediaPlaybackManager mediaPlaybackManager, InstantViewingUtils instantViewingUtils)
    {
        super();
        _seekProgress = 0;
        _duration = 0;
        _mediaPlayer = null;
        _hasDeviceAudioFocus = false;
        _isMediaPlayerPrepared = false;
        _progressListener = null;
        _progressUpdateInterval = 314;
        _pauseAssetCount = pauseAssetCount;
        _tracker = overlayTracker;
        _threadUtils = threadUtils;
        _mediaUtils = mediaUtils;
        _audioManager = _mediaUtils.getAudioManager();
        _mediaPlaybackManager = mediaPlaybackManager;
        _instantViewingUtils = instantViewingUtils;
        _article = currentArticle;
        _audioOverlay = audioOverlay;
        // Each override calls its super method first; the super call updates the shared play state
        // and decides whether the request is accepted, and the player is touched only when it
        // returns true.
        _playDelegate = new ContentPlayDelegate(this)
        {
            @Override
            public boolean play()
            {
                boolean result = true;

                if (!_threadUtils.isMainThread())
                {
                    throw new CalledFromWrongThreadException("Must call play() on main thread");
                }

                if (super.play())
                {
                    _tracker.trackStart(false);

                    // With no player yet, this playable is registered with the playback manager as
                    // background or focus content, and a new player is built and prepared
                    // asynchronously; playback itself starts later in onPrepared.
                    if (_mediaPlayer == null)
                    {
                        try
                        {
                            DpsLog.d(AUDIO, "Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s", _audioOverlay.continuePlayingInBackground, _audioOverlay.id);
                            if (_audioOverlay.continuePlayingInBackground)
                            {
                                _mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
                            }
                            else
                            {
                                _mediaPlaybackManager.setFocusContent(AudioPlayable.this);
                            }

                            _mediaPlayer = _mediaUtils.getMediaPlayer();
                            _mediaPlayer.setOnCompletionListener(AudioPlayable.this);
                            _mediaPlayer.setOnErrorListener(AudioPlayable.this);
                            _mediaPlayer.setOnPreparedListener(AudioPlayable.this);
                            // The overlay URI may be swapped for a remote URI by the instant
                            // viewing utils before it is handed to the player.
                            _mediaPlayer.setDataSource(MainApplication.getAppContext(), _instantViewingUtils.getRemoteUriIfNecessary(_audioOverlay.uri));
                            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            _mediaPlayer.prepareAsync();
                        }
                        catch (Exception e)
                        {
                            DpsLog.e(AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);
                            // These are the delegate's own reset and release, so a setup failure
                            // zeroes the saved position, releases the half-built player and
                            // abandons any focus.
                            reset();
                            release();
                        }
                    }
                    else if (_isMediaPlayerPrepared && !_mediaPlayer.isPlaying())
                    {
                        gainFocusAndStartPlaying();
                    }
                }
                else
                {
                    result = false;
                }

                return result;
            }

            @Override
            public boolean pause()
            {
                boolean result = true;

                if (!_threadUtils.isMainThread())
                {
                    throw new CalledFromWrongThreadException("Must call pause() on main thread");
                }

                if (super.pause())
                {
                    if (_mediaPlayer != null && _mediaPlayer.isPlaying())
                    {
                        DpsLog.d(AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
                        _mediaPlayer.pause();
                    }

                    // A stop is tracked on every accepted pause, even when no player was playing.
                    _tracker.trackStop();
                }
                else
                {
                    result = false;
                }

                return result;
            }

            @Override
            public void release()
            {
                if (!_threadUtils.isMainThread())
                {
                    throw new CalledFromWrongThreadException("Must call release() on main thread");
                }

                // The super result is ignored here, so the player is released however the delegate
                // state responds.
                super.release();

                if (_mediaPlayer != null)
                {
                    DpsLog.d(AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);

                    // The listener is told playback stopped before the player is discarded.
                    if (_progressListener != null)
                    {
                        _progressListener.onProgress(false, _seekProgress, _duration);
                    }

                    //save this off so we can check progress after continuing
                    if (_isMediaPlayerPrepared)
                    {
                        // The position is saved only from a prepared player; otherwise the
                        // previous value stays. Example: released at 42000, the next play builds a
                        // new player and onPrepared seeks it to 42000.
                        _seekProgress = _mediaPlayer.getCurrentPosition();
                    }
                    _mediaPlayer.release();
                    _mediaPlayer = null;
                    _isMediaPlayerPrepared = false;
                    abandonFocus();
                }
            }

            @Override
            public boolean reset()
            {
                boolean result = true;

                if (!_threadUtils.isMainThread())
                {
                    throw new CalledFromWrongThreadException("Must call reset() on main thread");
                }

                // The position is zeroed and reported before the super check, so even a refused
                // reset clears it.
                _seekProgress = 0;
                if (_progressListener != null)
                {
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }

                if (super.reset())
                {
                    DpsLog.d(AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);

                    if (_mediaPlayer != null)
                    {
                        _mediaPlayer.release();
                        _mediaPlayer = null;
                        _isMediaPlayerPrepared = false;
                        abandonFocus();
                    }
                }
                else
                {
                    result = false;
                }

                return result;
            }

            @Override
            public boolean changeVolume(float newVolume)
            {
                boolean result = false;
                // The delegate keeps the new volume even with no prepared player, and onPrepared
                // applies getVolume() to the next player.
                if (super.changeVolume(newVolume))
                {
                    if (_mediaPlayer != null && _isMediaPlayerPrepared)
                    {
                        _mediaPlayer.setVolume(newVolume, newVolume);
                    }

                    result = true;
                }

                return result;
            }
        };
    }

    /**
     * Posting at once gives a new listener the current state immediately; setting null stops
     * reports, because the runnable skips its repost when there is no listener.
     */
    public void setProgressListener(final ProgressListener progressListener)
    {
        _progressListener = progressListener;
        if (_progressListener != null)
        {
            _threadUtils.postOnUiThread(_progressRunnable, 0, true);
        }
    }

    public AudioOverlay getAudioOverlay()
    {
        return _audioOverlay;
    }

    public Article getArticle()
    {
        return _article;
    }

    /**
     * Asks for full focus on the music stream. On grant it starts the player and restarts the
     * progress loop; on refusal it pauses through the delegate, so the state becomes PAUSED and a
     * stop is tracked.
     */
    private void gainFocusAndStartPlaying()
    {
        DpsLog.d(AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);
        if (_audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            _hasDeviceAudioFocus = true;
            _mediaPlayer.start();

            if (_progressListener != null)
            {
                _threadUtils.postOnUiThread(_progressRunnable, 0, true);
            }
        }
        else
        {
            _playDelegate.pause();
        }
    }

    /**
     * The guard keeps focus that was never granted from being abandoned, for example on a release
     * that follows a refused request.
     */
    private void abandonFocus()
    {
        if (_hasDeviceAudioFocus)
        {
            _hasDeviceAudioFocus = false;
            _audioManager.abandonAudioFocus(this);
        }
    }

    public OverlayTracker getTracker()
    {
        return _tracker;
    }

    /**
     * Uses the article title, or the overlay id when the title is null or blank, and trims the
     * result; a title of "  " yields the id.
     */
    public String getDisplayTitle()
    {
        String returnValue;
        String articleTitle = _article.getTitle();
        if (articleTitle == null || articleTitle.trim().isEmpty())
        {
            returnValue = _audioOverlay.id;
        }
        else
        {
            returnValue = articleTitle;
        }

        return returnValue.trim();
    }

    /**
     * Uses the folio number untrimmed when it is not blank, otherwise the trimmed magazine title,
     * or "" when that is null.
     */
    public String getDisplaySubtext()
    {
        String returnValue;

        String folioNumber = _article.getFolio().getFolioNumber();
        if (folioNumber == null || folioNumber.trim().isEmpty())
        {
            String magazineTitle = _article.getFolio().getMagazineTitle();
            if (magazineTitle == null)
            {
                returnValue = "";
            }
            else
            {
                returnValue = magazineTitle.trim();
            }
        }
        else
        {
            returnValue = folioNumber;
        }

        return returnValue;
    }

    public int getDuration()
    {
        return _duration;
    }

    public int getProgress()
    {
        return _seekProgress;
    }

    @Override
    public IPlayable getPlayDelegate()
    {
        return _playDelegate;
    }

    @Override
    public void executeAction(OverlayAction action, ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type bindingType)
    {
        if (action instanceof StartOverlayAction)
        {
            _playDelegate.play();
        }
        else if (action instanceof PauseOverlayAction)
        {
            _playDelegate.pause();
        }
        else if (action instanceof StopOverlayAction)
        {
            // Stop both resets, zeroing the saved position, and releases, so the next start builds
            // a fresh player from the beginning.
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp)
    {
        // Callbacks from a player that is no longer current are ignored.
        if (mp != null && _mediaPlayer == mp)
        {
            DpsLog.d(AUDIO, "Audio finished preparing. %s", _audioOverlay.id);
            _isMediaPlayerPrepared = true;
            _duration = _mediaPlayer.getDuration();
            if (_duration > 0 && _pauseAssetCount > 0)
            {
                // Integer arithmetic: a duration of 10000 with 4 pause assets gives 10000/4/2 =
                // 1250, which min caps at 314; 3000 with 10 assets gives 150, so updates come
                // every 150.
                _progressUpdateInterval = Math.min(314, (_duration / _pauseAssetCount) / 2);
            }

            // Resumes at the saved position, which is 0 on first play or after reset.
            _mediaPlayer.seekTo(_seekProgress);
            _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());

            // Only PLAYING starts playback; if pause arrived while preparing, the player stays
            // prepared but idle until the next play.
            switch (_playDelegate.getPlayState())
            {
                case PLAYING:
                    gainFocusAndStartPlaying();
                    break;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != null && _mediaPlayer == mp)
        {
            DpsLog.d(AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
            _tracker.trackStop();
            // After completion the playable is reset and released, so a later play starts from 0
            // with a new player.
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        DpsLog.e(AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)", what, extra, _audioOverlay.id);
        // Returning false makes MediaPlayer call onCompletion, which then resets and releases this
        // playable.
        return false;
    }

    @Override
    public void onAudioFocusChange(final int focusChange)
    {
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_LOSS:
                DpsLog.d(AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
                // On permanent loss the player is paused and released, but the saved position is
                // kept, so a later play resumes there.
                _playDelegate.pause();
                _playDelegate.release();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DpsLog.d(AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
                _playDelegate.pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DpsLog.d(AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _audioOverlay.id);
                // Ducking goes through the delegate, so the stored volume becomes 0.2 and a player
                // prepared meanwhile uses it too, until AUDIOFOCUS_GAIN sets it back to 1.0.
                _playDelegate.changeVolume(0.2f);
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                DpsLog.d(AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);
                _playDelegate.changeVolume(1.0f);
                break;

            default:
                DpsLog.v(AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
                break;
        }
    }
}
