/*
 * Stand-in for Amazon in-app purchasing's observer interface
 * (com.amazon.inapp.purchasing.PurchasingObserver), part of an SDK that cannot be had. It holds the
 * three answers purchasing/AmazonPurchasingService receives.
 */
package com.amazon.inapp.purchasing;

/**
 * Receives the answers to the requests made through PurchasingManager, on the manager's own
 * thread, each carrying the request id the request returned.
 */
public interface PurchasingObserver
{
	void onItemDataResponse(ItemDataResponse itemDataResponse);

	void onPurchaseResponse(PurchaseResponse purchaseResponse);

	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);
}
