/*
 * Tests CustomVideoView against Robolectric's shadow media player. Each listener appends a string
 * to one list, so a test checks both the view's state and the order of its callbacks. Registering
 * media info for a URI gives a 1000 ms clip that prepares without delay. A URI with no registered
 * info is expected to end in the error callback alone. Playback time moves only when a test idles
 * the main looper.
 */
package is.today.restaurants.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import is.today.restaurants.MainApplication;
import is.today.restaurants.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The video view prepares its player when asked to play, plays, pauses and finishes, telling its listeners each time.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomVideoViewTest
{
	@After
	public void release()
	{
		TestSupport.release();
	}

	private final List<String> _events = new ArrayList<>();
	private CustomVideoView _view;

	@Before
	public void createView()
	{
		_view = new CustomVideoView(MainApplication.getApplication());
		_view.addOnReadyListener(() -> _events.add("ready"));
		// The strings "playing YES" and "playing NO" come from the string form of the listener's
		// argument.
		_view.addOnPlayStateChangeListener(playing -> _events.add("playing " + playing));
		_view.addOnFinishedListener(() -> _events.add("finished"));
		_view.addOnErrorListener((mediaPlayer, what, extra) -> _events.add("error"));
	}

	@Test
	public void playPreparesFirstThenPlaysPausesAndFinishes()
	{
		Uri uri = Uri.parse("file:///video.mp4");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		_view.setDataUri(uri);

		// Until the player is ready the video counts as unprepared, though it is about to play.
		_view.play();
		assertEquals(CustomVideoView.State.UNPREPARED, _view.getState());
		assertTrue(_view.isPlaying());
		// The prepare completion posted by the player runs here, moving the view to PLAYING with
		// its duration now known.
		idle(0);
		assertEquals(CustomVideoView.State.PLAYING, _view.getState());
		assertEquals(1000, _view.getDuration());

		_view.pause();
		assertEquals(CustomVideoView.State.READY, _view.getState());
		assertFalse(_view.isPlaying());

		_view.play();
		// Idling 1100 ms carries playback past the 1000 ms end. Completion then returns the view
		// to READY and adds "playing NO" followed by "finished".
		idle(1100);
		assertEquals(CustomVideoView.State.READY, _view.getState());
		assertEquals(Arrays.asList("ready", "playing YES", "playing NO", "playing YES", "playing NO", "finished"), _events);

		_view.unprepare();
		assertEquals(CustomVideoView.State.UNPREPARED, _view.getState());
		assertFalse(_view.isPrepared());
	}

	@Test
	public void aVideoThatCannotBeOpenedReportsAnError()
	{
		_view.setDataUri(Uri.parse("file:///missing.mp4"));
		_view.play();
		idle(0);
		assertEquals(Arrays.asList("error"), _events);
		assertEquals(CustomVideoView.State.UNPREPARED, _view.getState());
		assertFalse(_view.isPlaying());
	}

	private void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
