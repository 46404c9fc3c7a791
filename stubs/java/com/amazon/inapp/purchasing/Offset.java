/*
 * Stand-in for Amazon in-app purchasing's Offset (com.amazon.inapp.purchasing.Offset), part of an
 * SDK that cannot be had: where a purchase-updates request starts reading receipts.
 */
package com.amazon.inapp.purchasing;

/**
 * A position in the list of receipts. The stand-in store answers in one page, so the beginning is
 * the only position there is.
 */
public final class Offset
{
	public static final Offset BEGINNING = new Offset();

	private Offset()
	{
	}
}
