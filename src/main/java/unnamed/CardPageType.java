package unnamed;

/**
 * The card's pages, in the order the pager shows them.
 */
public enum CardPageType {
    OVERVIEW,
    PICTURES,
    CORRECTIONS,
    COMMENTS,
    REVIEWS
}
