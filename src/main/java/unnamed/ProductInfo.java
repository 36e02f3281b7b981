/*
 * Immutable store product record: all six values are set once in the constructor and are only read
 * back through getters.
 */
package unnamed;

/** A store product as the billing back end describes it. */
public class ProductInfo {

    private final String id;
    private final String type;
    /**
     * The price is kept as text beside a separate currency, so nothing here does arithmetic on it.
     */
    private final String price;
    private final String currency;
    private final String title;
    private final String description;

    public ProductInfo(String id, String type, String price, String currency, String title, String description) {
        this.id = id;
        this.type = type;
        this.price = price;
        this.currency = currency;
        this.title = title;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
