package unnamed;

/** Hears a purchase that the store completed. */
public interface PurchaseListener {

    void onPurchaseSuccess(PurchaseInfo purchase);
}
