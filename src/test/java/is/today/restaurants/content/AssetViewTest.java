/*
 * Exercises AssetView's lifecycle with real native graphics. The setup builds a view on a 40x30
 * raster asset, with a stub renderer whose tasks go into a list instead of a thread, so each test
 * decides when rendering happens. Results reach the view through the main looper, which the tests
 * drain with the shadow looper's idle. One test renders a sample page with the app's own renderer
 * and polls until it is ready. The others use the stub to check that a late bitmap is released and
 * that a zoomed viewport view renders only its visible part.
 */
package is.today.restaurants.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;

import is.today.restaurants.MainApplication;
import is.today.restaurants.TestSupport;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.folioview.controller.WindowLocation;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.RasterAsset;
import is.today.restaurants.image.RefCountedBitmap;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.concurrent.PrioritizedTaskScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An asset view renders its bitmap while it is near or in view, draws it scaled to its bounds, and releases it when it
 * leaves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssetViewTest
{
	@After
	public void release()
	{
		TestSupport.release();
	}

	/** Render tasks wait here until the test runs them. */
	private final List<Runnable> _queued = new ArrayList<>();
	private SignalFactory _signalFactory;
	private RedRenderer _renderer;
	private AssetView _view;

	@Before
	public void createView()
	{
		MainApplication app = MainApplication.getApplication();
		_signalFactory = app.getApplicationGraph().get(SignalFactory.class);

		// The scheduler hands each task to _queued::add rather than running it, so no render
		// starts until a test removes a task and runs it.
		_renderer = new RedRenderer(new PrioritizedTaskScheduler<LoadPriority>(_queued::add, 1));
		_view = new AssetView(app, new RasterAsset(Uri.parse("file:///page.png"), new Dimension(40, 30)), _renderer,
				LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);
		// These bounds match the 40x30 canvas that draw() makes, so the 4x3 red bitmap is drawn
		// scaled by 10 in each direction to fill them.
		_view.layout(0, 0, 40, 30);
	}

	@Test
	public void aRasterPageRendersWhenInViewAndIsReleasedOutside() throws InterruptedException
	{
		MainApplication app = MainApplication.getApplication();
		// The path is resolved against the working directory, and the 768x1024 page is then laid
		// out at only 40x30.
		RasterAsset page = new RasterAsset(Uri.fromFile(new File("stubs/library/spring-menu/welcome/page1.png").getAbsoluteFile()),
				new Dimension(768, 1024));
		AssetView view = new AssetView(app, page, app.getApplicationGraph().get(RendererFactory.class).rendererForAsset(null, page),
				LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);
		view.layout(0, 0, 40, 30);

		view.getLifecycleDelegate().onInView();
		// The app's renderer works off the test thread, so this polls for up to 10 s, sleeping 10
		// ms and idling the main looper each round to deliver posted results.
		long deadline = System.currentTimeMillis() + 10000;
		while (view.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(IContentLifecycle.ReadyState.FULL, view.getLifecycleDelegate().getReadyState());
		// (39, 29) is the bottom-right pixel of the output, so full alpha there shows the page was
		// scaled to cover the whole bounds.
		assertEquals(0xff, Color.alpha(draw(view).getPixel(39, 29)));
		// This holds the view's bitmap so that, after onOutside, the test can check its bitmap was
		// dropped even though the view no longer refers to it.
		RefCountedBitmap drawn = view._canvasBitmap;
		assertTrue(view.getMemoryEstimate(IContentLifecycle.LifecycleState.IN_VIEW) > 0);

		view.getLifecycleDelegate().onOutside();
		assertEquals(IContentLifecycle.ReadyState.NONE, view.getLifecycleDelegate().getReadyState());
		assertNull(drawn.getBitmap());
		assertEquals(Color.TRANSPARENT, draw(view).getPixel(39, 29));
	}

	@Test
	public void aBitmapRenderedAsTheViewLeavesIsReleased() throws InterruptedException
	{
		// Coming near queues exactly one render task in _queued, which the next line takes.
		_view.getLifecycleDelegate().onNear(1, WindowLocation.NEAR_DOWN);
		// The render finishes on a worker thread and posts its bitmap; the view leaves before the post runs.
		Thread worker = new Thread(_queued.remove(0));
		// The join makes sure the render has finished and posted its result before onOutside, so
		// the post arrives only after the view has left.
		worker.start();
		worker.join();
		_view.getLifecycleDelegate().onOutside();
		// The post runs here, after the view has left, and the test expects its bitmap to be
		// recycled rather than shown.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(_renderer.rendered.get(0).isRecycled());
		assertEquals(IContentLifecycle.ReadyState.NONE, _view.getLifecycleDelegate().getReadyState());
		assertEquals(Color.TRANSPARENT, draw().getPixel(0, 0));
	}

	@Test
	public void aViewportViewRendersTheVisiblePartOnlyWhileZoomed()
	{
		_renderer.viewportScalable = true;
		// With both factors at 1, coming into view renders nothing at all.
		_view.setScalingFactor(1, 1, new Rect(0, 0, 40, 30), true);
		_view.getLifecycleDelegate().onInView();
		runQueued();
		assertTrue(_renderer.rendered.isEmpty());

		// Zooming to 2 on the rect (10,10)-(30,25) renders once, and red shows at (20,20) inside
		// that rect while (5,5) outside it stays transparent.
		_view.setScalingFactor(1, 2, new Rect(10, 10, 30, 25), false);
		runQueued();
		assertEquals(1, _renderer.rendered.size());
		Bitmap screen = draw();
		assertEquals(Color.RED, screen.getPixel(20, 20));
		assertEquals(Color.TRANSPARENT, screen.getPixel(5, 5));
	}

	/**
	 * Runs queued tasks in order on the test thread until the list is empty, including any tasks
	 * queued while it runs, then idles so posted results reach the view.
	 */
	private void runQueued()
	{
		while (!_queued.isEmpty())
		{
			_queued.remove(0).run();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Bitmap draw()
	{
		return draw(_view);
	}

	private static Bitmap draw(AssetView view)
	{
		Bitmap screen = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen;
	}

	/** Renders a 4x3 red bitmap. */
	private static class RedRenderer extends AbstractRenderer
	{
		/**
		 * Every bitmap this renderer makes is kept in order, so tests can count renders and check
		 * recycling.
		 */
		final List<Bitmap> rendered = new ArrayList<>();
		boolean viewportScalable = false;
		private final Rect _viewport = new Rect();
		private float _scalingFactor = 1;

		RedRenderer(PrioritizedTaskScheduler<LoadPriority> scheduler)
		{
			super(scheduler);
		}

		@Override
		public RefCountedBitmap render()
		{
			Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.RED);
			rendered.add(bitmap);
			RefCountedBitmap result = new RefCountedBitmap(bitmap, null, null);
			if (viewportScalable)
			{
				// The viewport is copied so that a later setViewport call does not change a result
				// that was already returned.
				result.setViewport(new Rect(_viewport));
				result.setScalingFactor(_scalingFactor);
			}
			return result;
		}

		@Override
		public boolean isViewportScalable()
		{
			return viewportScalable;
		}

		@Override
		public void setScalingFactor(float anchorScalingFactor, float scalingFactor)
		{
			// Only the second factor is recorded, and the anchor factor is ignored.
			_scalingFactor = scalingFactor;
		}

		@Override
		public void setViewport(Rect viewport)
		{
			_viewport.set(viewport);
		}
	}
}
