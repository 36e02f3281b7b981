package unnamed;

import android.content.Intent;

/**
 * An in-app billing back end: connects to the store, looks up products and purchases, and runs the
 * purchase flow.
 */
public interface BillingService {

    void connect(ConnectCallback callback);

    void queryProduct(ProductType productType, String sku, ProductCallback callback);

    void queryPurchase(ProductType productType, String sku, PurchaseCallback callback);

    /** Starts the purchase flow of the product last looked up; the listener hears the purchase. */
    void setPurchaseListener(PurchaseListener purchaseListener);

    void handleIntent(Intent data);

    int getResponseCode(Intent data);

    void clear();
}
