/*
 * Stand-in for Amazon in-app purchasing's PurchaseResponse
 * (com.amazon.inapp.purchasing.PurchaseResponse), part of an SDK that cannot be had: the answer to
 * PurchasingManager.initiatePurchaseRequest.
 */
package com.amazon.inapp.purchasing;

/**
 * How a purchase ended, and on success its receipt and the store user who bought it.
 */
public final class PurchaseResponse
{
	public enum PurchaseRequestStatus
	{
		SUCCESSFUL,
		FAILED,
		INVALID_SKU,
		ALREADY_ENTITLED
	}

	private final String _requestId;
	private final PurchaseRequestStatus _purchaseRequestStatus;
	private final Receipt _receipt;
	private final String _userId;

	PurchaseResponse(String requestId, PurchaseRequestStatus purchaseRequestStatus, Receipt receipt, String userId)
	{
		_requestId = requestId;
		_purchaseRequestStatus = purchaseRequestStatus;
		_receipt = receipt;
		_userId = userId;
	}

	public String getRequestId()
	{
		return _requestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus()
	{
		return _purchaseRequestStatus;
	}

	public Receipt getReceipt()
	{
		return _receipt;
	}

	public String getUserId()
	{
		return _userId;
	}
}
