package is.today.restaurants.library.preview;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import is.today.restaurants.LibraryApp;
import is.today.restaurants.LibraryActivity;
import is.today.restaurants.MainApplication;
import is.today.restaurants.TestSupport;
import is.today.restaurants.persistence.ApplicationOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The library screen's covers get their previews from the stand-in server and keep them on disk; the library opened
 * again (its memory cache cleared when the first one stopped) shows them without asking the server, whose log
 * (one line per request on stdout) tells.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverPreviewCacheTest
{
	@After
	public void tearDown() throws Exception
	{
		LibraryApp.closeAll();
		TestSupport.release();
	}

	@Test
	public void libraryOpenedAgainShowsThePreviewsFromDisk() throws Exception
	{
		// Android sets up the JNI class references of its native graphics before an app's thread runs; here they are
		// set up on first use, which aborts the JVM when that is a background decode. A copy to a buffer sets them up.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		LibraryApp first = new LibraryApp(ConnectivityManager.TYPE_WIFI);
		first.awaitPreviews(3);
		Dao<FolioPreviewRecord, Integer> records = DaoManager.createDao(MainApplication.getApplication()
			.getApplicationGraph().get(ApplicationOpenHelper.class).getConnectionSource(), FolioPreviewRecord.class);
		TestSupport.await("previews on disk", () -> {
			try
			{
				return records.isTableExists() && records.queryForAll().stream()
					.filter(record -> record.cachedImageFile.isFile()).count() == 3;
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
		});
		first.close();

		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = TestSupport.teeSystemOut(log);
		try
		{
			new LibraryApp(ConnectivityManager.TYPE_WIFI).awaitPreviews(3);
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals(0, log.toString("UTF-8").lines().filter(line -> line.matches("GET /edge/folios/.*/preview/.*")).count());
	}
}
