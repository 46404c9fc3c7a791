package is.today.restaurants.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.net.ConnectivityManager;

import is.today.restaurants.LibraryApp;
import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.StandInServer;
import is.today.restaurants.TestSupport;
import is.today.restaurants.utils.PreferencesService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Library updates the library screen starts: from the menu, on resume, and on a metered network with an empty
 * library, after the warning dialog's answer (no update, this once, or always, which is stored).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryMenuTest
{
	@After
	public void tearDown()
	{
		TestSupport.release();
	}

	@Test
	public void menuItemUpdatesTheLibrary() throws Exception
	{
		LibraryApp app = new LibraryApp(ConnectivityManager.TYPE_WIFI);
		app.awaitUpdates(1, 2);
		renameOnServer(() -> {
			Shadows.shadowOf(app.controller.get()).clickMenuItem(R.id.optionsMenuUpdateLibrary);
			app.awaitUpdates(2, 2);
			assertEquals("Harbour guide, new", app.library.getFolios().get("harbour-guide").getFolioNumber());
		});
	}

	@Test
	public void resumeUpdatesTheLibrary() throws Exception
	{
		LibraryApp app = new LibraryApp(ConnectivityManager.TYPE_WIFI);
		app.awaitUpdates(1, 2);
		renameOnServer(() -> {
			app.controller.pause().resume();
			app.awaitUpdates(2, 2);
			assertEquals("Harbour guide, new", app.library.getFolios().get("harbour-guide").getFolioNumber());
		});
	}

	@Test
	public void meteredWarningDeclinedThenAcceptedOnce() throws Exception
	{
		LibraryApp app = new LibraryApp(ConnectivityManager.TYPE_MOBILE);
		LibraryApp.answer(R.string.METERED_CONNECTION_WARNING_TITLE, DialogInterface.BUTTON_NEGATIVE);
		Thread.sleep(200);
		assertEquals(0, app.updateCount());

		app.controller.pause().resume();
		LibraryApp.answer(R.string.METERED_CONNECTION_WARNING_TITLE, DialogInterface.BUTTON_POSITIVE);
		app.awaitUpdates(1, 2);
		assertNull(preferences().getBoolean(R.string.ALLOW_METERED_DOWNLOADS));
	}

	@Test
	public void meteredWarningAllowedAlwaysIsStored() throws Exception
	{
		LibraryApp app = new LibraryApp(ConnectivityManager.TYPE_MOBILE);
		LibraryApp.answer(R.string.METERED_CONNECTION_WARNING_TITLE, DialogInterface.BUTTON_NEUTRAL);
		app.awaitUpdates(1, 2);
		assertEquals(Boolean.TRUE, preferences().getBoolean(R.string.ALLOW_METERED_DOWNLOADS));
	}

	private static PreferencesService preferences()
	{
		return MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
	}

	interface Step
	{
		void run() throws Exception;
	}

	/**
	 * Runs step while the server's harbour-guide has a new folio number.
	 */
	static void renameOnServer(Step step) throws Exception
	{
		File manifest = new File(StandInServer.library(), "harbour-guide/Folio.xml");
		byte[] old = Files.readAllBytes(manifest.toPath());
		try
		{
			Files.write(manifest.toPath(), new String(old, StandardCharsets.UTF_8)
				.replace("folioNumber=\"Harbour guide\"", "folioNumber=\"Harbour guide, new\"").getBytes(StandardCharsets.UTF_8));
			step.run();
		}
		finally
		{
			Files.write(manifest.toPath(), old);
		}
	}
}
