package is.today.restaurants.library.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import is.today.restaurants.MainApplication;
import is.today.restaurants.StandInServer;
import is.today.restaurants.TestSupport;
import is.today.restaurants.image.RefCountedBitmap;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.LibraryUpdate;
import is.today.restaurants.library.operation.OperationState;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.persistence.ApplicationOpenHelper;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import dagger.ObjectGraph;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The preview pipeline of FolioPreviewProvider from the app's graph: memory, then disk, then the stand-in content
 * server, whose log (one line per request on stdout) tells whether the server was asked. A new provider stands for
 * the app started again: its memory cache is empty, its disk cache is the same directory and record table.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolioPreviewProviderTest
{
	private static final int WIDTH = 192;

	private ObjectGraph _graph;

	@Before
	public void setUp() throws Exception
	{
		StandInServer.start();
		_graph = MainApplication.getApplication().getApplicationGraph();
		_graph.get(NetworkUtils.class).updateNetworkInfo();
	}

	@After
	public void tearDown()
	{
		TestSupport.release();
	}

	@Test
	public void fetchesAPreviewFromTheServerOnceThenServesItFromDisk() throws Exception
	{
		Folio folio = updateLibrary("spring-menu");
		PreviewDescriptor descriptor = new PreviewDescriptor(folio, Orientation.PORTRAIT, WIDTH);

		assertEquals(1, load(_graph.get(FolioPreviewProvider.class), descriptor));
		FolioPreviewRecord record = record(descriptor);
		assertEquals(folio.getPortraitPreviewVersion(), record.version);
		assertEquals(descriptor.dimensions.height, record.height);

		assertEquals(0, load(newProvider(), descriptor));
		assertEquals(record.cachedImageFile, record(descriptor).cachedImageFile);
	}

	/**
	 * The server's preview changes (a cover_portrait file now stands before the first article's TOC image), and a
	 * library update brings the folio its new preview version.
	 */
	@Test
	public void fetchesAPreviewAgainWhenTheFolioHasANewPreviewVersion() throws Exception
	{
		File cover = new File(StandInServer.library(), "spring-menu/cover_portrait.png");
		try
		{
			Folio folio = updateLibrary("spring-menu");
			PreviewDescriptor descriptor = new PreviewDescriptor(folio, Orientation.PORTRAIT, WIDTH);
			assertEquals(1, load(_graph.get(FolioPreviewProvider.class), descriptor));
			FolioPreviewRecord old = record(descriptor);

			Files.copy(new File(StandInServer.library(), "spring-menu/tasting-menu/menu_thumb.png").toPath(), cover.toPath());
			updateLibrary("spring-menu");
			assertNotEquals(old.version, folio.getPortraitPreviewVersion());

			assertEquals(1, load(newProvider(), descriptor));
			FolioPreviewRecord record = record(descriptor);
			assertEquals(folio.getPortraitPreviewVersion(), record.version);
			assertFalse(old.cachedImageFile.exists());
			assertTrue(record.cachedImageFile.isFile());
		}
		finally
		{
			cover.delete();
		}
	}

	/**
	 * While the server has no preview of the folio (its first article's TOC image is away), a request gets none and
	 * nothing is cached; the next request asks the server again.
	 */
	@Test
	public void asksTheServerAgainAfterItHadNoPreview() throws Exception
	{
		File toc = new File(StandInServer.library(), "harbour-guide/gallery/toc.png");
		File away = new File(toc.getPath() + ".away");
		Folio folio = updateLibrary("harbour-guide");
		PreviewDescriptor descriptor = new PreviewDescriptor(folio, Orientation.PORTRAIT, WIDTH);
		FolioPreviewProvider provider = _graph.get(FolioPreviewProvider.class);
		try
		{
			assertTrue(toc.renameTo(away));
			assertEquals(1, load(provider, descriptor, false));
			assertNull(record(descriptor));
		}
		finally
		{
			away.renameTo(toc);
		}

		assertEquals(1, load(provider, descriptor, true));
	}

	/**
	 * Loads the preview through provider, which caches the folio's previews of that width in memory and on disk, and
	 * waits for the disk cache's record of the folio's current version. Returns how many times the server was asked
	 * for the preview.
	 */
	private int load(FolioPreviewProvider provider, PreviewDescriptor descriptor) throws Exception
	{
		return load(provider, descriptor, true);
	}

	/**
	 * As load(provider, descriptor), or, when the server has no preview, expecting none and not waiting for the disk.
	 */
	private int load(FolioPreviewProvider provider, PreviewDescriptor descriptor, boolean available) throws Exception
	{
		provider.setPortraitWidthToCache(WIDTH);
		provider.setFoliosToCacheInMemory(new ArrayList<Folio>(Collections.singletonList(descriptor.folio)));
		provider.setFoliosToCacheOnDisk(new ArrayList<Folio>(Collections.singletonList(descriptor.folio)));

		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		final PrintStream out = TestSupport.teeSystemOut(log);
		try
		{
			FolioPreviewProvider.RequestFuture future = provider.getPreviewFuture(descriptor,
				new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW).getNext());
			provider.submit(future);
			RefCountedBitmap bitmap = future.get(20, TimeUnit.SECONDS);
			if (!available)
			{
				assertNull(bitmap);
				// The server logs a request after its answer.
				long deadline = System.currentTimeMillis() + 5000;
				while (count(log, descriptor) == 0 && System.currentTimeMillis() < deadline)
				{
					Thread.sleep(10);
				}
				return count(log, descriptor);
			}
			assertNotNull("no preview", bitmap);
			assertEquals(descriptor.dimensions.width, bitmap.getBitmap().getWidth());
			assertEquals(descriptor.dimensions.height, bitmap.getBitmap().getHeight());

			long deadline = System.currentTimeMillis() + 10000;
			while (!isCurrent(record(descriptor), descriptor))
			{
				assertTrue("no current disk record", System.currentTimeMillis() < deadline);
				Thread.sleep(20);
			}
		}
		finally
		{
			System.setOut(out);
		}
		return count(log, descriptor);
	}

	/**
	 * The requests for the descriptor's folio preview in the server's log.
	 */
	private static int count(ByteArrayOutputStream log, PreviewDescriptor descriptor) throws Exception
	{
		String request = "GET /edge/folios/" + descriptor.folio.getId() + "/preview/portrait";
		int requests = 0;
		synchronized (log)
		{
			for (String line : log.toString("UTF-8").split("\n"))
			{
				if (line.startsWith(request))
				{
					requests++;
				}
			}
		}
		return requests;
	}

	private static boolean isCurrent(FolioPreviewRecord record, PreviewDescriptor descriptor)
	{
		return record != null && record.version == descriptor.folio.getPortraitPreviewVersion()
			&& record.cachedImageFile.isFile();
	}

	private FolioPreviewProvider newProvider()
	{
		return new FolioPreviewProvider(_graph.get(FolioPreviewProviderDependencyFactory.class),
			_graph.get(SignalFactory.class), _graph.get(BackgroundExecutor.class));
	}

	/**
	 * The disk cache's record of the descriptor's folio, orientation and size, or null.
	 */
	private FolioPreviewRecord record(PreviewDescriptor descriptor) throws Exception
	{
		Dao<FolioPreviewRecord, Integer> dao = DaoManager.createDao(
			_graph.get(ApplicationOpenHelper.class).getConnectionSource(), FolioPreviewRecord.class);
		if (!dao.isTableExists())
		{
			return null;
		}
		for (FolioPreviewRecord record : dao.queryForAll())
		{
			if (record.folioId.equals(descriptor.folio.getId()) && record.orientation == descriptor.orientation
				&& record.width == descriptor.dimensions.width && record.height == descriptor.dimensions.height)
			{
				return record;
			}
		}
		return null;
	}

	/**
	 * Runs a library update, as the library screen does, and returns the folio of that id.
	 */
	private Folio updateLibrary(String id) throws Exception
	{
		LibraryModel library = _graph.get(LibraryModel.class);
		LibraryUpdate update = library.update();
		long deadline = System.currentTimeMillis() + 20000;
		while (!update.isDone() || library.getCurrentStateChangingOperation() != null)
		{
			assertTrue("Still running: " + update, System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertEquals(String.valueOf(update.getThrowable()), OperationState.COMPLETED, update.getState());
		for (Folio folio : library.getFolios().values())
		{
			if (id.equals(folio.getId()))
			{
				return folio;
			}
		}
		throw new AssertionError("No folio " + id + " in " + library.getFolios().keySet());
	}
}
