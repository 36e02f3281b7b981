package unnamed;

import com.norbetra.antiradar.profile.model.CameraCorrection;

/**
 * A correction of a map object as listed on its card and among the user's own corrections, with
 * the size of its discussion.
 */
public class CorrectionRecord extends CameraCorrection {
    private long id;
    private int reputation;
    private int messageCount;
    private int unreadMessageCount;

    public long getId() { return id; }
    public int getReputation() { return reputation; }
    public int getMessageCount() { return messageCount; }
    public int getUnreadMessageCount() { return unreadMessageCount; }
}
