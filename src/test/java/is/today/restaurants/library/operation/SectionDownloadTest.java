package is.today.restaurants.library.operation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.google.common.io.ByteStreams;

import is.today.restaurants.MainApplication;
import is.today.restaurants.StandInServer;
import is.today.restaurants.TestSupport;
import is.today.restaurants.ViewerExceptionCode;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.distribution.DistributionService;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.exceptions.PartDownloadException;
import is.today.restaurants.library.operation.exceptions.SectionDownloadException;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.FolioPart;
import is.today.restaurants.model.OtherFolioPart;
import is.today.restaurants.model.Section;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.HttpUtils;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import dagger.ObjectGraph;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Sections and parts of the sample library downloaded, resumed and updated from the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionDownloadTest
{
	/**
	 * Application object graph that supplies the factory and every service the tests use.
	 */
	private ObjectGraph _graph;
	private OperationFactory _factory;

	@Before
	public void setUp() throws Exception
	{
		StandInServer.start();
		_graph = MainApplication.getApplication().getApplicationGraph();
		_factory = _graph.get(OperationFactory.class);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers free space for the external files and cache directories, which the operations
		// write to.
		ShadowStatFs.registerStats(MainApplication.getAppContext().getExternalFilesDir(null), 100000, 100000, 100000);
		ShadowStatFs.registerStats(MainApplication.getAppContext().getCacheDir(), 100000, 100000, 100000);
		// Refreshes the network state the download code reads, after the shadow environment is in
		// place.
		_graph.get(NetworkUtils.class).updateNetworkInfo();
	}

	@After
	public void tearDown()
	{
		TestSupport.release();
	}

	@Test
	public void downloadsASectionAsVerifiedUnzippedParts() throws Exception
	{
		Folio folio = updateLibrary("spring-menu");
		// Downloading the whole folio runs its single section, which holds all three parts.
		FolioDownload download = await(_factory.createFolioDownload(folio));

		assertEquals(OperationState.COMPLETED, download.getState());
		Section section = folio.getSections().get("");
		assertTrue(section.isInstalled());
		assertEquals(Arrays.asList("about", "tasting-menu", "welcome"), sorted(folio.getPartsMap().keySet().toArray(new String[0])));
		for (FolioPart<?> part : folio.getPartsMap().values())
		{
			assertTrue(part.isInstalled());
			assertEquals(new File(folio.getRoot(), part.getId()), part.getRoot());
			// Each part is unpacked into the folio root under its id, with the same files as its
			// folder on the server.
			assertSameFiles(new File(StandInServer.library(), "spring-menu/" + part.getId()), part.getRoot());
			assertTrue(new File(part.getRoot(), "META-INF/ArticleData.json").isFile());
		}
		// With one section, the folio's size equals the section's, and every byte was downloaded,
		// validated and extracted.
		assertEquals(section.getDownloadSize(), folio.getDownloadSize());
		assertEquals(section.getDownloadSize(), download.getProgress().getBytesDownloaded());
		assertEquals(section.getDownloadSize(), download.getProgress().getBytesValidated());
		assertEquals(section.getDownloadSize(), download.getProgress().getBytesExtracted());
	}

	/**
	 * The part's temp file holds what an interrupted download left; the section download goes on from it with a byte
	 * range. Stale bytes there give a package that fails its MD5, which leaves the section resumable.
	 */
	@Test
	public void resumesAPartWithAByteRangeAndRefusesAPackageThatFailsItsMd5() throws Exception
	{
		Folio folio = updateLibrary("spring-menu");
		// As the folio download does before it starts the sections: the manifest is applied with the folio's key.
		FolioDownload folioDownload = _factory.createFolioDownload(folio);
		folio.updateWith(folioDownload._key, _graph.get(DistributionService.class).retrieveManifest(folio));
		Section section = folio.getSections().get("");
		SectionDownload download = _factory.createSectionDownload(section);
		FolioPart<?> part = folio.getPartsMap().get("welcome");
		byte[] zip = fetchPart(folio, part);
		File temp = part.getTempFile(download._key);
		// Zeros of half the package length act as a stale partial download: for a 1000-byte
		// package the temp file holds 500 bytes, only bytes 500 on are fetched, the first half
		// stays zeros, and the MD5 check fails.
		Files.write(temp.toPath(), new byte[zip.length / 2]);

		await(download);

		assertEquals(OperationState.FAILED, download.getState());
		// The failure is not terminal, and the operation stays attached to the section, which is
		// what lets resume() continue it below.
		assertFalse(download.isFailureTerminal());
		assertSame(download, section.getCurrentStateChangingOperation());
		SectionDownloadException failure = (SectionDownloadException) download.getThrowable();
		assertEquals(ViewerExceptionCode.INVALID_MD5, failure.getErrorCode());
		assertEquals(ViewerExceptionCode.INVALID_MD5, ((PartDownloadException) failure.getCause()).getErrorCode());
		// The bad temp file is deleted, while the parts already installed stay installed.
		assertFalse(temp.exists());
		assertFalse(part.isInstalled());
		assertFalse(section.isInstalled());
		assertTrue(folio.getPartsMap().get("about").isInstalled());

		// The same key gives the same temp file, now holding the true first half, so the range
		// fetch completes a package that passes its MD5.
		temp = part.getTempFile(download._key);
		Files.write(temp.toPath(), Arrays.copyOf(zip, zip.length / 2));
		download.resume();
		await(download);

		assertEquals(OperationState.COMPLETED, download.getState());
		assertTrue(part.isInstalled());
		assertTrue(section.isInstalled());
		assertSameFiles(new File(StandInServer.library(), "spring-menu/welcome"), part.getRoot());
		assertFalse(temp.exists());
	}

	/**
	 * An article and a part that is not one (a folder the contentStack doesn't name) change on the server.
	 */
	@Test
	public void updatesOnlyThePartsTheServerChanged() throws Exception
	{
		File extras = new File(StandInServer.library(), "spring-menu/extras");
		File aboutNote = new File(StandInServer.library(), "spring-menu/about/note.html");
		try
		{
			// Written before the first library update, so extras is part of the folio from the
			// start.
			write(new File(extras, "notes.txt"), "Opening hours");
			Folio folio = updateLibrary("spring-menu");
			await(_factory.createFolioDownload(folio));
			FolioPart<?> oldExtras = folio.getPartsMap().get("extras");
			FolioPart<?> welcome = folio.getPartsMap().get("welcome");
			Article oldAbout = (Article) folio.getPartsMap().get("about");
			assertTrue(oldExtras instanceof OtherFolioPart && oldExtras.isInstalled());
			// Not fetched again, an unchanged part keeps this gap.
			File dish = new File(welcome.getRoot(), "dish1.png");
			assertTrue(dish.delete());

			// The extras folder and the about article now differ on the server, while welcome and
			// tasting-menu do not.
			write(new File(extras, "more.txt"), "Closed on Mondays");
			write(aboutNote, "<p>New chef</p>");
			// The library update refreshes the same folio object, which now reports an update.
			assertSame(folio, updateLibrary("spring-menu"));
			assertTrue(folio.canUpdate());
			FolioUpdate update = await(_factory.createFolioUpdate(folio));

			assertEquals(OperationState.COMPLETED, update.getState());
			FolioPart<?> newExtras = folio.getPartsMap().get("extras");
			assertNotSame(oldExtras, newExtras);
			assertTrue(newExtras.isInstalled());
			assertSameFiles(extras, newExtras.getRoot());
			// Changed parts get new objects; the old database rows and the backup folder used
			// while replacing extras are gone.
			assertNull(OtherFolioPart.getDao().queryForId(oldExtras.getLocalStorageId()));
			assertFalse(new File(folio.getRoot(), "extrasTEMP_BACKUP").exists());
			Article newAbout = (Article) folio.getPartsMap().get("about");
			assertNotSame(oldAbout, newAbout);
			assertTrue(newAbout.isInstalled());
			assertSameFiles(aboutNote.getParentFile(), newAbout.getRoot());
			assertNull(Article.getDao().queryForId(oldAbout.getLocalStorageId()));
			// The replaced about article stays last in the article order, after the two unchanged
			// ones.
			assertEquals(Arrays.asList(welcome, folio.getPartsMap().get("tasting-menu"), newAbout), folio.getArticles());
			assertSame(welcome, folio.getPartsMap().get("welcome"));
			assertFalse(dish.exists());
			assertTrue(folio.isInstalled());
			assertFalse(folio.canUpdate());
		}
		finally
		{
			// listFiles() gives null when the folder was never created, hence the empty array.
			for (File file : extras.listFiles() == null ? new File[0] : extras.listFiles())
			{
				file.delete();
			}
			extras.delete();
			aboutNote.delete();
		}
	}

	/**
	 * A download suspended while it runs (here waiting in a pause) completes once: one removal is signalled.
	 */
	@Test
	public void aSuspendedDownloadCompletesOnce() throws Exception
	{
		FolioDownload download = _factory.createFolioDownload(updateLibrary("spring-menu"));
		List<Operation<?>> removals = new CopyOnWriteArrayList<>();
		Signal.Handler<Operation<FolioDownloadProgress>> handler = removals::add;
		download.getRemovedSignal().add(handler);
		// Pausing before the start makes the running operation wait in its pause, where suspend()
		// reaches it mid-run.
		assertTrue(download.pause());
		download.start(_graph.get(BackgroundExecutor.class));
		download.suspend();

		await(download);
		// Leaves time for any late second removal signal before the list is checked.
		Thread.sleep(300);

		assertEquals(OperationState.SUSPENDED, download.getState());
		assertEquals(Arrays.asList(download), removals);
		// Signals hold their handlers weakly; this keeps it referenced until here.
		download.getRemovedSignal().remove(handler);
	}

	/**
	 * Runs a library update, as the library screen does, and returns the folio of that id.
	 */
	private Folio updateLibrary(String id) throws Exception
	{
		LibraryModel library = _graph.get(LibraryModel.class);
		LibraryUpdate update = await(library.update());
		// The message shows the update's throwable when it did not complete.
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

	/**
	 * Starts the operation unless it runs already and waits for it to end, running what it posts to the main thread.
	 */
	private <T extends Operation<?>> T await(T operation) throws Exception
	{
		// Starts only an operation that is neither running nor done, so await also serves
		// downloads the test has started or resumed itself.
		if (!operation._started.get() && !operation.isDone())
		{
			operation.start(_graph.get(BackgroundExecutor.class));
		}
		long deadline = System.currentTimeMillis() + 30000;
		// Loops until the operation is both not running and done; each round runs what it posted
		// to the main looper, and the 30-second deadline turns a hang into a failure.
		while (operation._started.get() || !operation.isDone())
		{
			assertTrue("Still running: " + operation, System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		return operation;
	}

	private byte[] fetchPart(Folio folio, FolioPart<?> part) throws Exception
	{
		// Builds the part's package address from the FulfillmentEdge endpoint, as folios/<folio
		// id>/parts/<part id>.folio.
		String url = _graph.get(SettingsService.class).getString("Endpoints/FulfillmentEdge") + "/folios/" + folio.getId()
			+ "/parts/" + part.getId() + ".folio";
		try (InputStream in = _graph.get(HttpUtils.class).createConnection(url, null).getInputStream())
		{
			return ByteStreams.toByteArray(in);
		}
	}

	private static void assertSameFiles(File expected, File actual) throws Exception
	{
		// Compares only the top-level files of expected, by name and content; expected must be a
		// non-empty directory, and extra files in actual are not checked.
		String[] names = expected.list();
		assertTrue(names.length > 0);
		for (String name : names)
		{
			assertArrayEquals(name, Files.readAllBytes(new File(expected, name).toPath()), Files.readAllBytes(new File(actual, name).toPath()));
		}
	}

	private static java.util.List<String> sorted(String[] names)
	{
		// Sorts the given array in place and returns a list view of it.
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	private static void write(File file, String text) throws Exception
	{
		// Creates missing parent folders, then replaces any existing content.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
}
