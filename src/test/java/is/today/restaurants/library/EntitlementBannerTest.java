package is.today.restaurants.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import is.today.restaurants.LibraryActivity;
import is.today.restaurants.R;
import is.today.restaurants.SamplePage;
import is.today.restaurants.StandInServer;
import is.today.restaurants.TestSupport;
import is.today.restaurants.jsapi.JsApiMediator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The entitlement banner above the native library's covers, on the sample banner page the app ships: the page's sign-in
 * through the banner's bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class EntitlementBannerTest
{
	@After
	public void tearDown()
	{
		TestSupport.release();
	}

	/**
	 * The banner shows its page; the page asks for the sign-in dialog, the user signs in there, and the page hears of it.
	 */
	@Test
	public void theBannersSignInReachesTheBanner() throws Exception
	{
		StandInServer.start();
		SamplePage.ship("banner");
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		EntitlementBannerView banner = library.findViewById(R.id.bannerLayout);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("file:///android_asset/banner/index.html", Shadows.shadowOf(banner).getLastLoadedUrl());
		JsApiMediator bridge = (JsApiMediator) Shadows.shadowOf(banner).getJavascriptInterface("_adobedps_native_bridge");
		// What the page's script sends once loaded, then on its Sign in button
		bridge.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"bridge\"}}");
		bridge.out("{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"banner\"}}");
		ShadowLooper.idleMainLooper();
		assertTrue(Shadows.shadowOf(banner).getLastLoadedUrl().contains("\"isUserAuthenticated\":false"));
		bridge.out("{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[{\"action\":\"call\","
			+ "\"path\":\"authenticationService\",\"data\":{\"method\":\"displaySignIn\"}}]}}");
		ShadowLooper.idleMainLooper();

		DialogFragment signIn = (DialogFragment) library.getFragmentManager().findFragmentByTag("authDialog");
		((EditText) signIn.getDialog().findViewById(R.id.user_id_edit)).setText("reader@example.com");
		((EditText) signIn.getDialog().findViewById(R.id.password_edit)).setText("letmein");
		signIn.getDialog().findViewById(R.id.sign_in_button).performClick();
		TestSupport.await("the page told of the sign-in",
			() -> Shadows.shadowOf(banner).getLastLoadedUrl().contains("\"isUserAuthenticated\":true"));
		String url = Shadows.shadowOf(banner).getLastLoadedUrl();
		assertTrue(url, url.startsWith("javascript:bridge.input([{\"update\":{\"isUserAuthenticated\":true,"));
		assertTrue(url, url.contains("\"userName\":\"reader@example.com\""));
	}
}
