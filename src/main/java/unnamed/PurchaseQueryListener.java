package unnamed;

/** The answer to a purchase look-up, as IapBilling reports it. */
public interface PurchaseQueryListener {

    void onFound(PurchaseInfo purchase);

    void onNotFound();

    void onFail(Exception error);
}
