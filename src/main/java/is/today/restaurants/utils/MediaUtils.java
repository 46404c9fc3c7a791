/*
 * Wraps the platform AudioManager, fetched once from the application context, to register
 * media-button receivers and remote control clients, hand out new media players and start the
 * background audio service. registerRemoteControlClient also registers the media-button receiver,
 * and the client it returns is what unregisterRemoteControlClient expects back.
 */
package is.today.restaurants.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import is.today.restaurants.MainApplication;
import is.today.restaurants.content.overlays.AudioPlayable;
import is.today.restaurants.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils {
	private final AudioManager _audioManager;
	
	@Inject
	public MediaUtils() {
		// Looked up once at construction, so the application context must already exist when this
		// is injected.
		_audioManager = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
	}
	
	public void registerMediaButtonEventReceiver(BroadcastReceiver receiver) {
		// The receiver is named only by its runtime class within this application's package, so
		// the given instance itself is never used.
		ComponentName mbr = new ComponentName(MainApplication.getAppContext().getPackageName(), receiver.getClass().getName());
		_audioManager.registerMediaButtonEventReceiver(mbr);
	}

	public RemoteControlClient registerRemoteControlClient(BroadcastReceiver receiver) {
		this.registerMediaButtonEventReceiver(receiver);

		// build the PendingIntent for the remote control client
		ComponentName mbr = new ComponentName(MainApplication.getAppContext().getPackageName(), receiver.getClass().getName());
		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent(mbr);
		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, mediaButtonIntent, 0);

		// create and register the remote control client
		RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);
		_audioManager.registerRemoteControlClient(remoteControlClient);

		// Only play, pause and stop are advertised to the remote controls.
		remoteControlClient.setTransportControlFlags(
				RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
				RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
				RemoteControlClient.FLAG_KEY_MEDIA_STOP);

		return remoteControlClient;
	}

	public void unregisterRemoteControlClient(RemoteControlClient remoteControlClient) {
		_audioManager.unregisterRemoteControlClient(remoteControlClient);
	}

	public AudioManager getAudioManager() {
		return _audioManager;
	}

	public MediaPlayer getMediaPlayer() {
		return new MediaPlayer();
	}
	
	public void startBackgroundAudioService(AudioPlayable playable, String action) {
		Intent audioServiceIntent = new Intent(action);
		// The overlay URI travels as a string extra; a null URI becomes the text "null" through
		// String.valueOf.
		audioServiceIntent.putExtra("playable_uri", String.valueOf(playable.getAudioOverlay().uri));
		audioServiceIntent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
		MainApplication.getAppContext().startService(audioServiceIntent);
	}
}
