package unnamed;

import com.android.billingclient.api.Purchase;

import java.util.List;

/** Helpers over Play Billing purchases. */
public final class PurchaseUtils {

    private PurchaseUtils() {
    }

    /** The purchase that holds the product, or null. */
    public static Purchase findPurchase(List<Purchase> purchases, String sku) {
        if (purchases == null || sku == null) {
            return null;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(sku)) {
                return purchase;
            }
        }
        return null;
    }
}
