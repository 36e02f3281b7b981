/*
 * Data of one review of a map object, filled through setters and read back through getters. Each
 * instance takes a fresh sequence number when it is created. This lets a server answer that
 * carries the number (ReviewSendInfo) be matched to the app's own review.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A review of a map object: rating, text and an optional picture. Times are in seconds. The
 * sequence number tells the app's own unsent reviews apart.
 */
public class ReviewRequest {
    /**
     * Static and atomic, so reviews made on different threads still get distinct numbers. It
     * starts again with each load of the class, so the numbers are unique only within one run.
     */
    private static final AtomicInteger NEXT_SEQUENCE = new AtomicInteger();

    private long reviewId;
    /**
     * Example: the first review created gets 1 and the second gets 2; a number is used up even if
     * the review is never sent.
     */
    private int sequenceNumber = NEXT_SEQUENCE.incrementAndGet();
    private String text;
    private long objectId;
    private ObjectType objectType;
    private ReviewKind kind;
    private long userId;
    private String userName;
    private int reputation;
    private float rating;
    private String language;
    private double timestamp;
    private double updatedAt;
    private long imageId;
    private long imageOwnerId;
    private int imageWidth;
    private int imageHeight;
    /**
     * Transient, so serialization that honours the modifier leaves this device-local path out.
     */
    private transient String localImagePath;

    public long getReviewId() { return reviewId; }
    public int getSequenceNumber() { return sequenceNumber; }
    public long getUserId() { return userId; }
    public String getUserName() { return userName; }
    public String getText() { return text; }
    public double getTimestamp() { return timestamp; }
    public int getReputation() { return reputation; }
    public float getRating() { return rating; }
    public String getLocalImagePath() { return localImagePath; }
    public long getImageId() { return imageId; }
    public long getImageOwnerId() { return imageOwnerId; }
    public int getImageWidth() { return imageWidth; }
    public int getImageHeight() { return imageHeight; }

    public void setText(String text) { this.text = text; }
    public void setObjectId(long objectId) { this.objectId = objectId; }
    public void setObjectType(ObjectType objectType) { this.objectType = objectType; }
    public void setKind(ReviewKind kind) { this.kind = kind; }
    /**
     * The author is also recorded as the picture's owner; no other setter changes the owner.
     */
    public void setAuthorId(long userId) { this.userId = userId; this.imageOwnerId = userId; }
    public void setAuthorName(String userName) { this.userName = userName; }
    public void setLanguage(String language) { this.language = language; }
    /**
     * Times are doubles in seconds, so fractions of a second are kept.
     */
    public void setCreatedAt(double timestamp) { this.timestamp = timestamp; }
    public void setUpdatedAt(double updatedAt) { this.updatedAt = updatedAt; }
    public void setRating(float rating) { this.rating = rating; }
    public void setPictureId(long imageId) { this.imageId = imageId; }
    public void setPicturePath(String path) { this.localImagePath = path; }
    public void setPictureWidth(int width) { this.imageWidth = width; }
    public void setPictureHeight(int height) { this.imageHeight = height; }
}
