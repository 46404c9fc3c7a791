/*
 * Stand-in for Amazon in-app purchasing's PurchaseUpdatesResponse
 * (com.amazon.inapp.purchasing.PurchaseUpdatesResponse), part of an SDK that cannot be had: the
 * answer to PurchasingManager.initiatePurchaseUpdatesRequest.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * One page of the store user's receipts; when isMore() is true the next page starts at
 * getOffset().
 */
public final class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus
	{
		SUCCESSFUL
	}

	private final String _requestId;
	private final PurchaseUpdatesRequestStatus _purchaseUpdatesRequestStatus;
	private final Set<Receipt> _receipts;
	private final String _userId;
	private final boolean _more;
	private final Offset _offset;

	PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus purchaseUpdatesRequestStatus, Set<Receipt> receipts,
			String userId, boolean more, Offset offset)
	{
		_requestId = requestId;
		_purchaseUpdatesRequestStatus = purchaseUpdatesRequestStatus;
		_receipts = receipts;
		_userId = userId;
		_more = more;
		_offset = offset;
	}

	public String getRequestId()
	{
		return _requestId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
	{
		return _purchaseUpdatesRequestStatus;
	}

	public Set<Receipt> getReceipts()
	{
		return _receipts;
	}

	public String getUserId()
	{
		return _userId;
	}

	public boolean isMore()
	{
		return _more;
	}

	public Offset getOffset()
	{
		return _offset;
	}
}
