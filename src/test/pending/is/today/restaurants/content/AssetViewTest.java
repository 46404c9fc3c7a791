package is.today.restaurants.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;

import dagger.FakeGraph;
import is.today.restaurants.MainApplication;
import is.today.restaurants.content.delegates.IContentLifecycle;
import is.today.restaurants.folioview.controller.WindowLocation;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.RasterAsset;
import is.today.restaurants.image.RefCountedBitmap;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.BitmapUtils;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.concurrent.PrioritizedTaskScheduler;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * An asset view renders its bitmap while it is near or in view, draws it scaled to its bounds, and releases it when it
 * leaves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssetViewTest
{
	/** Render tasks wait here until the test runs them. */
	private final List<Runnable> _queued = new ArrayList<>();
	private RedRenderer _renderer;
	private AssetView _view;

	@Before
	public void createView()
	{
		Application app = RuntimeEnvironment.getApplication();
		MainApplication.setForTest(new MainApplication(), app);
		SignalFactory signalFactory = new SignalFactory();
		MainApplication.testGraph = new FakeGraph()
				.with(SignalFactory.class, signalFactory)
				.with(ThreadUtils.class, new ThreadUtils())
				.with(BitmapUtils.class, new BitmapUtils())
				.with(DeviceUtils.class, new DeviceUtils(app));
		((FakeGraph) MainApplication.testGraph).with(MemoryManager.class, new MemoryManager(signalFactory));

		_renderer = new RedRenderer(new PrioritizedTaskScheduler<LoadPriority>(_queued::add, 1));
		_view = new AssetView(app, new RasterAsset(Uri.parse("file:///page.png"), new Dimension(40, 30)), _renderer,
				LoadPriority.ContentType.TILE_FOREGROUND, signalFactory);
		_view.layout(0, 0, 40, 30);
	}

	@Test
	public void rendersWhenInViewDrawsItScaledAndReleasesItOutside()
	{
		_view.getLifecycleDelegate().onFar(2, WindowLocation.FAR_DOWN);
		assertTrue(_queued.isEmpty());

		_view.getLifecycleDelegate().onInView();
		runQueued();
		assertEquals(IContentLifecycle.ReadyState.FULL, _view.getLifecycleDelegate().getReadyState());
		assertEquals(Color.RED, draw().getPixel(39, 29));
		assertTrue(_view.getMemoryEstimate(IContentLifecycle.LifecycleState.IN_VIEW) > 0);

		_view.getLifecycleDelegate().onOutside();
		assertEquals(IContentLifecycle.ReadyState.NONE, _view.getLifecycleDelegate().getReadyState());
		assertTrue(_renderer.rendered.get(0).isRecycled());
		assertEquals(Color.TRANSPARENT, draw().getPixel(39, 29));
	}

	@Test
	public void aBitmapRenderedAsTheViewLeavesIsReleased() throws InterruptedException
	{
		_view.getLifecycleDelegate().onNear(1, WindowLocation.NEAR_DOWN);
		// The render finishes on a worker thread and posts its bitmap; the view leaves before the post runs.
		Thread worker = new Thread(_queued.remove(0));
		worker.start();
		worker.join();
		_view.getLifecycleDelegate().onOutside();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(_renderer.rendered.get(0).isRecycled());
		assertEquals(IContentLifecycle.ReadyState.NONE, _view.getLifecycleDelegate().getReadyState());
		assertEquals(Color.TRANSPARENT, draw().getPixel(0, 0));
	}

	@Test
	public void aViewportViewRendersTheVisiblePartOnlyWhileZoomed()
	{
		_renderer.viewportScalable = true;
		_view.setScalingFactor(1, 1, new Rect(0, 0, 40, 30), true);
		_view.getLifecycleDelegate().onInView();
		runQueued();
		assertTrue(_renderer.rendered.isEmpty());

		_view.setScalingFactor(1, 2, new Rect(10, 10, 30, 25), false);
		runQueued();
		assertEquals(1, _renderer.rendered.size());
		Bitmap screen = draw();
		assertEquals(Color.RED, screen.getPixel(20, 20));
		assertEquals(Color.TRANSPARENT, screen.getPixel(5, 5));
	}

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
		Bitmap screen = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		_view.draw(new Canvas(screen));
		return screen;
	}

	/** Renders a 4x3 red bitmap. */
	private static class RedRenderer extends AbstractRenderer
	{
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
			_scalingFactor = scalingFactor;
		}

		@Override
		public void setViewport(Rect viewport)
		{
			_viewport.set(viewport);
		}
	}
}
