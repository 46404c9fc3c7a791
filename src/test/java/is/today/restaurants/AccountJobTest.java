/*
 * Drives the library activity under Robolectric to check the account actions in its options menu.
 * setUp starts the local server, reports a connected Wi-Fi network, builds the activity, waits
 * until the library has loaded three folios with no state-changing operation running, and then
 * closes any first-start alert. Results such as sign-in, sign-out and the store's answer arrive
 * later, so the tests wait on a condition through await instead of asserting at once. The helpers
 * idle the main looper so that posted UI work runs before views and menu titles are read. tearDown
 * calls TestSupport.release after each test.
 */
package is.today.restaurants;

import static is.today.restaurants.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import is.today.restaurants.library.model.LibraryModel;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The account's jobs from the library screen's menu, against the stand-in servers: signing in through the menu's
 * dialog and out again, and subscribing, which the store stand-in leaves unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest
{
	private LibraryActivity _activity;
	private LibraryModel _library;

	@Before
	public void setUp() throws Exception
	{
		StandInServer.start();
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Makes connectivity checks see the device as online over Wi-Fi, which the library's
		// server calls need.
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		_activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		_library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
		await("the library", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// Three folios with no running operation means the first load has finished, so the
				// tests do not start against a library that is still changing.
				return _library.getFolios().size() == 3 && _library.getCurrentStateChangingOperation() == null;
			}
		});
		// The analytics opt-in the library asks at its first start.
		AlertDialog optIn = ShadowAlertDialog.getLatestAlertDialog();
		// getLatestAlertDialog returns null when no alert has been shown, so this step is skipped.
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
	 * An empty password and a wrong one keep the dialog open with their message; the listed account signs in and
	 * closes it; the menu item then signs out.
	 */
	@Test
	public void signsInFromTheMenusDialogAndOut() throws Exception
	{
		assertEquals(_activity.getString(R.string.OPTION_MENU_SIGN_IN), signInItemTitle());
		// The fragment answers false to a menu item it handled.
		Shadows.shadowOf(_activity).clickMenuItem(R.id.optionsMenuSignIn);
		ShadowLooper.idleMainLooper();
		// The tag has to match the one the dialog fragment is shown with, or the signIn calls
		// below fail on null.
		DialogFragment dialog = (DialogFragment) _activity.getFragmentManager().findFragmentByTag("authDialog");

		signIn(dialog, "reader@example.com", "");
		// The empty-password message is asserted with no await, so it appears during the click
		// itself, unlike the wrong-password refusal below.
		assertEquals(_activity.getString(R.string.auth_nopassword), error(dialog));

		signIn(dialog, "reader@example.com", "wrong");
		await("the refusal", errorShown(dialog));
		assertEquals(_activity.getString(R.string.auth_failed_error), error(dialog));
		assertFalse(_library.isSignedIn());

		signIn(dialog, "reader@example.com", "letmein");
		await("the sign-in", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// Both conditions are needed, because being signed in can become true before the
				// dialog has been removed.
				return _library.isSignedIn() && _activity.getFragmentManager().findFragmentByTag("authDialog") == null;
			}
		});
		assertEquals(_activity.getString(R.string.OPTION_MENU_SIGN_OUT), signInItemTitle());

		Shadows.shadowOf(_activity).clickMenuItem(R.id.optionsMenuSignIn);
		await("the sign-out", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// Waiting until no operation is running also lets the sign-out finish before the
				// menu title is read.
				return !_library.isSignedIn() && _library.getCurrentStateChangingOperation() == null;
			}
		});
		assertEquals(_activity.getString(R.string.OPTION_MENU_SIGN_IN), signInItemTitle());
		assertNull(_activity.getFragmentManager().findFragmentByTag("authDialog"));
	}

	/**
	 * The store stand-in takes no payment: the subscription ends unpaid, the library says so, and nothing is
	 * subscribed.
	 */
	@Test
	public void subscribingFromTheMenuEndsUnpaidAndSaysSo() throws Exception
	{
		Shadows.shadowOf(_activity).clickMenuItem(R.id.optionsMenuSubscribe);
		await("the store's answer", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				// Requiring that no operation is running makes the subscription state checked
				// below final.
				return alert != null && alert.isShowing() && _library.getCurrentStateChangingOperation() == null;
			}
		});

		assertEquals(_activity.getString(R.string.purchase_no_billing),
			Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(_library.isCurrentlySubscribed());
		assertTrue(_library.getSubscriptions().isEmpty());
	}

	// region Helpers

	private String signInItemTitle()
	{
		// Runs pending posts first; calling onPrepareOptionsMenu by hand then sets the item's
		// title from the current sign-in state.
		ShadowLooper.idleMainLooper();
		Menu menu = Shadows.shadowOf(_activity).getOptionsMenu();
		_activity.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.optionsMenuSignIn).getTitle().toString();
	}

	/**
	 * Types the credentials and taps the dialog's sign-in button.
	 */
	private static void signIn(DialogFragment dialog, String user, String password)
	{
		((EditText) dialog.getDialog().findViewById(R.id.user_id_edit)).setText(user);
		((EditText) dialog.getDialog().findViewById(R.id.password_edit)).setText(password);
		// Idling before the click lets the text changes settle, and idling after it runs the work
		// the click posts.
		ShadowLooper.idleMainLooper();
		assertTrue(dialog.getDialog().findViewById(R.id.sign_in_button).performClick());
		ShadowLooper.idleMainLooper();
	}

	private static String error(DialogFragment dialog)
	{
		return ((TextView) dialog.getDialog().findViewById(R.id.error)).getText().toString();
	}

	private static Callable<Boolean> errorShown(final DialogFragment dialog)
	{
		return new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// Any non-empty text counts as shown; each caller asserts the exact message.
				return error(dialog).length() > 0;
			}
		};
	}

	// endregion
}
