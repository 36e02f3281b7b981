package unnamed;

/** States of a purchase. */
public enum PurchaseState {
    PURCHASED,
    PENDING,
    UNSPECIFIED
}
