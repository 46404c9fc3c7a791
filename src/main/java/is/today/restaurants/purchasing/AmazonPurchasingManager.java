/*
 * Wraps the static calls of the Amazon in-app PurchasingManager in an instance, so
 * AmazonPurchasingService can receive it through its constructor. Each initiate method returns the
 * request id that the matching observer callback later carries.
 */
package is.today.restaurants.purchasing;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;

import java.util.Set;

public class AmazonPurchasingManager {
    /**
     * Largest number of SKUs sent in one item data request; AmazonPurchasingService splits product
     * lists into batches of this size.
     */
    public static int ITEM_DATA_REQUEST_MAX_SKUS = 100;

    public AmazonPurchasingManager() {
    }

    public void registerObserver(PurchasingObserver purchasingObserver) {
        PurchasingManager.registerObserver(purchasingObserver);
    }

    public String initiateItemDataRequest(Set<String> productList) {
        return PurchasingManager.initiateItemDataRequest(productList);
    }

    public String initiatePurchaseRequest(String productId) {
        return PurchasingManager.initiatePurchaseRequest(productId);
    }

    public String initiatePurchaseUpdatesRequest(Offset offset) {
        return PurchasingManager.initiatePurchaseUpdatesRequest(offset);
    }
}
