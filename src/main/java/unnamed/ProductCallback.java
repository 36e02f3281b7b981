package unnamed;

/** The answer of a billing back end to a product look-up. */
public interface ProductCallback {

    void onSuccess(ProductInfo result);

    void onFailure(Exception error);

    void onNotFound();
}
