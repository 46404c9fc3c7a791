/*
 * Stand-in for Amazon in-app purchasing's PurchasingManager
 * (com.amazon.inapp.purchasing.PurchasingManager), the entry point of an SDK and a store that
 * cannot be had. It answers "not purchased": no product is on sale, every purchase fails, and the
 * user owns nothing, so a purchase ends unpaid. Only test code may switch it to paid with
 * setPaid(true); no key, account or setting of the app does.
 */
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
 * Unpaid (the default): item data lists every SKU asked for as unavailable; a purchase FAILED;
 * purchase updates hold no receipt. Paid: every SKU is on sale as an ENTITLED item, a purchase
 * succeeds once per SKU (ALREADY_ENTITLED after that), and updates list the receipts of what was
 * bought since the last setPaid.
 */
public final class PurchasingManager
{
	// region Fields

	/** The store user behind every answer. */
	private static final String USER_ID = "stand-in user";

	private static volatile PurchasingObserver _observer = null;
	private static volatile boolean _paid = false;

	/** Receipts of what was bought while paid, by SKU. */
	private static final Map<String, Receipt> _owned = new LinkedHashMap<String, Receipt>();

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

	// region Test switch

	/**
	 * Switches the store between unpaid (false, the default) and paid, and forgets every purchase
	 * made so far. Only test code calls this.
	 */
	public static void setPaid(boolean paid)
	{
		synchronized (_owned)
		{
			_owned.clear();
			_paid = paid;
		}
	}

	// endregion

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
				Map<String, Item> items = new HashMap<String, Item>();
				Set<String> unavailable = new LinkedHashSet<String>();
				if (_paid)
				{
					for (String sku : asked)
					{
						items.put(sku, new Item(sku, Item.ItemType.ENTITLED, sku, "0.99", ""));
					}
				}
				else
				{
					unavailable.addAll(asked);
				}
				ItemDataResponse.ItemDataRequestStatus status = unavailable.isEmpty()
						? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
						: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;

				PurchasingObserver observer = _observer;
				if (observer != null)
				{
					observer.onItemDataResponse(new ItemDataResponse(requestId, status, items, unavailable));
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
				PurchaseResponse.PurchaseRequestStatus status = PurchaseResponse.PurchaseRequestStatus.FAILED;
				Receipt receipt = null;
				synchronized (_owned)
				{
					if (_paid && _owned.containsKey(sku))
					{
						status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
					}
					else if (_paid)
					{
						status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
						receipt = new Receipt(sku, UUID.randomUUID().toString(), Item.ItemType.ENTITLED, null);
						_owned.put(sku, receipt);
					}
				}

				PurchasingObserver observer = _observer;
				if (observer != null)
				{
					observer.onPurchaseResponse(new PurchaseResponse(requestId, status, receipt, USER_ID));
				}
			}
		});
		return requestId;
	}

	/**
	 * Answers with every receipt in one page, whatever the offset.
	 */
	public static String initiatePurchaseUpdatesRequest(Offset offset)
	{
		final String requestId = newRequestId();
		_answerThread.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Set<Receipt> receipts;
				synchronized (_owned)
				{
					receipts = Collections.unmodifiableSet(new LinkedHashSet<Receipt>(_owned.values()));
				}

				PurchasingObserver observer = _observer;
				if (observer != null)
				{
					observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
							PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, USER_ID, false, Offset.BEGINNING));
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
