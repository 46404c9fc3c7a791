/*
 * Exercises the library screen end to end under Robolectric. setUp mounts storage with ample free
 * space, reports Wi-Fi and builds LibraryActivity. It then waits until the server StandInServer
 * starts has supplied three folios, no library operation runs and the "Spring 2026" cover is in
 * the view tree. Each test then works only through a CoverView found in the window: clicks
 * download, resume, update or open a folio, and a long press archives it. Progress is polled with
 * await until the folio's current state-changing operation clears. Tests that change files in the
 * server's library directory put them back in finally blocks, so later tests see the shipped
 * content.
 */
package is.today.restaurants.library;

import static is.today.restaurants.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import is.today.restaurants.LibraryActivity;
import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.StandInServer;
import is.today.restaurants.TestSupport;
import is.today.restaurants.folioview.FolioActivity;
import is.today.restaurants.folioview.Reader;
import is.today.restaurants.folioview.view.ArticleInfoView;
import is.today.restaurants.folioview.view.ArticleView;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.BaseFolioDownload;
import is.today.restaurants.library.operation.FolioDownloadProgress;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.library.operation.OperationState;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.ScrollPosition;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A folio downloaded, updated and archived from its cover in the library screen, as a reader would: the library
 * activity lists the stand-in server's folios on Wi-Fi, and the cover of the grid is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioDownloadJobTest
{
	/**
	 * Covers are searched for under this activity's decor view, and its started activities and
	 * system services are read from it.
	 */
	private LibraryActivity _activity;
	private LibraryModel _library;
	/** Watches a download's progress; held here, as signals hold their handlers weakly. */
	private Signal.Handler<Operation<FolioDownloadProgress>> _watch;

	/**
	 * Order matters: storage and connectivity are set up before the activity is built, so its
	 * first library update already sees them.
	 */
	@Before
	public void setUp() throws Exception
	{
		StandInServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 100000 free blocks is about 400 MB, enough for every folio;
		// aDownloadThatFailsShowsTheTextOfItsCode lowers this to 1.
		freeSpace(100000);
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		_activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		_library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
		// Pushes the shadowed Wi-Fi state into the app's network cache; the library only downloads
		// once that cache says it is online.
		MainApplication.getApplication().getApplicationGraph().get(NetworkUtils.class).updateNetworkInfo();
		await("the library screen's covers", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// All three conditions are needed: three folios listed, no library update still
				// running, and the cover already drawn, so each test can click it at once.
				return _library.getFolios().size() == 3 && _library.getCurrentStateChangingOperation() == null
					&& cover("Spring 2026") != null;
			}
		});
		// The analytics opt-in the library asks at its first start.
		AlertDialog optIn = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is null when the opt-in was not shown, for example when an earlier state had
		// already answered it.
		if (optIn != null)
		{
			optIn.dismiss();
		}
	}

	@After
	public void tearDown()
	{
		TestSupport.release();
	}

	/**
	 * The cover shows the download's progress until it ends; the notification then says it is complete and opens the
	 * folio; the folio's parts are on disk and it is viewable.
	 */
	@Test
	public void aTapDownloadsTheFolioWithProgressOnTheCoverAndANotification() throws Exception
	{
		final Folio folio = _library.getFolios().get("spring-menu");
		CoverView cover = cover("Spring 2026");
		assertEquals(_activity.getString(R.string.cover_state_download), state(cover));

		// The cover switches to its downloading label as part of the click, before any looper task
		// runs.
		assertTrue(cover.performClick());
		assertEquals(_activity.getString(R.string.cover_state_downloading), state(cover));
		View progress = cover.findViewById(R.id.cover_progress);
		int shown = 0;
		long deadline = System.currentTimeMillis() + 30000;
		while (!folio.isInstalled() || folio.getCurrentStateChangingOperation() != null)
		{
			assertTrue("Not downloaded", System.currentTimeMillis() < deadline);
			// One task at a time, so the cover's progress is seen between its updates.
			if (ShadowLooper.shadowMainLooper().isIdle())
			{
				Thread.sleep(10);
			}
			else
			{
				// Running the main looper one task at a time, instead of idling it, leaves a
				// chance to read the progress bar between two of its updates.
				ShadowLooper.shadowMainLooper().runOneTask();
			}
			if (progress.getVisibility() == View.VISIBLE)
			{
				// Keeps the highest value seen, since the bar is hidden again once the download
				// ends.
				shown = Math.max(shown, ((android.widget.ProgressBar) progress).getProgress());
			}
		}
		ShadowLooper.idleMainLooper();

		// A value above 0 proves at least one intermediate update reached the cover, not just its
		// start and end states.
		assertTrue("progress shown: " + shown, shown > 0);
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(_activity.getString(R.string.cover_state_view), state(cover));
		assertTrue(folio.isViewable());
		// The download has unpacked the welcome part's manifest under the folio's root.
		assertTrue(new File(folio.getRoot(), "welcome/META-INF/ArticleData.json").isFile());
		// Notification id 0 is the one the download posted; its content intent must carry the
		// folio id that FolioActivity reads.
		Notification notification = Shadows.shadowOf(_activity.getSystemService(NotificationManager.class)).getNotification(0);
		assertNotNull("No notification", notification);
		assertEquals(_activity.getString(R.string.notification_download_complete),
			notification.extras.getString(Notification.EXTRA_TEXT));
		Intent open = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(folio.getId(), open.getStringExtra("folioId"));
	}

	/**
	 * Too little free space for the folio: the download stops at its storage check, the library says why in the
	 * text of that error's code, and the cover offers to resume.
	 */
	@Test
	public void aDownloadThatFailsShowsTheTextOfItsCode() throws Exception
	{
		// One block of free space makes the download fail its storage check before any part is
		// fetched.
		freeSpace(1);
		final Folio folio = _library.getFolios().get("spring-menu");
		CoverView cover = cover("Spring 2026");

		assertTrue(cover.performClick());
		// The operation is taken right after the click, while the folio still holds it; once it
		// fails, the folio may no longer refer to it.
		final Operation<?> download = folio.getCurrentStateChangingOperation();
		await("the download to fail", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// Waits for the dialog as well as the FAILED state, because the dialog is shown
				// after the state changes.
				return download.getState() == OperationState.FAILED && ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});

		assertEquals(_activity.getString(R.string.error_not_enough_space),
			Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(folio.isInstalled());
		assertEquals(_activity.getString(R.string.cover_state_paused), state(cover));
	}

	/**
	 * The server's copy of an article changes once the manifest is applied, so its part fails its MD5: the library
	 * says the file is damaged and the cover offers to resume. With the server's copy put back, a tap on the cover
	 * resumes the download, which installs the folio.
	 */
	@Test
	public void aDownloadWhosePartFailedItsMd5ResumesFromTheCover() throws Exception
	{
		final Folio folio = _library.getFolios().get("spring-menu");
		CoverView cover = cover("Spring 2026");
		final File served = new File(StandInServer.library(), "spring-menu/about/about.html");
		// The served bytes are saved first, so the finally block can restore them whatever
		// happens.
		final byte[] whole = Files.readAllBytes(served.toPath());
		assertTrue(cover.performClick());
		final BaseFolioDownload<?> download = (BaseFolioDownload<?>) folio.getCurrentStateChangingOperation();
		_watch = new Signal.Handler<Operation<FolioDownloadProgress>>()
		{
			private boolean _done;

			@Override
			public void onDispatch(Operation<FolioDownloadProgress> operation)
			{
				// The first DOWNLOADING progress comes after the manifest, with its MD5s, has been
				// read. Damaging the file then makes the part's later check fail, and _done keeps
				// the write to a single time.
				if (!_done && operation.getProgress().getState() == FolioDownloadProgress.State.DOWNLOADING)
				{
					_done = true;
					try
					{
						Files.write(served.toPath(), "<p>Damaged</p>".getBytes("UTF-8"));
					}
					catch (IOException e)
					{
						throw new AssertionError(e);
					}
				}
			}
		};
		download.getProgressSignal().add(_watch);
		try
		{
			await("the download to fail", new Callable<Boolean>()
			{
				@Override
				public Boolean call()
				{
					return download.getState() == OperationState.FAILED && ShadowAlertDialog.getLatestAlertDialog() != null;
				}
			});
		}
		finally
		{
			// Restored before the resume, so the resumed download fetches content that matches the
			// manifest.
			Files.write(served.toPath(), whole);
		}
		assertEquals(_activity.getString(R.string.error_download_corrupted),
			Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(_activity.getString(R.string.cover_state_paused), state(cover));

		// A click on a cover in the paused state resumes the failed download instead of starting a
		// new one.
		assertTrue(cover.performClick());
		await("the resumed download", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return folio.isInstalled() && folio.getCurrentStateChangingOperation() == null;
			}
		});
		// The installed file must equal the original bytes, not the damaged copy.
		assertArrayEquals(whole, Files.readAllBytes(new File(folio.getRoot(), "about/about.html").toPath()));
	}

	/**
	 * The server's copy of an article changes: after a library update the cover offers the update, whose tap
	 * installs the changed article, its progress staying within 0 to 100 % and ending at 100 %. A long press then
	 * archives the folio, whose files go.
	 */
	@Test
	public void anInstalledFolioUpdatesToTheServersChangedCopyAndIsArchived() throws Exception
	{
		final Folio folio = _library.getFolios().get("spring-menu");
		final CoverView cover = cover("Spring 2026");
		download(cover, folio);
		File served = new File(StandInServer.library(), "spring-menu/about/hours.html");
		// Holds one percentage per progress event, checked after the update ends.
		final List<Double> told = new CopyOnWriteArrayList<Double>();
		try
		{
			Files.write(served.toPath(), "<p>Open on Sundays</p>".getBytes("UTF-8"));
			// The library update compares server versions and marks the folio as updatable, which
			// turns the cover's label to its update state.
			_library.update();
			await("the update offered", new Callable<Boolean>()
			{
				@Override
				public Boolean call()
				{
					return _activity.getString(R.string.cover_state_update).equals(state(cover));
				}
			});

			assertTrue(cover.performClick());
			_watch = new Signal.Handler<Operation<FolioDownloadProgress>>()
			{
				@Override
				public void onDispatch(Operation<FolioDownloadProgress> operation)
				{
					// Percentage of bytes done; for example 512 of 2048 bytes gives 25.0.
					told.add(100.0 * operation.getProgress().getBytesDownloaded() / operation.getProgress().getTotalBytes());
				}
			};
			((BaseFolioDownload<?>) folio.getCurrentStateChangingOperation()).getProgressSignal().add(_watch);
			await("the update", new Callable<Boolean>()
			{
				@Override
				public Boolean call()
				{
					// canUpdate turning false shows that the installed version now matches the
					// server's.
					return folio.getCurrentStateChangingOperation() == null && !folio.canUpdate();
				}
			});
		}
		finally
		{
			// Deleted in finally so the server's hours.html does not carry into later tests.
			served.delete();
		}
		for (double percent : told)
		{
			assertTrue("told " + told, percent >= 0 && percent <= 100);
		}
		// The last event must be exactly 100 (delta 0), so the final report counts every byte.
		assertEquals(100, told.get(told.size() - 1), 0);
		File installed = new File(folio.getRoot(), "about/hours.html");
		assertEquals("<p>Open on Sundays</p>", new String(Files.readAllBytes(installed.toPath()), "UTF-8"));
		assertEquals(_activity.getString(R.string.cover_state_view), state(cover));

		// The long press returns true and shows the archive confirmation; its positive button
		// starts the archive.
		assertTrue(cover.performLongClick());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		await("the archive", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return !folio.isInstalled() && folio.getCurrentStateChangingOperation() == null;
			}
		});
		assertFalse(installed.exists());
		// Once archived, the cover offers a download again.
		assertEquals(_activity.getString(R.string.cover_state_download), state(cover));
	}

	/**
	 * A folio whose articles stand in two sections (a copy of spring-menu): a tap downloads each part of each section,
	 * and the reader shows an article of each; once the server's copy of one part changes, its update fetches that
	 * part alone.
	 */
	@Test
	@Config(qualifiers = "w768dp-h1024dp")
	public void aFolioInSectionsDownloadsEachPartAndUpdatesOnlyTheChangedOne() throws Exception
	{
		// The copy lives beside spring-menu in the server's library, so the next library update
		// lists it as a new folio.
		Path source = new File(StandInServer.library(), "spring-menu").toPath();
		Path copy = new File(StandInServer.library(), "sections").toPath();
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures the server's request log (tee) so the parts fetched can be counted; the
		// previous stream is restored in finally.
		final PrintStream out = TestSupport.teeSystemOut(log);
		try (Stream<Path> files = Files.walk(source))
		{
			for (Path file : (Iterable<Path>) files::iterator)
			{
				// Files.walk visits a directory before its contents, so each directory is created
				// (copying a directory makes it empty) before its files arrive. The root
				// relativizes to "", which resolves to copy itself.
				Files.copy(file, copy.resolve(source.relativize(file).toString()));
			}
			// Gives the copy its own id and title and puts welcome and about in the morning
			// section and tasting-menu in the evening one.
			Files.write(copy.resolve("Folio.xml"), new String(Files.readAllBytes(copy.resolve("Folio.xml")), "UTF-8")
				.replace("\"spring-menu\"", "\"sections\"").replace("Spring 2026", "Sections")
				.replace("id=\"welcome\"", "id=\"welcome\" section=\"morning\"")
				.replace("id=\"tasting-menu\"", "id=\"tasting-menu\" section=\"evening\"")
				.replace("id=\"about\"", "id=\"about\" section=\"morning\"").getBytes("UTF-8"));
			_library.update();
			await("the folio's cover", () -> cover("Sections") != null);
			final Folio folio = _library.getFolios().get("sections");
			final CoverView cover = cover("Sections");
			download(cover, folio);

			assertEquals(new TreeSet<String>(Arrays.asList("evening", "morning")), new TreeSet<String>(folio.getSections().keySet()));
			// The server logs a request once it has answered it.
			await("the parts in the server's log", () -> partsFetched(log).size() == 3);
			// partsFetched sorts by name, so this is alphabetical order, not the order in which
			// the parts were fetched.
			assertEquals(Arrays.asList("about", "tasting-menu", "welcome"), partsFetched(log));
			Intent intent = new Intent(MainApplication.getApplication(), FolioActivity.class);
			intent.putExtra("folioId", folio.getId());
			Reader reader = Reader.open(intent, null);
			// A swipe from x=600 to x=100 at y=150 moves to the second article (focus index 1),
			// which must show as an article view, not as an info view.
			reader.drag(600, 150, 100, 150, true);
			reader.idle(100);
			assertEquals(1, folio.getScrollPosition().getFocusIndex());
			assertTrue(reader.views(ArticleInfoView.class).isEmpty());
			assertFalse(reader.views(ArticleView.class).isEmpty());

			Files.write(copy.resolve("about/hours.html"), "<p>Open on Sundays</p>".getBytes("UTF-8"));
			// partsFetched reads the log under the same lock; clearing it here leaves only the
			// update's requests to count.
			synchronized (log)
			{
				log.reset();
			}
			_library.update();
			await("the update offered", () -> _activity.getString(R.string.cover_state_update).equals(state(cover)));
			assertTrue(cover.performClick());
			// Also waits for a logged part, since the server writes its log line only after
			// answering, which can be after the folio is done.
			await("the update", () -> folio.getCurrentStateChangingOperation() == null && !folio.canUpdate()
				&& !partsFetched(log).isEmpty());
			// Only the changed part, about, is fetched again; welcome and tasting-menu are not.
			assertEquals(Arrays.asList("about"), partsFetched(log));
		}
		finally
		{
			System.setOut(out);
			try (Stream<Path> files = Files.walk(copy))
			{
				// Reverse order deletes each file before the directory that holds it, since a
				// directory must be empty to be deleted.
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}

	/**
	 * The reader opens on the folio the cover's tap names, at its first article.
	 */
	@Test
	public void aDownloadedFolioOpensFromItsCoverAtItsFirstArticle() throws Exception
	{
		final Folio folio = _library.getFolios().get("spring-menu");
		CoverView cover = cover("Spring 2026");
		download(cover, folio);

		assertTrue(cover.performClick());
		// A one-element array lets the anonymous Callable hand the intent back;
		// getNextStartedActivity removes what it returns, so it must be saved here.
		final Intent[] started = new Intent[1];
		await("the reader to be started", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				started[0] = Shadows.shadowOf(_activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertEquals(FolioActivity.class.getName(), started[0].getComponent().getClassName());
		// The reader is built from the intent the cover started, so it opens the folio that intent
		// names.
		FolioActivity reader = Robolectric.buildActivity(FolioActivity.class, started[0]).setup().get();
		// Waits until every article's manifest is loaded, after which the reader's scroll position
		// is settled.
		await("the articles to be parsed", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				for (Article article : folio.getArticles())
				{
					if (!article.isArticleManifestLoaded())
					{
						return false;
					}
				}
				return true;
			}
		});

		assertFalse(reader.isFinishing());
		assertSame(folio, MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class).getCurrentFolio());
		assertEquals("welcome", folio.getArticles().get(0).getId());
		// Compared by its string form; the folio's position is a separate object from BEGINNING.
		assertEquals(ScrollPosition.BEGINNING.toString(), folio.getScrollPosition().toString());
	}

	// region Helpers

	/**
	 * The grid's cover whose title ends with number, or null.
	 */
	private CoverView cover(String number)
	{
		return find(_activity.getWindow().getDecorView(), number);
	}

	/**
	 * Depth-first search returning the first CoverView whose title ends with number, for example
	 * "Spring 2026"; null if no cover matches.
	 */
	private static CoverView find(View view, String number)
	{
		if (view instanceof CoverView && ((TextView) view.findViewById(R.id.cover_title)).getText().toString().endsWith(number))
		{
			return (CoverView) view;
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				CoverView found = find(((ViewGroup) view).getChildAt(i), number);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Downloads folio from its cover, to its end.
	 */
	private void download(CoverView cover, final Folio folio) throws Exception
	{
		assertTrue(cover.performClick());
		await("the download", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return folio.isInstalled() && folio.getCurrentStateChangingOperation() == null;
			}
		});
	}

	/**
	 * The parts of the server's log, by id, in order of their names.
	 */
	private static List<String> partsFetched(ByteArrayOutputStream log) throws Exception
	{
		// The TreeSet drops repeated requests for a part and sorts the ids by name.
		Set<String> parts = new TreeSet<String>();
		synchronized (log)
		{
			// For "GET /edge/folios/sections/parts/about.folio" the group is "about"; any folio id
			// matches the first segment.
			Matcher part = Pattern.compile("GET /edge/folios/[^/]+/parts/([^.]+)\\.folio").matcher(log.toString("UTF-8"));
			while (part.find())
			{
				parts.add(part.group(1));
			}
		}
		return new ArrayList<String>(parts);
	}

	private static String state(CoverView cover)
	{
		return ((TextView) cover.findViewById(R.id.cover_state)).getText().toString();
	}

	/**
	 * Free blocks of 4 KiB on the app's storage.
	 */
	private static void freeSpace(int blocks)
	{
		// Total blocks stay at 100000; only the free and available counts change, for both the
		// external files directory and the cache directory.
		ShadowStatFs.registerStats(MainApplication.getAppContext().getExternalFilesDir(null), 100000, blocks, blocks);
		ShadowStatFs.registerStats(MainApplication.getAppContext().getCacheDir(), 100000, blocks, blocks);
	}

	// endregion
}
