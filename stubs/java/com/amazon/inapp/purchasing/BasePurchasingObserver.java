/*
 * Stand-in for Amazon in-app purchasing's observer base class
 * (com.amazon.inapp.purchasing.BasePurchasingObserver), part of an SDK that cannot be had. The
 * app's observer extends it and implements the three answers itself.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Base of an observer to register with PurchasingManager.registerObserver.
 */
public abstract class BasePurchasingObserver implements PurchasingObserver
{
	/**
	 * The stand-in store needs no context; the parameter is the one the app passes.
	 */
	public BasePurchasingObserver(Context context)
	{
	}
}
