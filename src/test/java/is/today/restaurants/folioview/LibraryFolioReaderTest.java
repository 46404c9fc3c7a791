package is.today.restaurants.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import is.today.restaurants.MainApplication;
import is.today.restaurants.StandInServer;
import is.today.restaurants.TestSupport;
import is.today.restaurants.folioview.view.ScrollView2D;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.library.operation.OperationFactory;
import is.today.restaurants.library.operation.OperationState;
import is.today.restaurants.model.Folio;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.field.DataType;

import dagger.ObjectGraph;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The reader on a folio of the library, downloaded from the stand-in server and opened by its id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp")
public class LibraryFolioReaderTest
{
	private ObjectGraph _graph;
	private Reader _reader;

	@Before
	public void setUp() throws Exception
	{
		StandInServer.start();
		_graph = MainApplication.getApplication().getApplicationGraph();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Folios an earlier test of this JVM downloaded stay in the external files folder.
		try (Stream<Path> files = Files.walk(MainApplication.getAppContext().getExternalFilesDir(null).toPath()))
		{
			// Reverse order visits children before their folders, so each folder is empty by the
			// time File.delete reaches it.
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		// Without registered stats the shadowed folders report no free blocks.
		ShadowStatFs.registerStats(MainApplication.getAppContext().getExternalFilesDir(null), 100000, 100000, 100000);
		ShadowStatFs.registerStats(MainApplication.getAppContext().getCacheDir(), 100000, 100000, 100000);
		_graph.get(NetworkUtils.class).updateNetworkInfo();
	}

	@After
	public void tearDown()
	{
		TestSupport.release();
	}

	private void await(Operation<?> operation) throws Exception
	{
		try
		{
			// An operation that started itself when it was made throws DoubleStartException here;
			// either way the loop below waits for it.
			operation.start(_graph.get(BackgroundExecutor.class));
		}
		catch (Operation.DoubleStartException e)
		{
			// Started where it was made
		}
		final long deadline = System.currentTimeMillis() + 30000;
		while (!operation.isDone())
		{
			assertTrue("Still running: " + operation, System.currentTimeMillis() < deadline);
			// Runs work posted to the main thread while the operation goes on in the background.
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// The message is the operation's throwable, so a failed operation shows its cause.
		assertEquals(String.valueOf(operation.getThrowable()), OperationState.COMPLETED, operation.getState());
	}

	private Reader open(Folio folio) throws Exception
	{
		final Intent intent = new Intent(MainApplication.getApplication(), FolioActivity.class);
		intent.putExtra("folioId", folio.getId());
		return Reader.open(intent, null);
	}

	/**
	 * Swipes to the next articles and back to the previous one; closing the reader persists the position, and opened
	 * again it shows that article.
	 */
	@Test
	public void theReadingPositionIsKeptWhenTheFolioIsReopened() throws Exception
	{
		// The library must be updated before getFolios holds the folio, and the folio downloaded
		// before the reader can open it.
		await(_graph.get(LibraryModel.class).update());
		final Folio folio = _graph.get(LibraryModel.class).getFolios().get("spring-menu");
		await(_graph.get(OperationFactory.class).createFolioDownload(folio));

		_reader = open(folio);
		// Two flings left reach the third article (index 2), and one fling right comes back to the
		// second (index 1).
		_reader.drag(600, 150, 100, 150, true);
		_reader.drag(600, 150, 100, 150, true);
		assertEquals(2, folio.getScrollPosition().getFocusIndex());
		_reader.drag(100, 150, 600, 150, true);
		assertEquals(1, folio.getScrollPosition().getFocusIndex());
		// Taking the activity through pause, stop and destroy closes the reader, which saves the
		// position.
		_reader.controller.pause().stop().destroy();
		_reader.await("the position to be persisted", new Callable<Boolean>()
		{
			@Override
			public Boolean call() throws Exception
			{
				// The position is written asynchronously, so the stored column is polled and
				// compared with the in-memory value.
				final Object[] row = Folio.getDao().queryRaw("SELECT folioScrollPosition FROM folio WHERE localStorageId = ?",
					new DataType[] { DataType.SERIALIZABLE }, folio.getLocalStorageId()).getFirstResult();
				return folio.getScrollPosition().equals(row[0]);
			}
		});

		_reader = open(folio);
		assertEquals(1, folio.getScrollPosition().getFocusIndex());
		// Article index 1 times the 768-pixel screen width gives a scroll of 768.
		assertEquals(768, _reader.views(ScrollView2D.class).get(0).getScrollX());
	}
}
