package unnamed;

/**
 * What the card's pages ask of the pager that holds them.
 */
public interface CardEventListener {
    void requestRoadObjectState();

    void setPage(int position);
}
