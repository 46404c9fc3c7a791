/*
 * Stand-in for Amazon in-app purchasing's Item (com.amazon.inapp.purchasing.Item), part of an SDK
 * that cannot be had: a product as the store lists it in an ItemDataResponse.
 */
package com.amazon.inapp.purchasing;

/**
 * A product on sale: its SKU, kind, title, display price and description.
 */
public final class Item
{
	/**
	 * What buying the product gives: lasting ownership or a subscription.
	 */
	public enum ItemType
	{
		ENTITLED,
		SUBSCRIPTION
	}

	private final String _sku;
	private final ItemType _itemType;
	private final String _title;
	private final String _price;
	private final String _description;

	Item(String sku, ItemType itemType, String title, String price, String description)
	{
		_sku = sku;
		_itemType = itemType;
		_title = title;
		_price = price;
		_description = description;
	}

	public String getSku()
	{
		return _sku;
	}

	public ItemType getItemType()
	{
		return _itemType;
	}

	public String getTitle()
	{
		return _title;
	}

	public String getPrice()
	{
		return _price;
	}

	public String getDescription()
	{
		return _description;
	}
}
