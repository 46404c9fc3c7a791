/*
 * Stand-in for Amazon in-app purchasing's Receipt (com.amazon.inapp.purchasing.Receipt), part of an
 * SDK that cannot be had: the store's record of one product bought.
 */
package com.amazon.inapp.purchasing;

/**
 * A product bought: its SKU, the token the entitlement server checks, its kind, and for a
 * subscription the period it covers (null otherwise).
 */
public final class Receipt
{
	private final String _sku;
	private final String _purchaseToken;
	private final Item.ItemType _itemType;
	private final SubscriptionPeriod _subscriptionPeriod;

	Receipt(String sku, String purchaseToken, Item.ItemType itemType, SubscriptionPeriod subscriptionPeriod)
	{
		_sku = sku;
		_purchaseToken = purchaseToken;
		_itemType = itemType;
		_subscriptionPeriod = subscriptionPeriod;
	}

	public String getSku()
	{
		return _sku;
	}

	public String getPurchaseToken()
	{
		return _purchaseToken;
	}

	public Item.ItemType getItemType()
	{
		return _itemType;
	}

	public SubscriptionPeriod getSubscriptionPeriod()
	{
		return _subscriptionPeriod;
	}
}
