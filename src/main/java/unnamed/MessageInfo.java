package unnamed;

/**
 * What the server answers to a sent chat message: the id it gave the message and the local id the
 * message was sent with.
 */
public class MessageInfo {
    private long serverId;
    private int localId;

    public long getServerId() {
        return serverId;
    }

    public int getLocalId() {
        return localId;
    }
}
