/*
 * Coordinates one foreground playable and one background audio playable so that starting one stops
 * the other. setFocusContent and setBackgroundAudioPlayable swap the references and use
 * stopPlayables to pause and release what they replace. While background audio is set, a
 * play-state listener mirrors its state into the notification service and a RemoteControlClient.
 * onReceive pauses audio when output becomes noisy and turns media-button key-ups into background
 * service actions. A handler on the activity-paused signal, registered in the constructor, pauses
 * and releases the foreground playable when a FolioActivity pauses.
 */
package is.today.restaurants.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import is.today.restaurants.MainApplication;
import is.today.restaurants.content.delegates.IPlayable;
import is.today.restaurants.content.overlays.AudioPlayable;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.AudioOverlay;
import is.today.restaurants.folioview.FolioActivity;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.ActivityLifecycleService;
import is.today.restaurants.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracks the foreground playable and the background audio playable, and
 * handles media button and audio becoming noisy broadcasts.
 */
@Singleton
public class MediaPlaybackManager extends BroadcastReceiver
{
    @Inject
    ActivityLifecycleService _activityLifecycleService;
    @Inject
    MediaUtils _mediaUtils;

    /**
     * The current focus content. It is nulled when stopPlayables or onFocusArticleChanged release
     * it, but the pause handler nulls it only when the activity is finishing.
     */
    private IPlayableContent _foregroundPlayable = null;

    /**
     * Static, so it is shared by every instance of this class and keeps its value across them.
     */
    private static AudioPlayable _backgroundAudioPlayable = null;

    /**
     * Registered whenever setBackgroundAudioPlayable ends with a non-null playable, and set back
     * to null only when it ends with none.
     */
    private RemoteControlClient _backgroundAudioRemoteControlClient = null;

