package is.today.restaurants.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import is.today.restaurants.InAppBrowserActivity;
import is.today.restaurants.LibraryActivity;
import is.today.restaurants.R;
import is.today.restaurants.content.overlays.ButtonOverlayView;
import is.today.restaurants.TestSupport;
import is.today.restaurants.content.CrossfadeView;
import is.today.restaurants.content.HtmlAssetView;
import is.today.restaurants.folioview.toc.TocListItemView;
import is.today.restaurants.folioview.toc.TocListView;
import is.today.restaurants.folioview.view.FolioDrawerLayout;
import is.today.restaurants.folioview.view.ScrollView2D;
import is.today.restaurants.webview.DpsWebViewJavascriptInterface;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/**
 * Reading jobs in the reader on the sample folios: what the pages show, the TOC drawer and the history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderJobsTest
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

	private Bitmap draw()
	{
		final View decor = _reader.activity.getWindow().getDecorView();
		final Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		return screen;
	}

	/**
	 * Waits until the screen shows the colour at (x, y); saves what it shows in target/name.png.
	 */
	private Bitmap awaitScreen(String name, final int x, final int y, final int color) throws Exception
	{
		final Bitmap[] screen = new Bitmap[1];
		try
		{
			_reader.await(name + " to show", new Callable<Boolean>()
			{
				@Override
				public Boolean call()
				{
					screen[0] = draw();
					return screen[0].getPixel(x, y) == color;
				}
			});
		}
		finally
		{
			try (FileOutputStream out = new FileOutputStream("target/" + name + ".png"))
			{
				screen[0].compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		return screen[0];
	}

	/**
	 * A second of frames: the drawer slides as it is drawn.
	 */
	private void frames() throws Exception
	{
		for (int i = 0; i < 60; i++)
		{
			_reader.idle(16);
			draw();
		}
	}

	@Test
	public void rasterPdfAndHtmlPagesShowTheirContent() throws Exception
	{
		_reader = Reader.open("spring-menu");
		final Bitmap page1 = BitmapFactory.decodeFile("stubs/library/spring-menu/welcome/page1.png");
		// Both sides of the band's sharp edge: the page itself, not its thumbnail scaled up.
		assertEquals("the raster page", page1.getPixel(20, 204),
			awaitScreen("reader-raster", 20, 203, page1.getPixel(20, 203)).getPixel(20, 204));

		_reader.drag(600, 500, 100, 500, false);
		// Crisp black type: the PDF page, not its thumbnail scaled up.
		assertEquals("the PDF page's band", 0xff8c331a, awaitScreen("reader-pdf", 80, 262, Color.BLACK).getPixel(20, 20));

		_reader.drag(600, 500, 100, 500, false);
		final HtmlAssetView html = _reader.views(HtmlAssetView.class).get(0);
		assertTrue(shadowOf((WebView) html).getLastLoadedUrl(), shadowOf((WebView) html).getLastLoadedUrl().endsWith("/about/about.html"));
	}

	/**
	 * The TOC drawer opens from the menu with a row per article; a row jumps to its article and closes the drawer;
	 * back, shown once there is history, returns to where the reader was.
	 */
	@Test
	public void theTocJumpsToAnArticleAndBackReturnsThroughTheHistory() throws Exception
	{
		_reader = Reader.open("spring-menu");
		final FolioDrawerLayout drawer = _reader.views(FolioDrawerLayout.class).get(0);
		final TocListView toc = _reader.views(TocListView.class).get(0);
		final Menu menu = new RoboMenu(_reader.activity);
		_reader.activity.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.folio_view_menu_back).isVisible());

		assertTrue(shadowOf(_reader.activity).clickMenuItem(R.id.folio_view_menu_toggle_toc));
		frames();
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		final List<String> titles = new ArrayList<String>();
		for (TocListItemView row : _reader.views(TocListItemView.class))
		{
			titles.add(row.getArticle().getTitle());
		}
		assertEquals("[Welcome, Tasting menu, About us]", titles.toString());

		final View about = toc.getChildAt(2);
		assertTrue(toc.performItemClick(about, 2, toc.getItemIdAtPosition(2)));
		frames();
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		assertEquals(2, _reader.folio().getScrollPosition().getFocusIndex());
		assertEquals(1536, _reader.views(ScrollView2D.class).get(0).getScrollX());

		assertTrue(menu.findItem(R.id.folio_view_menu_back).isVisible());
		assertTrue(shadowOf(_reader.activity).clickMenuItem(R.id.folio_view_menu_back));
		_reader.idle(1000);
		assertEquals(0, _reader.folio().getScrollPosition().getFocusIndex());
		assertEquals(0, _reader.views(ScrollView2D.class).get(0).getScrollX());
		assertFalse(menu.findItem(R.id.folio_view_menu_back).isVisible());
	}

	/**
	 * From the HTML article: its page's JavaScript bridge opens goto://ApplicationViewState/library (the library, on top of
	 * the reader) and navto://welcome#1 (the welcome's second page), and a tap on its in-app hyperlink opens the
	 * in-app browser on the link.
	 */
	@Test
	public void linksGoToAnArticlesPageTheLibraryAndTheInAppBrowser() throws Exception
	{
		_reader = Reader.open("spring-menu");
		_reader.drag(600, 500, 100, 500, true);
		_reader.drag(600, 500, 100, 500, true);
		assertEquals(2, _reader.folio().getScrollPosition().getFocusIndex());
		final DpsWebViewJavascriptInterface bridge = (DpsWebViewJavascriptInterface) shadowOf(
			(WebView) _reader.views(HtmlAssetView.class).get(0)).getJavascriptInterface("_adobedps_native_overlay");

		bridge.openInNewWindow("goto://ApplicationViewState/library");
		_reader.idle(100);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LibraryActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		_reader.await("the in-app link laid out under the tap", () -> _reader.views(ButtonOverlayView.class).stream().anyMatch(link -> {
			final int[] at = Reader.screenLocation(link);
			return link.isShown() && at[0] <= 384 && 384 < at[0] + link.getWidth() && at[1] <= 1000 && 1000 < at[1] + link.getHeight();
		}));
		_reader.tap(384, 1000);
		// The link's action runs on the overlay action scheduler.
		final Intent[] browserIntent = new Intent[1];
		_reader.await("the in-app browser to start",
			() -> (browserIntent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		started = browserIntent[0];
		assertEquals(InAppBrowserActivity.class.getName(), started.getComponent().getClassName());
		final InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, started).setup().get();
		assertEquals("http://127.0.0.1:8089/about", shadowOf(Reader.viewsOf(browser, WebView.class).get(0)).getLastLoadedUrl());

		bridge.openInNewWindow("navto://welcome#1");
		_reader.idle(1000);
		assertEquals(0, _reader.folio().getScrollPosition().getFocusIndex());
		assertEquals(0, _reader.views(ScrollView2D.class).get(0).getScrollX());
		assertEquals("the welcome's second page", 1, _reader.article("welcome").getScrollPosition().getFocusIndex());
		assertEquals(1024, ((View) _reader.views(CrossfadeView.class).get(0).getParent().getParent()).getScrollY());
	}

	/**
	 * The portrait-only folio locks the reader to portrait; the folio for both orientations lets it turn, and on
	 * rotation the reader lays the folio out again in landscape, with the landscape pages (the PDF page's landscape
	 * tile needs its thumbnail: the PDF tile's content is built with one).
	 */
	@Test
	public void aPortraitOnlyFolioStaysPortraitAndOneForBothChangesLayoutOnRotation() throws Exception
	{
		_reader = Reader.open("harbour-guide");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, _reader.activity.getRequestedOrientation());
		_reader.close();

		_reader = Reader.open("spring-menu");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, _reader.activity.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("w1024dp-h768dp-land");
		_reader.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		// The recreated reader's window is shown, as the system does.
		final FolioActivity turned = _reader.controller.visible().get();
		_reader.await("the landscape articles to be parsed", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return _reader.folio() != null && _reader.article("about").isArticleManifestLoaded();
			}
		});
		_reader.idle(500);
		final ScrollView2D folio = Reader.viewsOf(turned, ScrollView2D.class).get(0);
		assertEquals(1024, folio.getWidth());
		assertEquals("an article a screen wide", 3 * 1024, folio.getContentView().getWidth());
		assertEquals("two landscape pages", 2 * 768, Reader.viewsOf(turned, ScrollView2D.class).get(1).getContentView().getHeight());
	}

	private void touch(long downTime, int action, float... xy)
	{
		final int count = xy.length / 2;
		final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		final MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords,
			0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		_reader.activity.onTouchEvent(event);
		event.recycle();
	}

	/**
	 * Two fingers spread apart around (x, y) from 220 to 600 pixels.
	 */
	private void pinchOut(float x, float y)
	{
		final long downTime = SystemClock.uptimeMillis();
		touch(downTime, MotionEvent.ACTION_DOWN, x - 110, y);
		_reader.idle(16);
		touch(downTime, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 110, y, x + 110, y);
		for (int d = 129; d <= 300; d += 19)
		{
			_reader.idle(16);
			touch(downTime, MotionEvent.ACTION_MOVE, x - d, y, x + d, y);
		}
		_reader.idle(16);
		touch(downTime, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 300, y, x + 300, y);
		_reader.idle(16);
		touch(downTime, MotionEvent.ACTION_UP, x - 300, y);
		_reader.idle(1000);
	}

	private void doubleTap(float x, float y)
	{
		for (int i = 0; i < 2; i++)
		{
			final long downTime = SystemClock.uptimeMillis();
			touch(downTime, MotionEvent.ACTION_DOWN, x, y);
			_reader.idle(50);
			touch(downTime, MotionEvent.ACTION_UP, x, y);
			_reader.idle(100);
		}
		_reader.idle(1000);
	}

	/**
	 * The scroll view of the raster or PDF article on screen.
	 */
	private ScrollView2D articleOnScreen()
	{
		ScrollView2D article = null;
		for (CrossfadeView page : _reader.views(CrossfadeView.class))
		{
			if (Reader.screenLocation(page)[0] == 0)
			{
				article = (ScrollView2D) page.getParent().getParent();
			}
		}
		return article;
	}

	/**
	 * The raster article whose manifest enables zooming ("welcome") and the PDF article zoom: a pinch zooms the
	 * page in, a double tap goes back to the default scale and another zooms in again. The HTML article does not zoom.
	 */
	@Test
	public void aPinchAndADoubleTapZoomWhereTheArticleAllowsIt() throws Exception
	{
		_reader = Reader.open("spring-menu");
		final ScrollView2D welcome = articleOnScreen();
		pinchOut(384, 150);
		assertTrue("zoomed in: " + welcome.getScale(), welcome.getScale() > 2f);
		doubleTap(384, 150);
		assertEquals(1f, welcome.getScale(), 0f);

		_reader.drag(600, 150, 100, 150, true);
		assertEquals(1, _reader.folio().getScrollPosition().getFocusIndex());
		final ScrollView2D menu = articleOnScreen();
		assertEquals(1f, menu.getScale(), 0f);

		pinchOut(384, 150);
		assertTrue("zoomed in: " + menu.getScale(), menu.getScale() > 2f);
		doubleTap(384, 150);
		assertEquals(1f, menu.getScale(), 0f);
		doubleTap(384, 150);
		assertTrue("zoomed in: " + menu.getScale(), menu.getScale() > 1.5f);
		doubleTap(384, 150);

		_reader.drag(600, 150, 100, 150, true);
		assertEquals(2, _reader.folio().getScrollPosition().getFocusIndex());
		final ScrollView2D about = (ScrollView2D) _reader.views(HtmlAssetView.class).get(0).getParent().getParent();
		pinchOut(384, 150);
		doubleTap(384, 150);
		assertEquals(1f, about.getScale(), 0f);
	}
}
