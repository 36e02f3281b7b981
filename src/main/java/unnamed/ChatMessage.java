/*
 * Plain data holder for one message, filled through its setters. Several setters are aliases that
 * write the same field, so either name gives the same result. headerId, localId and localImagePath
 * are transient, so serializers that honour the modifier leave them out. Every new instance takes
 * a local id from a process-wide counter.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A message of the regional chat or of a comment thread. Times are in seconds. The local id tells
 * the app's own messages apart until the server has given them an id.
 */
public class ChatMessage {
    /**
     * Shared by all instances and threads. incrementAndGet hands out 1 to the first message and 2
     * to the second, and no number is handed out twice in one run.
     */
    private static final AtomicInteger NEXT_LOCAL_ID = new AtomicInteger();

    /**
     * Id of the date header the adapter shows above the message.
     */
    public transient int headerId;

    /**
     * Runs on every construction, so a message always has an id before the server sets serverId.
     */
    private transient int localId = NEXT_LOCAL_ID.incrementAndGet();
    private long serverId;
    private long userId;
    private String userName;
    private String text;
    private MessageSendInfo deliveryStatus;
    private MessageStatus status;
    private MessageState state;
    private ChatSource source;
    private long regionalId;
    private long objectId;
    private ChatObjectType objectType;
    private String deviceId;
    private String deviceToken;
    private String appVersion;
    private String language;
    /**
     * A double of seconds, so fractions of a second are kept; getTimestamp reads it and
     * setCreatedTime writes it.
     */
    private double timestamp;
    private double updatedTime;
    private long imageId;
    private long imageTimestamp;
    private int imageWidth;
    private int imageHeight;
    private transient String localImagePath;

    public int getLocalId() { return localId; }
    /**
     * Returns the same value as getLocalId.
     */
    public int getHashId() { return localId; }
    public long getServerId() { return serverId; }
    public long getUserId() { return userId; }
    public String getUserName() { return userName; }
    public String getText() { return text; }
    public MessageSendInfo getDeliveryStatus() { return deliveryStatus; }
    public double getTimestamp() { return timestamp; }
    public long getImageId() { return imageId; }
    public long getImageTimestamp() { return imageTimestamp; }
    public int getImageWidth() { return imageWidth; }
    public int getImageHeight() { return imageHeight; }
    public String getLocalImagePath() { return localImagePath; }
    /**
     * getLocalImagePath, getFilePath and getImagePath all return the one localImagePath field.
     */
    public String getFilePath() { return localImagePath; }
    public String getImagePath() { return localImagePath; }

    public void setServerId(long serverId) { this.serverId = serverId; }
    public void setUserId(long userId) { this.userId = userId; }
    /**
     * An alias of setUserId; setAuthorName is likewise an alias of setUserName.
     */
    public void setAuthorId(long userId) { this.userId = userId; }
    public void setUserName(String userName) { this.userName = userName; }
    public void setAuthorName(String userName) { this.userName = userName; }
    public void setText(String text) { this.text = text; }
    public void setSendInfo(MessageSendInfo deliveryStatus) { this.deliveryStatus = deliveryStatus; }
    public void setStatus(MessageStatus status) { this.status = status; }
    public void setState(MessageState state) { this.state = state; }
    public void setSource(ChatSource source) { this.source = source; }
    public void setRegionalId(long regionalId) { this.regionalId = regionalId; }
    public void setObjectId(long objectId) { this.objectId = objectId; }
    public void setObjectType(ChatObjectType objectType) { this.objectType = objectType; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public void setDeviceToken(String deviceToken) { this.deviceToken = deviceToken; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public void setLanguage(String language) { this.language = language; }
    public void setCreatedTime(double timestamp) { this.timestamp = timestamp; }
    public void setUpdatedTime(double updatedTime) { this.updatedTime = updatedTime; }
    /**
     * Takes a boxed Long so that null can be stored as 0 instead of failing when unboxed.
     */
    public void setPictureId(Long imageId) { this.imageId = imageId == null ? 0 : imageId; }
    public void setImageWidth(int imageWidth) { this.imageWidth = imageWidth; }
    public void setImageHeight(int imageHeight) { this.imageHeight = imageHeight; }
    /**
     * setFilePath and setImagePath both write localImagePath.
     */
    public void setFilePath(String path) { this.localImagePath = path; }
    public void setImagePath(String path) { this.localImagePath = path; }
}