    private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener()
    {
        @Override
        public void onPlayStateChange(IPlayableContent playableContent, IPlayable.PlayState playState)
        {
            // Events from any playable other than the current background one are ignored, so a
            // late callback from a replaced playable cannot change the notification or lock-screen
            // state.
            if( _backgroundAudioPlayable == playableContent )
            {
                //Dispatch an intent to update the notification when something changes.
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");

                if( _backgroundAudioRemoteControlClient != null )
                {
                    // Every state other than PLAYING is shown to the remote control client as
                    // paused.
                    _backgroundAudioRemoteControlClient.setPlaybackState(playState == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
                }
            }
        }
    };

    @Inject
    public MediaPlaybackManager()
    {
        // Without an application object, nothing is injected here, so _activityLifecycleService is
        // still null below and the pause handler is never registered, even if the fields are
        // assigned later.
        if( MainApplication.getApplication() != null )
        {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        //Register for the activity paused signal so we can deactivate our foreground playables.
        if( _activityLifecycleService != null && _activityLifecycleService.getActivityPausedSignal() != null )
        {
            // Field initializers run before the constructor body, so _activityPausedHandler,
            // declared at the end of the class, is already set here.
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        }
    }

    /**
     * If the content passed in is different than the current focus content, the
     * foreground playable is paused and released, and so is the background audio
     * when the new content is not null.
     *
     * @param content the new focus content
     */
    public void setFocusContent(IPlayableContent content)
    {
        // Identity comparison, so passing the current focus content again does nothing.
        if( _foregroundPlayable != content )
        {
            //stop background when we have new content, always stop foreground
            stopPlayables(content != null, true);
            // For example, with A focused, setFocusContent(B) pauses and releases A and any
            // background audio before storing B. setFocusContent(null) stops only A and leaves
            // background audio playing.
            _foregroundPlayable = content;
        }
    }

    public void setBackgroundAudioPlayable(AudioPlayable playable)
    {
        //Stop the previous background audio, and the foreground playable when new background audio is set.
        if( _backgroundAudioPlayable != playable )
        {
            // The old background audio is always stopped. The foreground is stopped only when new
            // background audio is arriving, so clearing the background with null leaves foreground
            // playback alone.
            stopPlayables(true, playable != null);

            if( _backgroundAudioPlayable != null )
            {
                // Detaching the listener needs the old reference, which stopPlayables deliberately
                // leaves in place.
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
            }

            _backgroundAudioPlayable = playable;

            if( _backgroundAudioPlayable != null )
            {
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
                // Calls the listener once by hand so the notification reflects the new playable's
                // current state straight away, before any change event arrives.
                _backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
            }
        }

        // Runs on every call with a non-null playable, including when the same playable is passed
        // again, so the client is registered again and its metadata refreshed each time.
        if( _backgroundAudioPlayable != null )
        {
            //getting our reference to the remote control client.
            _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);

            //Update metadata. This shows on the lock screen and in the notification bar.
            String displaySubtext = _backgroundAudioPlayable.getDisplaySubtext();
            // The same subtext fills the author, artist and album fields, and true clears any
            // metadata left over from a previous playable.
            _backgroundAudioRemoteControlClient.editMetadata(true)
                                               .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
                                               .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, displaySubtext)
                                               .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, displaySubtext)
                                               .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, displaySubtext)
                                               .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration())
                                               .apply();

            // Reported as playing regardless of the delegate's actual state. Later changes reach
            // the client only through the play-state listener.
            _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }
        else if( _backgroundAudioRemoteControlClient != null )
        {
            // With no background audio left, the client is unregistered and dropped so nothing
            // stale stays on the lock screen.
            _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
            _backgroundAudioRemoteControlClient = null;
        }
    }

    /**
     * Pause comes before release for each playable. Only the foreground reference is cleared here;
     * the background reference is left for setBackgroundAudioPlayable to detach and replace.
     */
    private void stopPlayables(boolean stopBackground, boolean stopForeground)
    {
        //Stop background if explicitly asked to do so.
        if( _backgroundAudioPlayable != null && stopBackground )
        {
            _backgroundAudioPlayable.getPlayDelegate().pause();
            _backgroundAudioPlayable.getPlayDelegate().release();
        }
        if( _foregroundPlayable != null && stopForeground )
        {
            _foregroundPlayable.getPlayDelegate().pause();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    public IPlayableContent getFocusContent()
    {
        return _foregroundPlayable;
    }

    public AudioPlayable getBackgroundAudioPlayable()
    {
        return _backgroundAudioPlayable;
    }

    /**
     * Uses reset rather than pause before releasing the foreground playable, and leaves background
     * audio untouched.
     */
    public void onFocusArticleChanged()
    {
        if( _foregroundPlayable != null )
        {
            _foregroundPlayable.getPlayDelegate().reset();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    /**
     * Handles {@link android.content.Intent#ACTION_MEDIA_BUTTON} and
     * {@link android.media.AudioManager#ACTION_AUDIO_BECOMING_NOISY}.
     *
     * @param context not used.
     * @param intent contains all runtime info about how we want to handle this intent.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Read for every intent, but used only in the media-button branch.
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if( AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action) )
        {
            // instanceof is false for null, so this also covers having no focus content.
            // Foreground playables that are not audio keep playing.
            if( _foregroundPlayable instanceof AudioPlayable )
            {
                IPlayable foregroundPlayDelegate = _foregroundPlayable.getPlayDelegate();
                AudioOverlay audioOverlay = ((AudioPlayable)_foregroundPlayable).getAudioOverlay();
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", audioOverlay.id);
                foregroundPlayDelegate.pause();
            }
            if( _backgroundAudioPlayable != null )
            {
                // Background audio is paused directly here, not through the background service as
                // media buttons are.
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);
                _backgroundAudioPlayable.getPlayDelegate().pause();
            }
        }
        else if( Intent.ACTION_MEDIA_BUTTON.equals(action) && _backgroundAudioPlayable != null )
        {
            //only interested in the up action.
            if( keyEvent.getAction() == KeyEvent.ACTION_UP )
            {
                String serviceAction = null;
                // Key codes not listed leave serviceAction null, so no service intent is sent for
                // them. Key-down events were already skipped above, so one press sends one action.
                switch( keyEvent.getKeyCode() )
                {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        serviceAction = "TOGGLE_BACKGROUND_AUDIO";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        serviceAction = "PLAY_BACKGROUND_AUDIO";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        serviceAction = "PAUSE_BACKGROUND_AUDIO";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        serviceAction = "STOP_BACKGROUND_AUDIO";
                        break;
                }

                if( serviceAction != null )
                {
                    _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, serviceAction);
                }
            }
        }
    }

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            // Pauses from other activities leave the foreground playable running.
            if( activity instanceof FolioActivity )
            {
                if( _foregroundPlayable != null )
                {
                    _foregroundPlayable.getPlayDelegate().pause();
                    _foregroundPlayable.getPlayDelegate().release();

                    // When the activity is only pausing, the released playable stays referenced,
                    // so getFocusContent still returns it.
                    if( activity.isFinishing() )
                    {
                        //Clear out our reference when the activity is finishing.
                        _foregroundPlayable = null;
                    }
                }
            }
        }
    };
}
