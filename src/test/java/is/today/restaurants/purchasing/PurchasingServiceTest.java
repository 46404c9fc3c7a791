/*
 * Drives purchases through the app's PurchasingService implementations and checks the response,
 * receipt and receipt list each store outcome leaves. A purchase call blocks, so it runs on the
 * single _caller thread while the test thread idles the main looper, where the billing connection
 * is delivered. offMainThread wraps that for purchases that end on their own. The subscription
 * test binds OfferingStore as the billing service, waits for the activity to record a buy-intent
 * request, then passes a cancelled result to handleActivityResult to release the blocked purchase.
 * tearDown stops the caller and calls TestSupport.release after each test.
 */
package is.today.restaurants.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import is.today.restaurants.MainApplication;
import is.today.restaurants.TestSupport;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Purchases through the app's purchasing services against the store stand-ins, which answer "not purchased".
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasingServiceTest
{
	/**
	 * One thread, so the purchases of a test run in order; tearDown interrupts any that is still
	 * blocked.
	 */
	private final ExecutorService _caller = Executors.newSingleThreadExecutor();

	@After
	public void tearDown()
	{
		// shutdownNow interrupts a purchase left waiting after a deadline passed, so it does not
		// carry over into the next test.
		_caller.shutdownNow();
		TestSupport.release();
	}

	@Test
	public void googlePlayPurchaseEndsUnpaid() throws Exception
	{
		// Taken from the application graph, so the test exercises whichever service the factory
		// picks for the configured store; the next line pins that to Google.
		final PurchasingService service = MainApplication.getApplication().getApplicationGraph()
			.get(PurchasingServiceFactory.class).getPurchasingService();
		assertTrue(service instanceof GooglePurchasingService);

		// The billing connection comes on the main looper, so the blocking calls run off it. The store refuses the
		// buy intent, so no activity is started.
		PurchasingService.PurchaseResponse response = offMainThread(new Callable<PurchasingService.PurchaseResponse>()
		{
			@Override
			public PurchasingService.PurchaseResponse call() throws Exception
			{
				// The activity is null because the refused buy intent ends the purchase before any
				// activity is needed.
				return service.purchase(null, "restaurants.issue", "payload");
			}
		});
		// A store refusal must yield BILLING_UNAVAILABLE with no receipt, and the service must
		// keep no receipt either.
		assertEquals(PurchasingService.Response.BILLING_UNAVAILABLE, response.response);
		assertNull(response.receipt);
		assertTrue(service.getReceipts().isEmpty());
	}

	@Test
	public void amazonPurchaseEndsUnpaid() throws Exception
	{
		// The settings name Google Play; the Amazon service is the one the factory makes for Marketplace Amazon.
		final PurchasingService service = new AmazonPurchasingService(new AmazonPurchasingManager());

		PurchasingService.PurchaseResponse response = offMainThread(new Callable<PurchasingService.PurchaseResponse>()
		{
			@Override
			public PurchasingService.PurchaseResponse call() throws Exception
			{
				return service.purchase(null, "restaurants.issue", null);
			}
		});
		// The same unpaid outcome reports ERROR here, not BILLING_UNAVAILABLE as on Google Play.
		assertEquals(PurchasingService.Response.ERROR, response.response);
		assertNull(response.receipt);
		assertTrue(service.getReceipts().isEmpty());
	}

	@Test
	public void googleSubscriptionIsBoughtAsSubsWithARequestCodeTheActivityTakes() throws Exception
	{
		// A store that offers the purchase; the support FragmentActivity refuses a request code past 16 bits.
		final OfferingStore store = new OfferingStore();
		// Robolectric answers any bind to this component with the store's binder, so the purchase
		// talks to OfferingStore.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
			new ComponentName("com.android.vending", "Billing"), store);
		// setup() runs the activity through create, start and resume, so it can start the store's
		// intent sender.
		final PurchasingActivity activity = Robolectric.buildActivity(BuyingActivity.class).setup().get();
		final PurchasingService service = MainApplication.getApplication().getApplicationGraph()
			.get(PurchasingServiceFactory.class).getPurchasingService();

		// Submitted directly rather than through offMainThread, because this purchase stays
		// blocked until the activity result arrives, and offMainThread would wait for it to
		// finish.
		Future<PurchasingService.PurchaseResponse> purchase = _caller.submit(new Callable<PurchasingService.PurchaseResponse>()
		{
			@Override
			public PurchasingService.PurchaseResponse call() throws Exception
			{
				return service.purchase(activity, "restaurants.subscription", "payload");
			}
		});
		// Idles the main looper until the activity records an intent-sender request, the purchase
		// ends early, or 10 seconds pass.
		long deadline = System.currentTimeMillis() + 10000;
		while (shadowOf(activity).getLastIntentSenderRequest() == null && !purchase.isDone()
			&& System.currentTimeMillis() < deadline)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A finished purchase here means the store's activity was never reached; the message shows
		// the future's state.
		assertFalse("purchase ended before the store's activity: " + purchase, purchase.isDone());
		// The type that getBuyIntent recorded shows the subscription SKU was requested as a
		// subscription.
		assertEquals("subs", store._type);

		// The user cancels in the store's activity.
		service.handleActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED,
			new Intent().putExtra("RESPONSE_CODE", PurchasingService.Response.USER_CANCELLED.toInt()));
		// handleActivityResult releases the blocked purchase; five seconds bounds the wait for its
		// response.
		PurchasingService.PurchaseResponse response = purchase.get(5, TimeUnit.SECONDS);
		assertEquals(PurchasingService.Response.USER_CANCELLED, response.response);
		assertNull(response.receipt);
	}

	/** Runs call on another thread while the main looper idles, within a deadline. */
	private <T> T offMainThread(Callable<T> call) throws Exception
	{
		// The call runs on _caller while this thread idles the main looper, so that callbacks
		// posted there are delivered.
		Future<T> result = _caller.submit(call);
		long deadline = System.currentTimeMillis() + 10000;
		while (!result.isDone() && System.currentTimeMillis() < deadline)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A zero timeout makes an unfinished call throw TimeoutException instead of blocking; an
		// exception from the call comes back wrapped in ExecutionException.
		return result.get(0, TimeUnit.MILLISECONDS);
	}

	/** An activity that buys. */
	public static class BuyingActivity extends PurchasingActivity
	{
	}

	/** A store that offers every purchase with a buy intent, and records the product type asked for. */
	static class OfferingStore extends IInAppBillingService.Stub
	{
		/**
		 * Volatile because the thread serving getBuyIntent writes it and the test thread reads it.
		 */
		volatile String _type;

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type)
		{
			// 0 is the billing API's OK code, so every billing support query succeeds.
			return 0;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
		{
			// Throws so that a call the test does not expect fails loudly.
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			_type = type;
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			// The buy intent is a PendingIntent for an empty Intent, which is enough for the
			// activity to record the request; the mutability flag is required on newer API levels.
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
				new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			// Throws for the same reason as getSkuDetails.
			throw new UnsupportedOperationException();
		}
	}
}
