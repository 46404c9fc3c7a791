/*
 * Stand-in for Amazon in-app purchasing's ItemDataResponse
 * (com.amazon.inapp.purchasing.ItemDataResponse), part of an SDK that cannot be had: the answer to
 * PurchasingManager.initiateItemDataRequest.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

/**
 * The products found, by SKU, and the SKUs the store does not sell.
 */
public final class ItemDataResponse
{
	public enum ItemDataRequestStatus
	{
		SUCCESSFUL,
		SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
		FAILED
	}

	private final String _requestId;
	private final ItemDataRequestStatus _itemDataRequestStatus;
	private final Map<String, Item> _itemData;
	private final Set<String> _unavailableSkus;

	ItemDataResponse(String requestId, ItemDataRequestStatus itemDataRequestStatus, Map<String, Item> itemData, Set<String> unavailableSkus)
	{
		_requestId = requestId;
		_itemDataRequestStatus = itemDataRequestStatus;
		_itemData = itemData;
		_unavailableSkus = unavailableSkus;
	}

	public String getRequestId()
	{
		return _requestId;
	}

	public ItemDataRequestStatus getItemDataRequestStatus()
	{
		return _itemDataRequestStatus;
	}

	public Map<String, Item> getItemData()
	{
		return _itemData;
	}

	public Set<String> getUnavailableSkus()
	{
		return _unavailableSkus;
	}
}
