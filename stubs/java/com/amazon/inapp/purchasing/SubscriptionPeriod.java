/*
 * Stand-in for Amazon in-app purchasing's SubscriptionPeriod
 * (com.amazon.inapp.purchasing.SubscriptionPeriod), part of an SDK that cannot be had: the dates a
 * subscription receipt covers.
 */
package com.amazon.inapp.purchasing;

import java.util.Date;

/**
 * The first and last day a subscription receipt covers.
 */
public final class SubscriptionPeriod
{
	private final Date _startDate;
	private final Date _endDate;

	SubscriptionPeriod(Date startDate, Date endDate)
	{
		_startDate = startDate;
		_endDate = endDate;
	}

	public Date getStartDate()
	{
		return _startDate;
	}

	public Date getEndDate()
	{
		return _endDate;
	}
}
