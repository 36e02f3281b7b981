package unnamed;

/** Kinds of in-app products. */
public enum ProductType {
    CONSUMABLE,
    NON_CONSUMABLE,
    SUBSCRIPTION
}
