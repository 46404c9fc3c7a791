package is.today.restaurants.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import is.today.restaurants.LibraryActivity;
import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.StandInServer;
import is.today.restaurants.TestSupport;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.folioview.FolioActivity;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.FolioArchive;
import is.today.restaurants.library.operation.FolioDownload;
import is.today.restaurants.library.operation.FolioPurchase;
import is.today.restaurants.library.operation.FolioUpdate;
import is.today.restaurants.library.operation.LibraryUpdate;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.library.operation.OperationFactory;
import is.today.restaurants.library.operation.OperationManager;
import is.today.restaurants.library.operation.OperationState;
import is.today.restaurants.library.operation.ViewFolio;
import is.today.restaurants.model.ContentImpl;
import is.today.restaurants.model.Folio;
import is.today.restaurants.purchasing.AmazonPurchasingService;
import is.today.restaurants.purchasing.PurchasingServiceFactory;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.ModificationKey;
import is.today.restaurants.utils.NetworkUtils;

import dagger.ObjectGraph;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * What a tap (or long press) on a cover starts for each state of its folio, on a metered network where downloads
 * and updates wait for the user's consent. The cover is built from layout/cover_view in the library activity (the
 * paid folio's is the one the library screen shows), the folios come from the stand-in server; the operations the tap makes are seen as the OperationManager registers
 * them. Installed states are set through the folio's own setters with its modification key; downloads and updates
 * are cancelled once started.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverViewTest
{
	private ObjectGraph _graph;
	private LibraryActivity _activity;

	/**
	 * The operations registered since the test began, in order.
	 */
	private final List<Operation<?>> _registered = new ArrayList<>();

	private final Signal.Handler<List<Operation<?>>> _registeredHandler = new Signal.Handler<List<Operation<?>>>()
	{
		@Override
		public void onDispatch(List<Operation<?>> operations)
		{
			synchronized (_registered)
			{
				_registered.addAll(operations);
			}
		}
	};

	@Before
	public void setUp() throws Exception
	{
		StandInServer.start();
		// Storage as a device has it: else every download fails on its own before the test cancels it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(MainApplication.getAppContext().getExternalFilesDir(null), 100000, 100000, 100000);
		ShadowStatFs.registerStats(MainApplication.getAppContext().getCacheDir(), 100000, 100000, 100000);
		useNetwork(ConnectivityManager.TYPE_WIFI);
		_activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		_graph = MainApplication.getApplication().getApplicationGraph();
		LibraryModel library = _graph.get(LibraryModel.class);
		long deadline = System.currentTimeMillis() + 20000;
		while (library.getFolios().size() < 3 || library.getCurrentStateChangingOperation() != null)
		{
			assertTrue("The library screen got no folios", System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// The analytics opt-in the library asks at its first start.
		AlertDialog optIn = ShadowAlertDialog.getLatestAlertDialog();
		if (optIn != null)
		{
			optIn.dismiss();
		}
		useNetwork(ConnectivityManager.TYPE_MOBILE);
		_graph.get(OperationManager.class).getCurrentOperations().getAddSignal().add(_registeredHandler);
	}

	@After
	public void tearDown()
	{
		TestSupport.release();
	}

	@Test
	public void tapDownloadsAFreeFolioOnceTheMeteredWarningIsAccepted() throws Exception
	{
		Folio folio = folio("spring-menu");
		assertTrue(folio.canDownload());

		tap(folio);
		assertTrue(registered(folio).isEmpty());
		accept(latestDialog());

		FolioDownload download = (FolioDownload) only(registered(folio));
		assertStartedThenCancel(download, folio);
	}

	@Test
	public void tapViewsAnInstalledFolio() throws Exception
	{
		Folio folio = folio("spring-menu");
		install(folio, folio.getCurrentServerVersion());

		tap(folio);

		assertOpened(folio, (ViewFolio) only(registered(folio)));
	}

	@Test
	public void tapUpdatesAnOutdatedFolioOnceTheMeteredWarningIsAccepted() throws Exception
	{
		Folio folio = folio("spring-menu");
		install(folio, folio.getCurrentServerVersion() - 1);
		assertTrue(folio.canUpdate());

		tap(folio);
		assertTrue(registered(folio).isEmpty());
		accept(latestDialog());

		FolioUpdate update = (FolioUpdate) only(registered(folio));
		assertStartedThenCancel(update, folio);
	}

	/**
	 * The sample library's paid folio shows on the library screen with the price the store stand-in lists; a tap on
	 * that cover starts its purchase, which the store refuses: the user is told, and nothing is unlocked.
	 */
	@Test
	public void tapBuysAPaidFolio() throws Exception
	{
		buyFromTheScreen(folio("wine-list"));

		assertEquals(_activity.getString(R.string.purchase_no_billing),
			Shadows.shadowOf(latestDialog()).getMessage().toString());
	}

	/**
	 * On the Amazon marketplace the store stand-in lists the paid folio too (else the library update would blank its
	 * price and take its cover off the screen), and the purchase fails.
	 */
	@Test
	public void tapBuysAPaidFolioOnAmazon() throws Exception
	{
		useAmazon();

		FolioPurchase purchase = buyFromTheScreen(folio("wine-list"));

		assertTrue(purchase.getThrowable().getMessage(), purchase.getThrowable().getMessage().startsWith("Response: ERROR"));
	}

	@Test
	public void longPressArchivesAnInstalledFolioOnceConfirmed() throws Exception
	{
		Folio folio = folio("spring-menu");
		CoverView cover = cover(folio);
		assertFalse(cover.performLongClick());
		assertNoDialog();

		install(folio, folio.getCurrentServerVersion());
		assertTrue(cover.performLongClick());
		ShadowLooper.idleMainLooper();
		assertTrue(registered(folio).isEmpty());
		accept(latestDialog());

		FolioArchive archive = (FolioArchive) only(registered(folio));
		awaitDone(archive, folio);
		assertEquals(OperationState.COMPLETED, archive.getState());
		assertFalse(folio.isInstalled());
	}

	/**
	 * A download set up on the folio and not started yet stands for one that runs.
	 */
	@Test
	public void tapOnAFolioThatDownloadsViewsItOnceViewableResumesItWhenPausedAndElseDoesNothing() throws Exception
	{
		Folio folio = folio("spring-menu");
		FolioDownload download = _graph.get(OperationFactory.class).createFolioDownload(folio);
		assertSame(download, folio.getCurrentStateChangingOperation());

		tap(folio);
		assertEquals(1, registered(folio).size());
		assertNoDialog();

		folio.setViewable(key(folio), true);
		tap(folio);
		assertOpened(folio, (ViewFolio) only(registered(folio).subList(1, 2)));

		folio.setViewable(key(folio), false);
		assertTrue(download.pause());
		tap(folio);
		assertEquals(OperationState.PAUSED, download.getState());
		accept(latestDialog());
		assertEquals(2, registered(folio).size());
		assertStartedThenCancel(download, folio);
	}

	// region Helpers

	private Folio folio(String id)
	{
		Folio folio = _graph.get(LibraryModel.class).getFolios().get(id);
		assertNotNull("No folio " + id, folio);
		return folio;
	}

	/**
	 * Taps folio's cover on the library screen, which shows its price, and waits for the purchase the tap starts to
	 * fail, leaving the folio to buy.
	 */
	private FolioPurchase buyFromTheScreen(Folio folio) throws Exception
	{
		CoverView cover = shownCover(folio.getMagazineTitle() + " " + folio.getFolioNumber());
		assertEquals("$2.99", ((TextView) cover.findViewById(R.id.cover_state)).getText().toString());
		assertTrue(cover.performClick());
		ShadowLooper.idleMainLooper();

		FolioPurchase purchase = (FolioPurchase) only(registered(folio));
		awaitDone(purchase, folio);
		assertEquals(OperationState.FAILED, purchase.getState());
		assertTrue(folio.canPurchase());
		assertFalse(folio.canDownload());
		return purchase;
	}

	/**
	 * The cover of the library screen with that title, once shown.
	 */
	private CoverView shownCover(String title) throws Exception
	{
		ArrayList<View> covers = new ArrayList<>();
		long deadline = System.currentTimeMillis() + 10000;
		while (covers.isEmpty())
		{
			assertTrue("No cover " + title, System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			_activity.getWindow().getDecorView().findViewsWithText(covers, title, View.FIND_VIEWS_WITH_TEXT);
		}
		return (CoverView) covers.get(0).getParent().getParent();
	}

	/**
	 * Switches the app to the Amazon marketplace, as application_settings.xml does when Amazon is the Marketplace's
	 * last child, and updates the library through it.
	 */
	@SuppressWarnings("unchecked")
	private void useAmazon() throws Exception
	{
		Field settings = SettingsService.class.getDeclaredField("_settings");
		settings.setAccessible(true);
		((Map<String, Object>) settings.get(_graph.get(SettingsService.class))).put("Marketplace", "Amazon");
		Field service = PurchasingServiceFactory.class.getDeclaredField("enabledPurchasingService");
		service.setAccessible(true);
		service.set(_graph.get(PurchasingServiceFactory.class), null);
		assertTrue(_graph.get(PurchasingServiceFactory.class).getPurchasingService() instanceof AmazonPurchasingService);

		LibraryUpdate update = _graph.get(LibraryModel.class).update();
		long deadline = System.currentTimeMillis() + 20000;
		while (!update.isDone() || _graph.get(LibraryModel.class).getCurrentStateChangingOperation() != null)
		{
			assertTrue("Library not updated", System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}

	private CoverView cover(Folio folio)
	{
		FrameLayout group = new FrameLayout(_activity);
		CoverView cover = (CoverView) LayoutInflater.from(_activity).inflate(R.layout.cover_view, group, false);
		group.addView(cover);
		cover.setFolio(folio);
		return cover;
	}

	private void tap(Folio folio)
	{
		assertTrue(cover(folio).performClick());
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The operations registered for folio since the test began.
	 */
	private List<Operation<?>> registered(Folio folio)
	{
		List<Operation<?>> operations = new ArrayList<>();
		synchronized (_registered)
		{
			for (Operation<?> operation : _registered)
			{
				if (operation.getOwner() == folio)
				{
					operations.add(operation);
				}
			}
		}
		return operations;
	}

	private static Operation<?> only(List<Operation<?>> operations)
	{
		assertEquals(operations.toString(), 1, operations.size());
		return operations.get(0);
	}

	private static AlertDialog latestDialog()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("No dialog", dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void assertNoDialog()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog == null || !dialog.isShowing());
	}

	private static void accept(AlertDialog dialog)
	{
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The view operation opens the folio's reader.
	 */
	private void assertOpened(Folio folio, ViewFolio view) throws Exception
	{
		long deadline = System.currentTimeMillis() + 10000;
		Intent intent;
		while ((intent = Shadows.shadowOf(_activity).getNextStartedActivity()) == null)
		{
			assertTrue("Nothing opened", System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(FolioActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(folio.getId(), intent.getStringExtra("folioId"));
		awaitDone(view, folio);
	}

	/**
	 * Waits for operation to leave its initial state, then cancels it and waits until it is done.
	 */
	private void assertStartedThenCancel(Operation<?> operation, Folio folio) throws Exception
	{
		long deadline = System.currentTimeMillis() + 10000;
		while (operation.getState() == OperationState.INITIALIZED || operation.isPaused())
		{
			assertTrue("Not started: " + operation, System.currentTimeMillis() < deadline);
			Thread.sleep(5);
		}
		operation.cancel();
		awaitDone(operation, folio);
	}

	/**
	 * Waits until operation is done, its owner and the operation manager are rid of it and its thread has left it.
	 */
	private void awaitDone(Operation<?> operation, Folio folio) throws Exception
	{
		String thread = operation.getClass().getSimpleName() + "@" + Integer.toHexString(operation.hashCode());
		long deadline = System.currentTimeMillis() + 20000;
		while (!operation.isDone() || folio.getCurrentStateChangingOperation() == operation
			|| _graph.get(OperationManager.class).getCurrentOperations().containsValue(operation) || isRunning(thread))
		{
			assertTrue("Still running: " + operation, System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}

	private static boolean isRunning(String threadName)
	{
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread.getName().equals(threadName))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks folio installed at version, as a finished download or an older one would.
	 */
	private static void install(Folio folio, int version) throws Exception
	{
		folio.setInstalled(key(folio), true);
		folio.setInstalledVersion(key(folio), version);
		ShadowLooper.idleMainLooper();
	}

	private static ModificationKey key(Folio folio) throws Exception
	{
		Field key = ContentImpl.class.getDeclaredField("modificationKey");
		key.setAccessible(true);
		return (ModificationKey) key.get(folio);
	}

	private static void useNetwork(int type)
	{
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			type, 0, true, NetworkInfo.State.CONNECTED));
		if (MainApplication.getApplication() != null && MainApplication.getApplication().getApplicationGraph() != null)
		{
			MainApplication.getApplication().getApplicationGraph().get(NetworkUtils.class).updateNetworkInfo();
		}
	}

	// endregion
}
