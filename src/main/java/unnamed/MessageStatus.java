package unnamed;

/**
 * Sending state of a chat message or review.
 */
public enum MessageStatus {
    New,
    Delivered,
    SendFailed
}
