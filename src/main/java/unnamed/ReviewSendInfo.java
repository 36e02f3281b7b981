package unnamed;

/**
 * What the server answers to a sent review: its id and the sequence number it was sent with.
 */
public class ReviewSendInfo {
    private long reviewId;
    private int sequenceNumber;

    public long getReviewId() { return reviewId; }
    public int getSequenceNumber() { return sequenceNumber; }
}
