package is.today.restaurants;

import static org.junit.Assert.assertTrue;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.DaoManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import is.today.restaurants.library.operation.FolioArchive;
import is.today.restaurants.library.operation.FolioDownload;
import is.today.restaurants.library.operation.FolioUpdate;
import is.today.restaurants.library.operation.SectionDownload;
import is.today.restaurants.library.operation.SectionUpdate;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.OtherFolioPart;
import is.today.restaurants.model.Section;
import is.today.restaurants.model.Subscription;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;

/**
 * What a Robolectric test resets after itself: Robolectric keeps static state between tests, and the app boots anew
 * for each test, so the ORMLite helper and the image loader (if the boot set it up) of the last boot are released,
 * the DAOs the persisted classes keep in a static field, which hold the last boot's closed database, dropped, and the
 * application's current activity cleared.
 */
public final class TestSupport
{
	private static final Class<?>[] PERSISTED = { Folio.class, Article.class, Section.class, OtherFolioPart.class,
		Subscription.class, SectionDownload.class, FolioDownload.class, FolioUpdate.class, FolioArchive.class,
		SectionUpdate.class };

	private TestSupport()
	{
	}

	public static void release()
	{
		OpenHelperManager.releaseHelper();
		MainApplication.setCurrentActivity(null);
		if (ImageLoader.getInstance().isInited())
		{
			ImageLoader.getInstance().destroy();
		}
		DaoManager.clearCache();
		try
		{
			for (Class<?> persisted : PERSISTED)
			{
				Field dao = persisted.getDeclaredField("_dao");
				dao.setAccessible(true);
				dao.set(null, null);
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits up to 30 seconds for the condition, running the main looper meanwhile and once it holds (the app's
	 * background work is real).
	 */
	public static void await(String what, Callable<Boolean> condition) throws Exception
	{
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.call())
		{
			assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Copies what is printed (among it the stand-in server's requests) to the log as well; returns the System.out to
	 * put back.
	 */
	public static PrintStream teeSystemOut(final ByteArrayOutputStream log)
	{
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream()
		{
			@Override
			public void write(int b)
			{
				out.write(b);
				synchronized (log)
				{
					log.write(b);
				}
			}
		}, true));
		return out;
	}
}
