/*
 * Drives the library screen through a LibraryApp built on a chosen network type and checks which
 * library updates it runs. A menu click or a pause and resume fetches the library again. On a
 * mobile connection the metered-warning dialog holds back the first update until it is answered,
 * and each answer is checked by the update count and the stored ALLOW_METERED_DOWNLOADS value.
 * Server-side changes go through renameOnServer, which edits the harbour-guide manifest and puts
 * the original bytes back in a finally block.
 */
package is.today.restaurants.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import android.content.DialogInterface;
import android.net.ConnectivityManager;

import is.today.restaurants.LibraryApp;
import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.StandInServer;
import is.today.restaurants.TestSupport;
import is.today.restaurants.analytics.TrackerService;
import is.today.restaurants.library.settings.SettingsActivity;
import is.today.restaurants.utils.PreferencesService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Library updates the library screen starts: from the menu, on resume, and on a metered network with an empty
 * library, after the warning dialog's answer (no update, this once, or always, which is stored); and the menu's
 * privacy policy, about and settings items.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryMenuTest
{
	@After
	public void tearDown() throws Exception
	{
		// Runs after every test, passed or failed, so open screens and shared test state do not
		// carry into the next test.
		LibraryApp.closeAll();
		TestSupport.release();
	}

	@Test
	public void menuItemUpdatesTheLibrary() throws Exception
	{
		LibraryApp app = new LibraryApp(ConnectivityManager.TYPE_WIFI);
		// The screen's own first update is awaited before the manifest changes, so the renamed
		// folio can only come from the update that the menu click starts.
		app.awaitUpdates(1, 3);
		renameOnServer(() -> {
			Shadows.shadowOf(app.controller.get()).clickMenuItem(R.id.optionsMenuUpdateLibrary);
			app.awaitUpdates(2, 3);
			assertEquals("Harbour guide, new", app.library.getFolios().get("harbour-guide").getFolioNumber());
		});
	}

	@Test
	public void resumeUpdatesTheLibrary() throws Exception
	{
		LibraryApp app = new LibraryApp(ConnectivityManager.TYPE_WIFI);
		app.awaitUpdates(1, 3);
		renameOnServer(() -> {
			// Pausing and resuming the activity alone starts another update.
			app.controller.pause().resume();
			app.awaitUpdates(2, 3);
			assertEquals("Harbour guide, new", app.library.getFolios().get("harbour-guide").getFolioNumber());
		});
	}

	@Test
	public void meteredWarningDeclinedThenAcceptedOnce() throws Exception
	{
		LibraryApp app = new LibraryApp(ConnectivityManager.TYPE_MOBILE);
		LibraryApp.answer(R.string.METERED_CONNECTION_WARNING_TITLE, DialogInterface.BUTTON_NEGATIVE);
		// Gives a wrongly started update time to show up before the count is checked; declining
		// must leave it at zero.
		Thread.sleep(200);
		assertEquals(0, app.updateCount());

		// The dialog is asked again on resume, since declining was not stored.
		app.controller.pause().resume();
		LibraryApp.answer(R.string.METERED_CONNECTION_WARNING_TITLE, DialogInterface.BUTTON_POSITIVE);
		app.awaitUpdates(1, 3);
		// "This once" lets the update run but stores nothing, so the preference stays unset and
		// reads as null.
		assertNull(preferences().getBoolean(R.string.ALLOW_METERED_DOWNLOADS));
	}

	/**
	 * The retained library fragment asks again on the screen that a rotation makes.
	 */
	@Test
	public void meteredWarningIsAskedAgainAfterARotation() throws Exception
	{
		LibraryApp app = new LibraryApp(ConnectivityManager.TYPE_MOBILE);
		AlertDialog first = LibraryApp.dialog(R.string.METERED_CONNECTION_WARNING_TITLE);
		assertNotNull(first);

		// Destroys and rebuilds the activity, as a rotation does, so the dialog shown before must
		// be replaced by a new one.
		app.controller.recreate();

		AlertDialog second = LibraryApp.dialog(R.string.METERED_CONNECTION_WARNING_TITLE);
		assertNotNull(second);
		assertNotSame(first, second);
		LibraryApp.answer(R.string.METERED_CONNECTION_WARNING_TITLE, DialogInterface.BUTTON_POSITIVE);
		app.awaitUpdates(1, 3);
	}

	@Test
	public void meteredWarningAllowedAlwaysIsStored() throws Exception
	{
		LibraryApp app = new LibraryApp(ConnectivityManager.TYPE_MOBILE);
		LibraryApp.answer(R.string.METERED_CONNECTION_WARNING_TITLE, DialogInterface.BUTTON_NEUTRAL);
		app.awaitUpdates(1, 3);
		// The neutral button is the "always" answer, and it is the only one stored, as TRUE.
		assertEquals(Boolean.TRUE, preferences().getBoolean(R.string.ALLOW_METERED_DOWNLOADS));
	}

	/**
	 * The policy page opens in the device's browser, here an app that views http pages.
	 */
	@Test
	public void privacyPolicyOpensInTheBrowser() throws Exception
	{
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		// Gives the privacy item's http VIEW intent an activity to resolve to on the shadow
		// package manager.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
		LibraryApp app = new LibraryApp(ConnectivityManager.TYPE_WIFI);

		Shadows.shadowOf(app.controller.get()).clickMenuItem(R.id.optionsMenuPrivacyPolicy);

		Intent intent = Shadows.shadowOf(app.controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://127.0.0.1:8089/privacy"), intent.getData());
	}

	@Test
	public void aboutShowsTheMessageAndVersion() throws Exception
	{
		LibraryApp app = new LibraryApp(ConnectivityManager.TYPE_WIFI);

		Shadows.shadowOf(app.controller.get()).clickMenuItem(R.id.optionsMenuAbout);

		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		// The dialog text is the about message, a blank line, then the version string.
		assertEquals(app.controller.get().getString(R.string.ABOUT_MESSAGE) + "\n\n1.0 (1)",
			Shadows.shadowOf(about).getMessage().toString());
	}

	/**
	 * On a metered network the empty library waits for the user's consent (here refused); the settings screen, opened
	 * from the menu, turns on analytics and downloads over a metered network, so back in the library the update runs
	 * without asking, and the tracker is on.
	 */
	@Test
	public void settingsPreferencesTakeEffect() throws Exception
	{
		LibraryApp app = new LibraryApp(ConnectivityManager.TYPE_MOBILE);
		// Refusing means the library is not updated, so the update awaited at the end can only
		// come from the settings change.
		LibraryApp.answer(R.string.METERED_CONNECTION_WARNING_TITLE, DialogInterface.BUTTON_NEGATIVE);
		TrackerService tracker = MainApplication.getApplication().getApplicationGraph().get(TrackerService.class);
		assertEquals(false, tracker.getTrackerEnabled());

		Shadows.shadowOf(app.controller.get()).clickMenuItem(R.id.optionsMenuSettings);
		Intent intent = Shadows.shadowOf(app.controller.get()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// The library is paused as it would be under the settings screen; the settings activity is
		// then built by hand from the captured intent.
		app.controller.pause();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		ListView list = ((PreferenceFragment) settings.get().getFragmentManager()
			.findFragmentById(android.R.id.content)).getListView();
		// Two preference rows are expected, and clicking each once switches analytics and metered
		// downloads on.
		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < 2; i++)
		{
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		}
		// Settings pauses before the library resumes, as on going back, so the library's resume
		// sees both stored preferences.
		settings.pause();
		app.controller.resume();
		settings.stop().destroy();

		app.awaitUpdates(1, 3);
		assertNull(LibraryApp.dialog(R.string.METERED_CONNECTION_WARNING_TITLE));
		assertEquals(true, tracker.getTrackerEnabled());
	}

	private static PreferencesService preferences()
	{
		return MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
	}

	/**
	 * Replaces the file at once, as the server may read it meanwhile.
	 */
	private static void write(File file, byte[] content) throws Exception
	{
		// The temp file sits beside the target, so both are on one file system as ATOMIC_MOVE
		// needs; a reader sees the old or the new file, never a half-written one.
		File temp = new File(file.getParentFile(), file.getName() + ".new");
		Files.write(temp.toPath(), content);
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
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
			// Only this exact folioNumber attribute is replaced; without it the manifest is
			// rewritten unchanged and the step's assertion fails.
			write(manifest, new String(old, StandardCharsets.UTF_8)
				.replace("folioNumber=\"Harbour guide\"", "folioNumber=\"Harbour guide, new\"").getBytes(StandardCharsets.UTF_8));
			step.run();
		}
		finally
		{
			// Restores the original bytes even when the step throws, so later tests see the
			// unchanged server library.
			write(manifest, old);
		}
	}
}
