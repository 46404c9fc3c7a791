/*
 * Turns the callback-based Amazon in-app purchasing SDK into blocking calls. getProducts, purchase
 * and getReceipts each start a request through AmazonPurchasingManager, store its request id and
 * wait on that operation's own lock. The private PurchasingObserver, registered in the
 * constructor, routes each SDK response to a handler. The handler compares request ids, fills the
 * shared result field under the same lock and calls notifyAll to wake the waiting caller.
 */
package is.today.restaurants.purchasing;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;

import is.today.restaurants.MainApplication;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class AmazonPurchasingService extends PurchasingService {
    private AmazonPurchasingManager _purchasingManager;
    private PurchasingObserver _purchasingObserver = null;

    /**
     * Guards _productList and _getProductsRequestId and is the monitor that getProducts waits on.
     */
    private Object _getProductsLock = new Object();
    private List<Product> _productList = null;
    private String _getProductsRequestId;

    private Object _purchaseLock = new Object();
    private PurchaseResponse _purchaseResponse = null;
    private String _purchaseRequestId;
    /**
     * Allows only one purchase to be in progress at a time.
     */
    private AtomicBoolean _purchasing = new AtomicBoolean(false);

    private Object _getReceiptsLock = new Object();
    private List<Receipt> _receiptList = null;
    private String _getReceiptsRequestId;

    public AmazonPurchasingService(AmazonPurchasingManager purchasingManager) {
        _purchasingObserver = new PurchasingObserver(MainApplication.getAppContext());
        _purchasingManager = purchasingManager;
        _purchasingManager.registerObserver(_purchasingObserver);
    }

    @Override
    public List<Product> getProducts(List<String> productList) throws InterruptedException {
        int requestMaxSkuCount = AmazonPurchasingManager.ITEM_DATA_REQUEST_MAX_SKUS;
        // Ceiling division: 250 ids give 250/100 = 2, plus 1 for the remainder of 50, so 3
        // requests covering 0-100, 100-200 and 200-250. An empty list gives 0 requests and an
        // empty result.
        int requestCount = (productList.size() / requestMaxSkuCount) + (productList.size() % requestMaxSkuCount > 0 ? 1 : 0);

        synchronized (_getProductsLock) {
            // Results from every batch accumulate in this one list, which is what the caller
            // receives.
            _productList = new ArrayList<Product>();

            for (int r = 0; r < requestCount; r++) {
                int startIndex = r * requestMaxSkuCount;
                int endIndex = Math.min(startIndex + requestMaxSkuCount, productList.size());
                List<String> productSublist = new ArrayList<String>(productList.subList(startIndex, endIndex));
                // The SDK takes a set, so duplicate ids within a batch are sent only once.
                Set<String> productIds = new HashSet<String>(productSublist);

                _getProductsRequestId = _purchasingManager.initiateItemDataRequest(productIds);

                // wait releases the lock so handleItemDataResponse can enter it. After 5 seconds
                // the next batch starts whether or not a response came, so the returned list can
                // be incomplete.
                _getProductsLock.wait(5*1000);
            }
        }

        return _productList;
    }

    private void handleItemDataResponse(ItemDataResponse itemDataResponse) {
        Map<String, Item> itemData = new HashMap<String, Item>();

        synchronized (_getProductsLock) {
            // Responses carrying any other request id are only logged and do not wake the caller.
            if (itemDataResponse.getRequestId().equals(_getProductsRequestId)) {
                ItemDataResponse.ItemDataRequestStatus itemDataRequestStatus = itemDataResponse.getItemDataRequestStatus();

                // On FAILED, itemData stays the empty map, so nothing is added, but the caller is
                // still woken.
                if (itemDataRequestStatus == ItemDataResponse.ItemDataRequestStatus.FAILED) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "failed to get product list");
                } else {
                    itemData = itemDataResponse.getItemData();
                    if (itemDataRequestStatus == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS) {
                        DpsLog.d(DpsLogCategory.PURCHASING, "Unavailable SKUs: %s", itemDataResponse.getUnavailableSkus());
                    }
                }

                for (String productId : itemData.keySet()) {
                    Item item = itemData.get(productId);

                    DpsLog.d(DpsLogCategory.PURCHASING, "Item [sku: %s, type: %s, title: %s, price: %s]",
                            item.getSku(), item.getItemType(), item.getTitle(), item.getPrice());

                    // Items that the Product constructor rejects are logged and skipped; the rest
                    // of the batch is still added.
                    try {
                        Product product = new Product(item);
                        _productList.add(product);
                    } catch (IllegalArgumentException ex) {
                        DpsLog.e(DpsLogCategory.PURCHASING, ex);
                    }
                }

                _getProductsLock.notifyAll();
            } else {
                DpsLog.e(DpsLogCategory.PURCHASING, "requestId not match");
            }
        }
    }

    @Override
    public PurchaseResponse purchase(PurchasingActivity activity, String productId, String payload) throws InterruptedException {
        if (productId == null || productId.length() == 0) {
            throw new IllegalArgumentException("productId must not be null or empty");
        }

        // A second call made while a purchase is running fails at once instead of waiting. The
        // flag is cleared after the response arrives.
        if (!_purchasing.compareAndSet(false, true)) {
            throw new IllegalStateException("Can't start purchase because another purchase is in progress");
        }

        synchronized (_purchaseLock) {
            _purchaseRequestId = _purchasingManager.initiatePurchaseRequest(productId);

            // Waits with no timeout until handlePurchaseResponse calls notifyAll.
            _purchaseLock.wait();

        }

        _purchasing.set(false);
        return _purchaseResponse;
    }

    void handlePurchaseResponse(com.amazon.inapp.purchasing.PurchaseResponse response) {
        synchronized (_purchaseLock) {
            // A fresh result object on each callback, so nothing carries over from an earlier
            // purchase.
            _purchaseResponse = new PurchaseResponse();

            if (response.getRequestId().equals(_purchaseRequestId)) {
                com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus status = response.getPurchaseRequestStatus();
                boolean successful = false;
                DpsLog.d(DpsLogCategory.PURCHASING, "handlePurchaseResponse, status: %s", status.toString());

                // Only SUCCESSFUL goes on to build a receipt; the other statuses set just the
                // response code.
                if (status == com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
                    _purchaseResponse.response = Response.OK;
                    successful = true;
                } else if (status == com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus.FAILED) {
                    _purchaseResponse.response = Response.ERROR;
                } else if (status == com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus.INVALID_SKU) {
                    _purchaseResponse.response = Response.ITEM_UNAVAILABLE;
                } else if (status == com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
                    _purchaseResponse.response = Response.ITEM_ALREADY_OWNED;
                }

                if (successful) {
                    try {
                        com.amazon.inapp.purchasing.Receipt amazonReceipt = response.getReceipt();
                        // If Receipt rejects the SDK receipt, the purchase is reported as ERROR
                        // even though the SDK status was SUCCESSFUL.
                        _purchaseResponse.receipt = new Receipt(amazonReceipt, response.getUserId());

                        DpsLog.d(DpsLogCategory.PURCHASING, "Purchase Receipt [sku: %s, type: %s, startDate: %s, endDate: %s, userId: %s]",
                                amazonReceipt.getSku(), amazonReceipt.getItemType(),
                                (amazonReceipt.getSubscriptionPeriod() != null ? amazonReceipt.getSubscriptionPeriod().getStartDate() : null), (amazonReceipt.getSubscriptionPeriod() != null ? amazonReceipt.getSubscriptionPeriod().getEndDate() : null),
                                response.getUserId()
                        );
                    } catch(IllegalArgumentException ex) {
                        DpsLog.e(DpsLogCategory.PURCHASING, ex);
                        _purchaseResponse.response = Response.ERROR;
                    }
                }
            } else {
                DpsLog.e(DpsLogCategory.PURCHASING, "purchase request id not match");
                // A mismatched id still wakes the waiting purchase, which then returns ERROR.
                _purchaseResponse.response = Response.ERROR;
            }

            _purchaseLock.notifyAll();
        }
    }

    @Override
    public List<Receipt> getReceipts() throws InterruptedException {
        synchronized (_getReceiptsLock) {
            _receiptList = new ArrayList<Receipt>();

            // Starts at the beginning so that the full purchase history is fetched.
            _getReceiptsRequestId = _purchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
            // Returns after at most 5 seconds with whatever receipts have arrived, or null if the
            // handler reported failure.
            _getReceiptsLock.wait(5*1000);
        }

        return _receiptList;
    }

    void handlePurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        synchronized (_getReceiptsLock) {
            if (response.getRequestId().equals(_getReceiptsRequestId)) {
                if (response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
                    if (response.getReceipts() != null) {
                        DpsLog.d(DpsLogCategory.PURCHASING, "Got receipts:");
                        for (com.amazon.inapp.purchasing.Receipt amazonReceipt : response.getReceipts()) {
                            try {
                                Receipt receipt = new Receipt(amazonReceipt, response.getUserId());
                                _receiptList.add(receipt);

                                DpsLog.d(DpsLogCategory.PURCHASING, "Receipt [sku: %s, type: %s, startDate: %s, endDate: %s, userId: %s]",
                                        amazonReceipt.getSku(), amazonReceipt.getItemType(),
                                        (amazonReceipt.getSubscriptionPeriod() != null ? amazonReceipt.getSubscriptionPeriod().getStartDate() : null), (amazonReceipt.getSubscriptionPeriod() != null ? amazonReceipt.getSubscriptionPeriod().getEndDate() : null),
                                        response.getUserId()
                                );
                            } catch (IllegalArgumentException ex) {
                                DpsLog.e(DpsLogCategory.PURCHASING, ex);
                            }
                        }
                    }

                    // When more pages remain, the next page is requested from the response's
                    // offset and the caller is left waiting; only the last page wakes it.
                    if (response.isMore()) {
                        _purchasingManager.initiatePurchaseUpdatesRequest(response.getOffset());
                    } else {
                        _getReceiptsLock.notifyAll();
                    }
                } else {
                    // Failed
                    _receiptList = null;
                    // On failure the list is set to null, so getReceipts returns null rather than
                    // an empty list.
                    _getReceiptsLock.notifyAll();
                }
            } else {
                DpsLog.e(DpsLogCategory.PURCHASING, "request id not matched");
            }
        }
    }

    /**
     * Logs each SDK callback and forwards it to the matching handler of the enclosing service.
     */
    private class PurchasingObserver extends BasePurchasingObserver {

        public PurchasingObserver(Context context) {
            super(context);
        }

        @Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse) {
            DpsLog.d(DpsLogCategory.PURCHASING, "onItemDataResponse");
            handleItemDataResponse(itemDataResponse);
        }

        @Override
        public void onPurchaseResponse(com.amazon.inapp.purchasing.PurchaseResponse purchaseResponse) {
            DpsLog.d(DpsLogCategory.PURCHASING, "onPurchaseResponse");
            handlePurchaseResponse(purchaseResponse);
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
            DpsLog.d(DpsLogCategory.PURCHASING, "onPurchaseUpdatesResponse");
            handlePurchaseUpdatesResponse(purchaseUpdatesResponse);
        }
    }

}
