/*
 * Immutable purchase record: the product id, state, order id and time are fixed in the constructor
 * and are only read back through getters.
 */
package unnamed;

/** A purchase as the billing back end reports it. */
public class PurchaseInfo {

    private final String sku;
    private final PurchaseState state;
    private final String orderId;
    private final long time;

    public PurchaseInfo(String sku, PurchaseState state, String orderId, long time) {
        this.sku = sku;
        this.state = state;
        this.orderId = orderId;
        this.time = time;
    }

    public String getSku() {
        return sku;
    }

    public PurchaseState getState() {
        return state;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getTime() {
        return time;
    }
}
