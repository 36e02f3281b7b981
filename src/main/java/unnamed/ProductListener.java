package unnamed;

/** The answer to a product look-up, as IapBilling reports it. */
public interface ProductListener {

    void onSuccess(ProductInfo result);

    void onFail(Exception error);

    void onNotFound();
}
