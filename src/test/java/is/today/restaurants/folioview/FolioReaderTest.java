package is.today.restaurants.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;

import is.today.restaurants.MainApplication;

import is.today.restaurants.TestSupport;
import is.today.restaurants.content.CrossfadeView;
import is.today.restaurants.content.overlays.ButtonOverlayView;
import is.today.restaurants.folioview.controller.NavigationController;
import is.today.restaurants.folioview.toc.TocListView;
import is.today.restaurants.folioview.view.ScrollView2D;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.ScrollPosition;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The reader driven by touches on the sample folios: the folio pages between articles and each article
 * scrolls inside it (ScrollView2D), gestures go to the innermost view that takes them (FolioViewGestureListener), and
 * each article's content controller builds its pages and overlays and keeps its scroll position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp")
public class FolioReaderTest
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

	private static void assertPosition(String what, int offset, int first, int last, int focus, ScrollPosition position)
	{
		assertEquals(what, new ScrollPosition(offset, first, last, focus).toString(), position.toString());
	}

	@Test
	public void aDragBetweenArticlesSnapsToTheNearestAndAFlingMovesOne() throws Exception
	{
		_reader = Reader.open("spring-menu");

		_reader.press(600, 500);
		_reader.moveTo(400, 500);
		// Under the left edge is the first article, under the right edge the second.
		assertPosition("during the drag", 200, 0, 1, 0, _reader.folio().getScrollPosition());
		_reader.release(false);
		assertPosition("back on the nearest", 0, 0, 0, 0, _reader.folio().getScrollPosition());

		_reader.drag(600, 500, 100, 500, false);
		assertPosition("on the nearest", 768, 1, 1, 1, _reader.folio().getScrollPosition());

		_reader.drag(600, 500, 500, 500, true);
		assertPosition("a fling goes one article on", 1536, 2, 2, 2, _reader.folio().getScrollPosition());
	}

	/**
	 * Also the article's content controller: one page view per tile in the article's scroll view, its scroll
	 * position follows the view, and a position set elsewhere (a link to the article's first page) moves the view.
	 */
	@Test
	public void aVerticalDragScrollsTheArticleAndAHorizontalOneTheFolio() throws Exception
	{
		_reader = Reader.open("spring-menu");
		final Article welcome = _reader.article("welcome");
		final ScrollView2D pages = (ScrollView2D) _reader.views(CrossfadeView.class).get(0).getParent().getParent();
		int pageViews = 0;
		for (CrossfadeView page : _reader.views(CrossfadeView.class))
		{
			pageViews += page.getParent().getParent() == pages ? 1 : 0;
		}
		assertEquals("a view per tile", 2, pageViews);

		_reader.drag(400, 900, 400, 300, false);
		assertPosition("the article's second page", 1024, 1, 1, 1, welcome.getScrollPosition());
		assertPosition("the folio stays", 0, 0, 0, 0, _reader.folio().getScrollPosition());

		_reader.drag(600, 900, 100, 900, false);
		assertPosition("the next article", 768, 1, 1, 1, _reader.folio().getScrollPosition());
		assertPosition("the article stays", 1024, 1, 1, 1, welcome.getScrollPosition());

		MainApplication.getApplication().getApplicationGraph().get(NavigationController.class).handleNavToUri(Uri.parse("navto://welcome#0"));
		_reader.idle(1000);
		assertPosition("back on the welcome", 0, 0, 0, 0, _reader.folio().getScrollPosition());
		assertEquals("its first page", 0, welcome.getScrollPosition().getFocusIndex());
		assertEquals(0, pages.getScrollY());
	}

	@Test
	public void aTapGoesToTheInnermostVisibleViewThatTakesItElseItTogglesTheHud() throws Exception
	{
		_reader = Reader.open("spring-menu");
		View link = null;
		for (ButtonOverlayView button : _reader.views(ButtonOverlayView.class))
		{
			if (button.getData().id.equals("to-menu"))
			{
				link = button;
			}
		}
		assertFalse(_reader.activity.getActionBar().isShowing());

		// Nothing on the page takes a tap: the HUD shows.
		_reader.tap(400, 150);
		assertTrue(_reader.activity.getActionBar().isShowing());

		// An invisible link takes no tap: the HUD hides again.
		link.setVisibility(View.INVISIBLE);
		_reader.tap(384, 1000);
		assertFalse(_reader.activity.getActionBar().isShowing());
		assertEquals(0, _reader.folio().getScrollPosition().getFocusIndex());

		// The visible link takes it and opens navto://tasting-menu.
		link.setVisibility(View.VISIBLE);
		_reader.tap(384, 1000);
		_reader.await("the link to open the tasting menu", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return _reader.folio().getScrollPosition().getFocusIndex() == 1;
			}
		});
		_reader.idle(1000);
		assertPosition("the tasting menu", 768, 1, 1, 1, _reader.folio().getScrollPosition());
		assertFalse(_reader.activity.getActionBar().isShowing());
	}

	/**
	 * A right-bound folio reads right to left: the gallery starts on its rightmost page, a drag to the right reads
	 * on, and past its last page the folio moves to the colophon on its left. Coming back, the gallery shows the page
	 * next to the colophon.
	 */
	@Test
	public void aRightBoundArticleReadsRightToLeftInsideTheFolio() throws Exception
	{
		_reader = Reader.open("harbour-guide");
		final Article gallery = _reader.article("gallery");
		assertPosition("the first page", 1536, 2, 2, 2, gallery.getScrollPosition());

		_reader.drag(100, 500, 600, 500, false);
		assertPosition("the second page", 768, 1, 1, 1, gallery.getScrollPosition());
		_reader.drag(100, 500, 600, 500, false);
		_reader.drag(100, 500, 600, 500, false);
		assertPosition("the colophon", 0, 0, 0, 0, _reader.folio().getScrollPosition());

		_reader.drag(600, 500, 100, 500, false);
		assertPosition("the gallery", 768, 1, 1, 1, _reader.folio().getScrollPosition());
		assertPosition("its last page", 0, 0, 0, 0, gallery.getScrollPosition());
	}

	/**
	 * The folio controller finds the TOC list under the id it has, so closing the reader detaches the TOC
	 * from the folio's articles.
	 */
	@Test
	public void closingTheReaderDetachesTheToc() throws Exception
	{
		_reader = Reader.open("spring-menu");
		final TocListView toc = _reader.views(TocListView.class).get(0);
		assertEquals(3, toc.getAdapter().getCount());

		_reader.activity.finish();
		_reader.idle(100);
		_reader.folio().getArticles().remove(2);
		assertEquals(3, toc.getAdapter().getCount());
	}
}
