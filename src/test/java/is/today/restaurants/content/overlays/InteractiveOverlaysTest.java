package is.today.restaurants.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import is.today.restaurants.TestSupport;
import is.today.restaurants.folioview.Reader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The interactive overlays of the sample folios in the reader: the welcome article's slideshow "dishes"
 * (three states, a dot button per state, auto-play after 1 s every 3 s) and the gallery's image sequence
 * "lighthouse" (four frames at 8 fps). Taps and events go through the binding service and its action scheduler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp")
public class InteractiveOverlaysTest
{
	private Reader _reader;

	@After
	public void tearDown() throws Exception
	{
		if (_reader != null)
		{
			_reader.close();
		}
		TestSupport.release();
	}

	/**
	 * Opens the welcome article on its second page, where the slideshow and its dots are.
	 */
	private MultiStateOverlayView openSlideshow() throws Exception
	{
		_reader = Reader.open("spring-menu");
		_reader.drag(400, 900, 400, 300, false);
		return _reader.views(MultiStateOverlayView.class).get(0);
	}

	private static String shownState(MultiStateOverlayView slideshow)
	{
		String shown = null;
		for (int i = 0; i < slideshow.getChildCount(); i++)
		{
			final View state = slideshow.getChildAt(i);
			if (state.getVisibility() == View.VISIBLE)
			{
				assertEquals("one state shows", null, shown);
				shown = ((StateView) state).getName();
			}
		}
		return shown;
	}

	private List<ButtonOverlayView> dots()
	{
		final List<ButtonOverlayView> dots = new ArrayList<ButtonOverlayView>();
		for (ButtonOverlayView button : _reader.views(ButtonOverlayView.class))
		{
			if (button.getWidth() == 40)
			{
				dots.add(button);
			}
		}
		assertEquals(3, dots.size());
		return dots;
	}

	private void awaitState(final MultiStateOverlayView slideshow, final String state) throws Exception
	{
		_reader.await("the slideshow to show " + state, new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return state.equals(shownState(slideshow));
			}
		});
	}

	@Test
	public void tappingASlideshowDotShowsItsStateAndSelectsTheDot() throws Exception
	{
		final MultiStateOverlayView slideshow = openSlideshow();
		assertEquals("dish1", shownState(slideshow));
		assertTrue(dots().get(0).isPressed());

		// The third dot: click -> ChangeState(dish3) on the slideshow; its state change selects the third dot.
		_reader.tap(444, 640);
		awaitState(slideshow, "dish3");
		_reader.idle(100);
		assertFalse(dots().get(0).isPressed());
		assertFalse(dots().get(1).isPressed());
		assertTrue(dots().get(2).isPressed());
	}

	@Test
	public void theSlideshowPlaysByItselfOnceInView() throws Exception
	{
		final MultiStateOverlayView slideshow = openSlideshow();
		assertEquals("dish1", shownState(slideshow));

		// Entering view: Sleep(1 s), then PlaySlideshow with 3 s per state.
		awaitState(slideshow, "dish2");
		_reader.idle(100);
		assertTrue(dots().get(1).isPressed());
	}

	@Test
	public void anImageSequencePlaysAtItsFrameRate() throws Exception
	{
		_reader = Reader.open("harbour-guide");
		// The lighthouse is on the gallery's last page, the leftmost.
		_reader.drag(100, 500, 600, 500, false);
		_reader.drag(100, 500, 600, 500, false);
		final ImageSequenceOverlayView lighthouse = _reader.views(ImageSequenceOverlayView.class).get(0);
		final Field frameIndex = ImageSequenceOverlayView.class.getDeclaredField("_frameIndex");
		frameIndex.setAccessible(true);

		// It played by itself on coming into view and is back on its first frame; a tap plays it again.
		_reader.idle(2000);
		assertEquals(0, frameIndex.getInt(lighthouse));
		final int[] location = Reader.screenLocation(lighthouse);
		_reader.tap(location[0] + lighthouse.getWidth() / 2, location[1] + lighthouse.getHeight() / 2);

		// Eight frames a second: one frame on every 125 ms.
		final int first = frameIndex.getInt(lighthouse);
		for (int i = 1; i <= 4; i++)
		{
			_reader.idle(125);
			assertEquals("frame after " + (125 * i) + " ms", (first + i) % 4, frameIndex.getInt(lighthouse));
		}
	}
}
