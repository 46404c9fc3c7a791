package is.today.restaurants.folioview;

import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import is.today.restaurants.MainApplication;
import is.today.restaurants.folioview.view.ArticleView;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.folioview.model.FolioViewModel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Opens a sample folio of stubs/library in the reader (FolioActivity, the way sdcard folios are opened) and drives it
 * with touches at screen coordinates, as a finger would.
 */
public final class Reader
{
	public final FolioActivity activity;
	public final ActivityController<FolioActivity> controller;
	private final Path _folioDir;

	Reader(ActivityController<FolioActivity> controller, Path folioDir)
	{
		this.controller = controller;
		this.activity = controller.get();
		_folioDir = folioDir;
	}

	/**
	 * Opens a copy of the sample folio and waits until its articles are parsed.
	 */
	public static Reader open(String folio) throws Exception
	{
		final Path source = Paths.get("stubs/library", folio).toAbsolutePath();
		final Path copy = Files.createTempDirectory(folio);
		try (Stream<Path> files = Files.walk(source))
		{
			for (Path file : (Iterable<Path>) files::iterator)
			{
				Files.copy(file, copy.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		final Intent intent = new Intent(MainApplication.getApplication(), FolioActivity.class);
		intent.putExtra("folio_dir", Uri.fromFile(copy.toFile()));
		return open(intent, copy);
	}

	/**
	 * Opens the reader with the intent (a folio_dir or a library folio's folioId) and waits until its articles are
	 * parsed; close() deletes the folio directory given, if any.
	 */
	public static Reader open(Intent intent, Path folioDir) throws Exception
	{
		final Reader reader = new Reader(Robolectric.buildActivity(FolioActivity.class, intent).setup(), folioDir);
		reader.await("the articles to be parsed", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				for (Article article : reader.folio().getArticles())
				{
					if (!article.isArticleManifestLoaded())
					{
						return false;
					}
				}
				return true;
			}
		});
		reader.idle(100);
		return reader;
	}

	/**
	 * Deletes the copy of the folio.
	 */
	public void close() throws IOException
	{
		if (_folioDir == null)
		{
			return;
		}
		try (Stream<Path> files = Files.walk(_folioDir))
		{
			for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator)
			{
				// The app may still write into the copy (a parse of its last article); what stays is left in the temp folder.
				file.toFile().delete();
			}
		}
	}

	public Folio folio()
	{
		return MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class).getCurrentFolio();
	}

	public Article article(String id)
	{
		for (Article article : folio().getArticles())
		{
			if (article.getId().equals(id))
			{
				return article;
			}
		}
		throw new AssertionError("No article " + id);
	}

	/**
	 * Runs the main looper for the given time (the clock advances; animations and delayed posts run).
	 */
	public void idle(long millis)
	{
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/**
	 * Waits up to ten seconds for the condition, running the main looper meanwhile (background work is real).
	 */
	public void await(String what, Callable<Boolean> condition) throws Exception
	{
		final long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > deadline)
			{
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
	}

	private boolean touch(int action, long downTime, float x, float y)
	{
		final MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		try
		{
			return activity.onTouchEvent(event);
		}
		finally
		{
			event.recycle();
		}
	}

	private long _downTime;
	private float _x;
	private float _y;

	/**
	 * A finger goes down.
	 */
	public void press(float x, float y)
	{
		_downTime = SystemClock.uptimeMillis();
		_x = x;
		_y = y;
		touch(MotionEvent.ACTION_DOWN, _downTime, x, y);
	}

	/**
	 * The finger moves to (x, y) in ten steps of 16 ms.
	 */
	public void moveTo(float x, float y)
	{
		final int steps = 10;
		for (int i = 1; i <= steps; i++)
		{
			idle(16);
			touch(MotionEvent.ACTION_MOVE, _downTime, _x + (x - _x) * i / steps, _y + (y - _y) * i / steps);
		}
		_x = x;
		_y = y;
	}

	/**
	 * The finger lifts at once (a fling) or after resting, then the views settle.
	 */
	public void release(boolean fling)
	{
		if (!fling)
		{
			// The finger rests: the velocity tracker looks back 100 ms.
			for (int i = 0; i < 10; i++)
			{
				idle(16);
				touch(MotionEvent.ACTION_MOVE, _downTime, _x, _y);
			}
		}
		idle(8);
		touch(MotionEvent.ACTION_UP, _downTime, _x, _y);
		idle(1000);
	}

	public void drag(float x0, float y0, float x1, float y1, boolean fling)
	{
		press(x0, y0);
		moveTo(x1, y1);
		release(fling);
	}

	/**
	 * A tap, confirmed as single once the double-tap time has passed.
	 */
	public void tap(float x, float y)
	{
		final long downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, downTime, x, y);
		idle(50);
		touch(MotionEvent.ACTION_UP, downTime, x, y);
		idle(400);
	}

	/**
	 * The views of a class in the window, in drawing order.
	 */
	public <T extends View> List<T> views(Class<T> type)
	{
		return viewsOf(activity, type);
	}

	public static <T extends View> List<T> viewsOf(android.app.Activity activity, Class<T> type)
	{
		final List<T> found = new ArrayList<T>();
		collect(activity.getWindow().getDecorView(), type, found);
		return found;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found)
	{
		if (type.isInstance(view))
		{
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup)
		{
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				collect(group.getChildAt(i), type, found);
			}
		}
	}

	public static int[] screenLocation(View view)
	{
		final int[] location = new int[2];
		view.getLocationOnScreen(location);
		return location;
	}
}
