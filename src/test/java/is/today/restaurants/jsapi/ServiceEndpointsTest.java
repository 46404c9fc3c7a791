package is.today.restaurants.jsapi;

import static is.today.restaurants.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import is.today.restaurants.LibraryActivity;
import is.today.restaurants.MainApplication;
import is.today.restaurants.StandInServer;
import is.today.restaurants.TestSupport;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.FolioDownload;
import is.today.restaurants.library.operation.FolioDownloadProgress;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.library.operation.OperationFactory;
import is.today.restaurants.model.Folio;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import dagger.ObjectGraph;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The services behind the page's jobs on the stand-in server: the configuration service, whose answer gives the
 * endpoints, and the logging service, which receives the client events (what the server prints is read back).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceEndpointsTest
{
	private final ByteArrayOutputStream _printed = new ByteArrayOutputStream();
	private PrintStream _stdout;
	private ObjectGraph _graph;

	@Before
	public void setUp() throws Exception
	{
		_stdout = TestSupport.teeSystemOut(_printed);
		StandInServer.start();
		_graph = MainApplication.getApplication().getApplicationGraph();
	}

	@After
	public void tearDown()
	{
		System.setOut(_stdout);
		TestSupport.release();
	}

	/**
	 * The app boots offline (no activity has looked at the network yet); the library's resume finds it online, which
	 * starts the fetch. Reading the endpoints afterwards asks the server no more, as they come from its answer.
	 */
	@Test
	public void theLibraryComingOnlineFetchesTheEndpointsFromTheConfigurationServiceOnce() throws Exception
	{
		Robolectric.buildActivity(LibraryActivity.class).setup();
		SettingsService settings = _graph.get(SettingsService.class);
		String[] paths = { "FulfillmentOrigin/fulfillment", "FulfillmentEdge/edge", "EntitlementOrigin/entitlement",
			"DirectEntitlement/direct", "ExplodedContentService/exploded", "LoggingService/logging" };
		for (String path : paths)
		{
			String key = path.substring(0, path.indexOf('/'));
			assertEquals("http://127.0.0.1:8089" + path.substring(key.length()), settings.getString("Endpoints/" + key));
		}
		assertEquals("2", settings.getString("Endpoints/DirectEntitlementVersion"));

		String request = "GET /config/1/accounts/restaurants?role=viewer&integratorId=restaurants -> 200";
		await("the configuration request", printed(request));
		assertEquals(printed().indexOf(request), printed().lastIndexOf(request));
	}

	/**
	 * A "notes" part (new on the server, so no earlier state has it) changes after the download took its manifest, so
	 * its package fails its MD5; the app reports that to the logging service.
	 */
	@Test
	public void aPartThatFailsItsMd5IsReportedToTheLoggingService() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(MainApplication.getAppContext().getExternalFilesDir(null), 100000, 100000, 100000);
		ShadowStatFs.registerStats(MainApplication.getAppContext().getCacheDir(), 100000, 100000, 100000);
		_graph.get(NetworkUtils.class).updateNetworkInfo();
		final File notes = new File(StandInServer.library(), "spring-menu/notes");
		notes.mkdir();
		Files.write(new File(notes, "notes.txt").toPath(), new byte[] { 1 });
		final LibraryModel library = _graph.get(LibraryModel.class);
		final Operation<?> update = library.update();
		await("the library update", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return update.isDone();
			}
		});
		Folio folio = null;
		for (Folio f : library.getFolios().values())
		{
			folio = "spring-menu".equals(f.getId()) ? f : folio;
		}
		final Folio springMenu = folio;
		final File changed = new File(notes, "changed.txt");
		// Held here: signals keep their handlers weakly.
		Signal.Handler<Operation<FolioDownloadProgress>> changeAboutAfterTheManifest = new Signal.Handler<Operation<FolioDownloadProgress>>()
		{
			@Override
			public void onDispatch(Operation<FolioDownloadProgress> operation)
			{
				if (springMenu.getPartsMap().containsKey("notes") && !changed.exists())
				{
					try
					{
						Files.write(changed.toPath(), new byte[] { 1 });
					}
					catch (java.io.IOException e)
					{
						throw new AssertionError(e);
					}
				}
			}
		};
		final FolioDownload download = _graph.get(OperationFactory.class).createFolioDownload(folio);
		download.getProgressSignal().add(changeAboutAfterTheManifest);
		try
		{
			download.start(_graph.get(BackgroundExecutor.class));
			// The server prints the event's line whole, once its end is written.
			await("the client event", () -> printed().matches("(?s).*Client event: [^\n]*\n.*"));
			await("the download to end", new Callable<Boolean>()
			{
				@Override
				public Boolean call()
				{
					return download.isDone();
				}
			});
		}
		finally
		{
			changed.delete();
			new File(notes, "notes.txt").delete();
			notes.delete();
		}

		String event = printed().substring(printed().indexOf("Client event: "));
		event = event.substring(0, event.indexOf('\n'));
		for (String expected : new String[] { "code=ViewerArticleError", "issueId=spring-menu", "accountId=restaurants",
			"errorType=incompleteDownload", "articleId=notes" })
		{
			assertTrue(event, event.contains(expected));
		}
	}

	private String printed()
	{
		synchronized (_printed)
		{
			return _printed.toString();
		}
	}

	private Callable<Boolean> printed(final String line)
	{
		return new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return printed().contains(line);
			}
		};
	}

}
