package unnamed;

/** The answer of a billing back end to a purchase look-up. */
public interface PurchaseCallback {

    void onFound(PurchaseInfo purchase);

    void onNotFound();

    void onFail(Exception error);
}
