package is.today.restaurants;

import static is.today.restaurants.TestSupport.await;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import is.today.restaurants.library.CoverView;

import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.LibraryUpdate;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.library.operation.OperationManager;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The library screen as the launcher opens it on a given network, with the library updates it starts seen as the
 * OperationManager registers them, and the dialogs it shows found by their title.
 */
public final class LibraryApp
{
	public final ActivityController<LibraryActivity> controller;
	public final LibraryModel library;
	public final List<LibraryUpdate> updates = new ArrayList<>();

	private static final List<LibraryApp> OPEN = new ArrayList<>();

	private final Signal.Handler<List<Operation<?>>> _registered = operations -> {
		synchronized (updates)
		{
			for (Operation<?> operation : operations)
			{
				if (operation instanceof LibraryUpdate)
				{
					updates.add((LibraryUpdate) operation);
				}
			}
		}
	};

	public LibraryApp(int networkType) throws Exception
	{
		StandInServer.start();
		useNetwork(networkType);
		MainApplication.getApplication().getApplicationGraph().get(OperationManager.class).getCurrentOperations()
			.getAddSignal().add(_registered);
		library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
		controller = Robolectric.buildActivity(LibraryActivity.class).setup();
		OPEN.add(this);
	}

	/**
	 * Closes the library screens a test opened and left open; a test's @After calls it before TestSupport.release().
	 */
	public static void closeAll() throws Exception
	{
		while (!OPEN.isEmpty())
		{
			OPEN.get(0).close();
		}
	}

	/**
	 * Closes the library screen and waits until no other thread runs the app's code (waiting threads are idle), so
	 * nothing of one test runs into the next one's app.
	 */
	public void close() throws Exception
	{
		OPEN.remove(this);
		controller.pause().stop().destroy();
		long deadline = System.currentTimeMillis() + 20000;
		for (List<String> busy = busy(); !busy.isEmpty(); busy = busy())
		{
			assertTrue("Still busy: " + busy, System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	private static List<String> busy()
	{
		List<String> busy = new ArrayList<>();
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			if (thread != Thread.currentThread() && thread.getState() == Thread.State.RUNNABLE
				&& Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith("is.today.restaurants.")))
			{
				busy.add(thread.getName() + " " + Arrays.asList(stack).subList(0, Math.min(4, stack.length)));
			}
		});
		return busy;
	}

	public int updateCount()
	{
		synchronized (updates)
		{
			return updates.size();
		}
	}

	/**
	 * Waits until count updates were started and the library, with folios folios, runs none.
	 */
	public void awaitUpdates(int count, int folios) throws Exception
	{
		await("updates " + count + ", folios " + folios, () -> updateCount() >= count && library.getFolios().size() == folios
			&& library.getCurrentStateChangingOperation() == null);
	}

	/**
	 * The showing alert dialog of that title, or null.
	 */
	public static AlertDialog dialog(int titleId)
	{
		String title = RuntimeEnvironment.getApplication().getString(titleId);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			if (dialog instanceof AlertDialog && dialog.isShowing()
				&& title.equals(String.valueOf(Shadows.shadowOf((AlertDialog) dialog).getTitle())))
			{
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	public static void answer(int titleId, int button)
	{
		AlertDialog dialog = dialog(titleId);
		assertNotNull("No dialog " + RuntimeEnvironment.getApplication().getString(titleId), dialog);
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The covers of the library screen, once each shows its preview.
	 */
	public List<ImageView> awaitPreviews(int count) throws Exception
	{
		List<ImageView> previews = new ArrayList<>();
		await(count + " previews", () -> {
			previews.clear();
			findPreviews(controller.get().getWindow().getDecorView(), previews);
			return previews.size() == count && previews.stream().allMatch(LibraryApp::showsBitmap);
		});
		return previews;
	}

	/**
	 * Whether the view shows a bitmap: while a preview loads, its drawable holds none.
	 */
	public static boolean showsBitmap(ImageView view)
	{
		Drawable drawable = view.getDrawable();
		return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
	}

	private static void findPreviews(View view, List<ImageView> previews)
	{
		if (view instanceof CoverView)
		{
			// The grid fills its last row with empty, invisible covers.
			if (view.getVisibility() == View.VISIBLE)
			{
				previews.add(view.findViewById(R.id.cover_preview));
			}
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				findPreviews(((ViewGroup) view).getChildAt(i), previews);
			}
		}
	}

	public static void useNetwork(int type)
	{
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			type, 0, true, NetworkInfo.State.CONNECTED));
		MainApplication.getApplication().getApplicationGraph().get(NetworkUtils.class).updateNetworkInfo();
	}
}
