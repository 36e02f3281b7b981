package unnamed;

/**
 * Where a message is on its way to the other users; shown as a tick beside own messages.
 */
public enum MessageSendInfo {
    Sent,
    Delivered,
    SendFailed,
    Received,
    Read
}
