package is.today.restaurants.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.RemoteViews;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.TestSupport;
import is.today.restaurants.content.HtmlAssetView;
import is.today.restaurants.content.MediaPlaybackManager;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.content.delegates.IPlayable;
import is.today.restaurants.content.overlays.web.WebOverlayView;
import is.today.restaurants.folioview.Reader;
import is.today.restaurants.folioview.view.ScrollView2D;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * The overlays of the sample folios in the reader, each driven by touches as a reader would: spring-menu's
 * image, button, hyperlink, audio, video and web view overlays and harbour-guide's multi-state, image pan and
 * scrollable frame. Media files play through Robolectric's media player, which gives every file five seconds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp")
public class ReadingOverlaysTest
{
	private Reader _reader;

	@Before
	public void setUp()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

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
	 * The overlay view of the given id in the window.
	 */
	private <T extends View> T overlay(Class<T> type, String id)
	{
		for (T view : _reader.views(type))
		{
			if (((IOverlayView) view).getData().id.equals(id))
			{
				return view;
			}
		}
		throw new AssertionError("No overlay " + id);
	}

	private void tapCentre(View view)
	{
		final int[] location = Reader.screenLocation(view);
		_reader.tap(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
	}

	/**
	 * Opens spring-menu and flings on to its tasting menu, the PDF page with the audio and video overlays.
	 */
	private void openTastingMenu() throws Exception
	{
		_reader = Reader.open("spring-menu");
		_reader.drag(600, 500, 500, 500, true);
		assertEquals(1, _reader.folio().getScrollPosition().getFocusIndex());
	}

	private static String shownState(MultiStateOverlayView overlay)
	{
		for (int i = 0; i < overlay.getChildCount(); i++)
		{
			if (overlay.getChildAt(i).getVisibility() == View.VISIBLE)
			{
				return ((StateView) overlay.getChildAt(i)).getName();
			}
		}
		return null;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anImageOverlayDrawsItsImage() throws Exception
	{
		_reader = Reader.open("spring-menu");
		final ImageOverlayView logo = overlay(ImageOverlayView.class, "logo");
		_reader.await("the logo to render", () -> logo.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL);
		_reader.idle(100);

		final Bitmap drawn = Bitmap.createBitmap(logo.getWidth(), logo.getHeight(), Bitmap.Config.ARGB_8888);
		logo.draw(new Canvas(drawn));
		assertEquals(600, logo.getWidth());
		assertEquals(0xff, Color.alpha(drawn.getPixel(300, 100)));
	}

	@Test
	public void theButtonChangesTheSlideshowThenOpensItsLinkOnceConfirmed() throws Exception
	{
		// A browser is installed.
		final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8080/book"));
		final ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(MainApplication.getApplication().getPackageManager()).addResolveInfoForIntent(view, browser);
		_reader = Reader.open("spring-menu");
		final MultiStateOverlayView dishes = overlay(MultiStateOverlayView.class, "dishes");
		assertEquals("dish1", shownState(dishes));

		// Click: a sequence of ChangeState(dishes, dish2) and OpenLink(http, asking first).
		tapCentre(overlay(ButtonOverlayView.class, "book"));
		_reader.await("the confirmation", () -> ShadowDialog.getLatestDialog() != null);
		assertEquals("dish2", shownState(dishes));
		assertEquals(null, shadowOf(MainApplication.getApplication()).getNextStartedActivity());

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		_reader.idle(100);
		final Intent started = shadowOf(MainApplication.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://127.0.0.1:8080/book", started.getDataString());
	}

	@Test
	public void theHyperlinkGoesToTheArticleItNames() throws Exception
	{
		_reader = Reader.open("spring-menu");
		// "to-menu" (navto://tasting-menu) crosses the page break; its top shows at the foot of the first page.
		_reader.tap(384, 1000);
		_reader.await("the tasting menu", () -> _reader.folio().getScrollPosition().getFocusIndex() == 1);
	}

	@Test
	public void aSwipeAcrossAMultiStateOverlayShowsItsNextState() throws Exception
	{
		_reader = Reader.open("harbour-guide");
		final MultiStateOverlayView courses = overlay(MultiStateOverlayView.class, "courses");
		assertEquals("starter", shownState(courses));

		// A horizontal drag inside it changes its state and leaves the gallery where it is.
		final String folioPosition = _reader.folio().getScrollPosition().toString();
		final String galleryPosition = _reader.article("gallery").getScrollPosition().toString();
		_reader.drag(550, 500, 200, 500, false);
		assertEquals("main", shownState(courses));
		assertEquals(folioPosition, _reader.folio().getScrollPosition().toString());
		assertEquals(galleryPosition, _reader.article("gallery").getScrollPosition().toString());
	}

	@Test
	public void anImagePanShowsItsInitialViewportAndPansOnceTapped() throws Exception
	{
		_reader = Reader.open("harbour-guide");
		// The map is on the gallery's second page, to the left of the first.
		_reader.drag(100, 500, 600, 500, false);
		// The pan overlay's view is a scroll view of its size, 500 square.
		final ScrollView2D map = _reader.views(ScrollView2D.class).stream().filter(view -> view.getHeight() == 500)
				.findFirst().get();
		assertEquals(View.INVISIBLE, map.getContentView().getVisibility());
		// The initial viewport's top left corner, the map being shown at its own size.
		assertEquals(250, map.getScrollX());
		assertEquals(250, map.getScrollY());

		// A drag on the locked map moves nothing; a tap shows the map, and then a drag pans it.
		final int[] location = Reader.screenLocation(map);
		_reader.drag(location[0] + 300, location[1] + 300, location[0] + 250, location[1] + 200, false);
		assertEquals(250, map.getScrollY());
		tapCentre(map);
		assertEquals(View.VISIBLE, map.getContentView().getVisibility());
		_reader.drag(location[0] + 300, location[1] + 300, location[0] + 250, location[1] + 200, false);
		assertEquals(300, map.getScrollX());
		assertEquals(350, map.getScrollY());
	}

	@Test
	public void aVerticalDragScrollsAScrollableFrame() throws Exception
	{
		_reader = Reader.open("harbour-guide");
		_reader.drag(100, 500, 600, 500, false);
		final ScrollableFrameOverlayView story = overlay(ScrollableFrameOverlayView.class, "story");
		final ScrollView2D frame = _reader.views(ScrollView2D.class).stream().filter(view -> view.getParent() == story)
				.findFirst().get();
		final int[] location = Reader.screenLocation(story);

		// The frame takes the drag (900 high in 300), and the article stays on its page.
		_reader.drag(location[0] + 250, location[1] + 250, location[0] + 250, location[1] + 50, false);
		assertEquals(200, frame.getScrollY());
		assertEquals(1, _reader.article("gallery").getScrollPosition().getFocusIndex());
		// It stops at its end.
		_reader.drag(location[0] + 250, location[1] + 290, location[0] + 250, location[1] - 200, false);
		assertEquals(600, frame.getScrollY());
	}

	/**
	 * A web view that takes the frame its parent lays it out at, as a device's web view provider passes it on
	 * (Robolectric's provider drops it, leaving every web view 0x0 at 0,0).
	 */
	@Implements(WebView.class)
	public static class FramedWebView extends ShadowWebView
	{
		@RealObject
		WebView _webView;

		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom)
		{
			return _webView.new PrivateAccess().super_setFrame(left, top, right, bottom);
		}
	}

	@Test
	@Config(shadows = FramedWebView.class)
	public void aWebViewOverlayLoadsItsPageWhenItsArticleComesIntoView() throws Exception
	{
		openTastingMenu();
		_reader.drag(600, 500, 500, 500, true);
		final WebOverlayView map = overlay(WebOverlayView.class, "map");
		// Auto start without delay loads the page once in view.
		_reader.await("the map to load", () -> shadowOf(map).getLastLoadedUrl() != null);
		assertTrue(shadowOf(map).getLastLoadedUrl(), shadowOf(map).getLastLoadedUrl().endsWith("/about/map.html"));
		// At its portrait bounds, 600x360 at (84, 600) of the article's page.
		final HtmlAssetView page = _reader.views(HtmlAssetView.class).get(0);
		assertEquals(600, map.getWidth());
		assertEquals(360, map.getHeight());
		assertEquals(84, Reader.screenLocation(map)[0] - Reader.screenLocation(page)[0]);
		assertEquals(600, Reader.screenLocation(map)[1] - Reader.screenLocation(page)[1]);
	}

	@Test
	public void anAudioOverlayPlaysOnATapGoesOnInTheBackgroundAndAnswersItsNotification() throws Exception
	{
		openTastingMenu();
		final MediaPlaybackManager media = MainApplication.getApplication().getApplicationGraph().get(MediaPlaybackManager.class);
		tapCentre(overlay(AudioOverlayView.class, "jingle"));
		final AudioPlayable jingle = media.getBackgroundAudioPlayable();
		assertNotNull(jingle);
		assertEquals(IPlayable.PlayState.PLAYING, jingle.getPlayDelegate().getPlayState());

		// It plays on after the reader turns to the next article.
		_reader.drag(600, 500, 500, 500, true);
		assertEquals(2, _reader.folio().getScrollPosition().getFocusIndex());
		assertEquals(IPlayable.PlayState.PLAYING, jingle.getPlayDelegate().getPlayState());
		assertSame(jingle, media.getBackgroundAudioPlayable());

		// Its notification service, started as the app asked; its play/pause control pauses, its stop control ends it.
		final Intent started = shadowOf(MainApplication.getApplication()).getNextStartedService();
		final ServiceController<BackgroundAudioService> service = Robolectric.buildService(BackgroundAudioService.class, started)
				.create().startCommand(0, 1);
		final Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertNotNull(notification);
		final RemoteViews controls = notification.contentView;
		service.withIntent(controlIntent(controls, R.id.imageView_play_pause)).startCommand(0, 2);
		assertEquals(IPlayable.PlayState.PAUSED, jingle.getPlayDelegate().getPlayState());
		service.withIntent(controlIntent(controls, R.id.imageView_stop)).startCommand(0, 3);
		assertEquals(IPlayable.PlayState.RESET, jingle.getPlayDelegate().getPlayState());
		assertEquals(null, media.getBackgroundAudioPlayable());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	/**
	 * The intent a control of the notification sends when clicked.
	 */
	private static Intent controlIntent(RemoteViews views, int id) throws Exception
	{
		final View applied = views.apply(MainApplication.getApplication(), null);
		final View control = applied.findViewById(id);
		shadowOf(MainApplication.getApplication()).clearStartedServices();
		control.performClick();
		return shadowOf(MainApplication.getApplication()).getNextStartedService();
	}

	@Test
	public void aVideoOverlayPlaysInPlaceAndGoesOnFullScreen() throws Exception
	{
		openTastingMenu();
		final VideoOverlayView kitchen = overlay(VideoOverlayView.class, "kitchen");
		tapCentre(kitchen);
		final CustomVideoView inPlace = _reader.views(CustomVideoView.class).get(0);
		_reader.await("the video to play", () -> inPlace.getState() == CustomVideoView.State.PLAYING);
		_reader.idle(1000);

		// The controls' full screen button pauses it here and opens the full screen player.
		kitchen.findViewById(R.id.fullscreen_btn).performClick();
		assertFalse(inPlace.isPlaying());
		final Intent intent = shadowOf(MainApplication.getApplication()).getNextStartedActivity();
		assertEquals(FullscreenVideoActivity.class.getName(), intent.getComponent().getClassName());
		final FullscreenVideoActivity fullScreen = Robolectric.buildActivity(FullscreenVideoActivity.class, intent).setup().get();
		final CustomVideoView video = (CustomVideoView) fullScreen.findViewById(R.id.fullscreen_video_view);
		_reader.await("the full screen video to play", () -> video.getState() == CustomVideoView.State.PLAYING);
		assertTrue("goes on from where it was: " + video.getProgress(), video.getProgress() >= 1000);
	}
}
