/*
 * Foreground service that shows an ongoing notification for the background audio playable held by
 * MediaPlaybackManager and turns incoming intents into calls on its play delegate. onCreate
 * injects dependencies and builds the notification's layout and builder; updatePlayable then fills
 * in the title and subtext and the play/pause and stop click intents, which target this same
 * service by class name. Each onStartCommand fetches the playable again before dispatching on the
 * action. The service stops itself when there is no playable or the playable reaches RESET.
 */
package is.today.restaurants.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.content.MediaPlaybackManager;
import is.today.restaurants.content.delegates.IPlayable;
import is.today.restaurants.debug.log.DpsLog;

import javax.inject.Inject;

import static is.today.restaurants.debug.log.DpsLogCategory.AUDIO;

public class BackgroundAudioService extends Service
{
    /**
     * These names address the notification's PendingIntents back to this service.
     */
    public static final String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
    public static final String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();

    @Inject MediaPlaybackManager _mediaPlaybackManager;
    @Inject OverlayFactory _overlayFactory;

    private AudioPlayable _playable = null;
    private RemoteViews _remoteView = null;
    private NotificationCompat.Builder _builder = null;

    @Override
    public IBinder onBind( final Intent intent )
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        // Injection has to happen first, because the next lines use the injected OverlayFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _remoteView = _overlayFactory.getViewForAudioNotification();
        _remoteView.setImageViewResource(R.id.imageView_icon, R.drawable.ic_audio_notification_icon);

        _builder = _overlayFactory.getBuilderForAudioNotification(this);
        _builder.setSmallIcon(R.drawable.ic_audio_notification_play);
        _builder.setOngoing(true);
        _builder.setContent(_remoteView);

        updatePlayable();
    }

    /**
     * Stops the service when the manager holds no background playable; otherwise it rebuilds the
     * notification text and intents and re-enters the foreground with id 11, so the same
     * notification is replaced rather than duplicated.
     */
    private void updatePlayable()
    {
        _playable = _mediaPlaybackManager.getBackgroundAudioPlayable();

        if (_playable == null)
        {
            DpsLog.e(AUDIO, "Failed to retrieve background audio playable for notification. Will not display notification.");
            stopSelf();
        }
        else
        {
            String displayTitle = _playable.getDisplayTitle();
            _builder.setTicker(displayTitle);
            _remoteView.setTextViewText(R.id.textView_title, displayTitle);
            _remoteView.setTextViewText(R.id.textView_subtext, _playable.getDisplaySubtext());

            //setup the on-click intent
            Intent resultIntent = new Intent("TOGGLE_BACKGROUND_AUDIO");
            // String.valueOf turns a null URI into the text "null" instead of failing.
            resultIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            resultIntent.setClassName(PACKAGE_NAME, CLASS_NAME);

            // Both PendingIntents use request code 0 but different actions, so they stay distinct,
            // and FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same
            // action.
            _remoteView.setOnClickPendingIntent(R.id.imageView_play_pause, PendingIntent.getService(MainApplication.getAppContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent stopIntent = new Intent("STOP_BACKGROUND_AUDIO");
            stopIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            stopIntent.setClassName(PACKAGE_NAME, CLASS_NAME);

            _remoteView.setOnClickPendingIntent(R.id.imageView_stop, PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            startForeground(11, _builder.build());
        }
    }

    /**
     * Sets the play/pause icon to match the delegate state and reposts the notification; RESET
     * stops the service without reposting, and any other state leaves the icon as it is.
     */
    private void updatePlayState()
    {
        switch (_playable.getPlayDelegate().getPlayState())
        {
            case PLAYING:
                _remoteView.setImageViewResource(R.id.imageView_play_pause, R.drawable.ic_audio_notification_pause);
                break;

            case PAUSED:
                _remoteView.setImageViewResource(R.id.imageView_play_pause, R.drawable.ic_audio_notification_play);
                break;

            case RESET:
                stopSelf();
                return;
        }

        startForeground(11, _builder.build());
    }

    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId )
    {
        // a sticky restart delivers a null intent
        String action = intent != null ? intent.getAction() : null;

        // The playable is fetched again on every command, so one that was replaced in the manager
        // since the last command is the one acted on.
        updatePlayable();
        if (_playable != null)
        {
            IPlayable playDelegate = _playable.getPlayDelegate();

            if ("TOGGLE_BACKGROUND_AUDIO".equals(action))
            {
                switch (playDelegate.getPlayState())
                {
                    case PLAYING:
                        playDelegate.pause();
                        break;

                    case PAUSED:
                        playDelegate.play();
                        break;

                    case RESET:
                        stopSelf();
                        break;
                }
            }
            else if ("PLAY_BACKGROUND_AUDIO".equals(action))
            {
                playDelegate.play();
            }
            else if ("PAUSE_BACKGROUND_AUDIO".equals(action))
            {
                playDelegate.pause();
            }
            else if ("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(action))
            {
                updatePlayState();
            }
            else if ("STOP_BACKGROUND_AUDIO".equals(action))
            {
                // Stop resets the playable, removes it from the manager so later commands find
                // none, then stops the service.
                playDelegate.reset();
                _mediaPlaybackManager.setBackgroundAudioPlayable(null);
                stopSelf();
            }
        }

        return Service.START_STICKY;
    }
}
