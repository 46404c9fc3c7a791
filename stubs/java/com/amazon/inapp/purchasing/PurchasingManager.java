/*
 * Stand-in for Amazon in-app purchasing's PurchasingManager
 * (com.amazon.inapp.purchasing.PurchasingManager), the entry point of an SDK and a store that
 * cannot be had. It answers "not purchased": the products of stubs/store-catalogue.txt are listed
 * with their prices, but every purchase fails and the user owns nothing, so a purchase ends unpaid.
 */
package com.amazon.inapp.purchasing;

import com.android.vending.billing.StandInBillingService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Takes requests and answers each later, on its own thread, through the registered observer: the
 * app's callers block until the answer comes, so it must not come on their thread. Each request
 * returns a new request id, which its answer carries.
 * <p>
 * Item data lists the SKUs asked for that the catalogue prices (read where the Google Play stand-in
 * reads it) and the others as unavailable; a purchase FAILED; purchase updates hold no receipt.
 */
public final class PurchasingManager
{
	// region Fields

	/** The store user behind every answer. */
	private static final String USER_ID = "stand-in user";

	private static volatile PurchasingObserver _observer = null;

	private static final ExecutorService _answerThread = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable runnable)
		{
			Thread thread = new Thread(runnable, "stand-in purchasing answers");
			thread.setDaemon(true);
			return thread;
		}
	});

	// endregion

	private PurchasingManager()
	{
	}

	// region Requests

	/**
	 * Sends every later answer to this observer.
	 */
	public static void registerObserver(PurchasingObserver observer)
	{
		_observer = observer;
	}

	public static String initiateItemDataRequest(Set<String> skus)
	{
		final String requestId = newRequestId();
		final Set<String> asked = new LinkedHashSet<String>(skus);
		_answerThread.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Map<String, String> prices = StandInBillingService.catalogue();
				Map<String, Item> items = new HashMap<String, Item>();
				// What is left of the SKUs asked for is unavailable.
				for (Iterator<String> it = asked.iterator(); it.hasNext();)
				{
					String sku = it.next();
					if (prices.containsKey(sku))
					{
						items.put(sku, new Item(sku, Item.ItemType.ENTITLED, sku, prices.get(sku), null));
						it.remove();
					}
				}
				ItemDataResponse.ItemDataRequestStatus status = asked.isEmpty()
						? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
						: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;

				PurchasingObserver observer = _observer;
				if (observer != null)
				{
					observer.onItemDataResponse(new ItemDataResponse(requestId, status, items, asked));
				}
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(final String sku)
	{
		final String requestId = newRequestId();
		_answerThread.execute(new Runnable()
		{
			@Override
			public void run()
			{
				PurchasingObserver observer = _observer;
				if (observer != null)
				{
					observer.onPurchaseResponse(new PurchaseResponse(requestId,
							PurchaseResponse.PurchaseRequestStatus.FAILED, null, USER_ID));
				}
			}
		});
		return requestId;
	}

	/**
	 * Answers with no receipt, in one page, whatever the offset.
	 */
	public static String initiatePurchaseUpdatesRequest(Offset offset)
	{
		final String requestId = newRequestId();
		_answerThread.execute(new Runnable()
		{
			@Override
			public void run()
			{
				PurchasingObserver observer = _observer;
				if (observer != null)
				{
					observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
							PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, Collections.<Receipt>emptySet(), USER_ID, false, Offset.BEGINNING));
				}
			}
		});
		return requestId;
	}

	// endregion

	private static String newRequestId()
	{
		return UUID.randomUUID().toString();
	}
}
