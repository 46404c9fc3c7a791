package is.today.restaurants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import is.today.restaurants.library.CoverView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, as the README's start commands run it: the stand-in server serves the sample library, the app boots
 * in Robolectric on a Wi-Fi network, the launcher activity opens and settles with a cover per folio, the paid one
 * showing its store price. It prints what the screen shows (texts and controls, web views with the page they loaded
 * and their bridge, and an open dialog's) and saves the screen to target/library-screen.png. The build's sample.page
 * switch (README) names the publisher page the app ships, if any.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryScreenTest
{
	@After
	public void release()
	{
		TestSupport.release();
	}

	@Test
	public void showsTheLibraryOfTheShippedPage() throws Exception
	{
		String page = System.getProperty("sample.page", "none");
		StandInServer.start();
		useWifi();
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();

		List<CoverView> covers = new ArrayList<>();
		long deadline = System.currentTimeMillis() + 20000;
		while (!page.equals("library") && System.currentTimeMillis() < deadline
			&& !(covers.size() == 3 && previewsShown(covers)))
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
			covers.clear();
			findCovers(screen, covers);
		}

		List<String> shown = new ArrayList<>();
		describe(screen, shown);
		System.out.println("Screen: " + shown);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			List<String> dialogShows = new ArrayList<>();
			describe(dialog.getWindow().getDecorView(), dialogShows);
			System.out.println("Dialog: " + dialogShows);
		}
		save(screen, new File("target/library-screen.png"));

		if (page.equals("library"))
		{
			// The HTML library; the page's own script, which Robolectric's web view does not run, fills it.
			assertTrue(shown.toString(),
				shown.contains("[HtmlLibraryView file:///android_asset/library/index.html, bridge LibraryApiMediator, shown]"));
			return;
		}
		assertEquals(shown.toString(), page.equals("banner"),
			shown.contains("[EntitlementBannerView file:///android_asset/banner/index.html, bridge LibraryApiMediator, shown]"));
		assertEquals(3, covers.size());
		assertTrue(shown.toString(), shown.contains("Restaurants Today Spring 2026"));
		assertTrue(shown.toString(), shown.contains("Restaurants Today Harbour guide"));
		// The paid folio, with the price the store stand-in lists for it.
		assertTrue(shown.toString(), shown.contains("Restaurants Today Wine list"));
		assertTrue(shown.toString(), shown.contains("$2.99"));
		assertTrue("previews shown", previewsShown(covers));
	}

	private static void useWifi()
	{
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static boolean previewsShown(List<CoverView> covers)
	{
		for (CoverView cover : covers)
		{
			if (!LibraryApp.showsBitmap(cover.findViewById(R.id.cover_preview)))
			{
				return false;
			}
		}
		return true;
	}

	private static void findCovers(View view, List<CoverView> covers)
	{
		if (view instanceof CoverView)
		{
			// The grid fills its last row with empty, invisible covers.
			if (view.getVisibility() == View.VISIBLE)
			{
				covers.add((CoverView) view);
			}
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				findCovers(((ViewGroup) view).getChildAt(i), covers);
			}
		}
	}

	/**
	 * The visible texts, the visible controls that have no text by their class name, and each web view with the page
	 * it loaded, its bridge and whether it is shown.
	 */
	private static void describe(View view, List<String> shown)
	{
		if (view instanceof WebView)
		{
			Object bridge = Shadows.shadowOf((WebView) view).getJavascriptInterface("_adobedps_native_bridge");
			shown.add("[" + view.getClass().getSimpleName() + " " + Shadows.shadowOf((WebView) view).getLastLoadedUrl()
				+ (bridge == null ? "" : ", bridge " + bridge.getClass().getSimpleName())
				+ (view.isShown() ? ", shown]" : ", hidden]"));
			return;
		}
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			shown.add(((TextView) view).getText().toString());
		}
		else if (view.isClickable() && !(view instanceof ViewGroup))
		{
			shown.add("[" + view.getClass().getSimpleName() + "]");
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				describe(((ViewGroup) view).getChildAt(i), shown);
			}
		}
	}

	private static void save(View screen, File file) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file);
	}
}
