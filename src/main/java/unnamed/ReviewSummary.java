/*
 * Read-only data for a map object's card: a count for each star rating from one to five, and
 * totals of pictures, comments, corrections and reviews. It also holds the signed-in user's own
 * review, with its rating, text, picture id and picture size. Nothing in the class sets the
 * fields, so each stays 0, 0f or null unless it is filled from outside.
 */
package unnamed;

/**
 * Counts shown on the card of a map object: stars given, pictures, comments, corrections and
 * reviews, and the signed-in user's own review.
 */
public class ReviewSummary {
    private int fiveStars;
    private int fourStars;
    private int threeStars;
    private int twoStars;
    private int oneStar;
    private int pictureCount;
    private int commentCount;
    private int correctionCount;
    private int reviewCount;
    private long userReviewId;
    private float userRating;
    private String userText;
    private long userPictureId;
    /**
     * This width and height belong to the user's own picture, named by userPictureId.
     */
    private int pictureWidth;
    private int pictureHeight;

    public int getFiveStarCount() { return fiveStars; }
    public int getFourStarCount() { return fourStars; }
    public int getThreeStarCount() { return threeStars; }
    public int getTwoStarCount() { return twoStars; }
    public int getOneStarCount() { return oneStar; }

    public int pictureCount() { return pictureCount; }
    public int commentCount() { return commentCount; }
    public int correctionCount() { return correctionCount; }
    public int reviewCount() { return reviewCount; }

    public long getUserReviewId() { return userReviewId; }
    public float getUserRating() { return userRating; }
    public String getUserText() { return userText; }
    public long getUserPictureId() { return userPictureId; }
    public int getPictureWidth() { return pictureWidth; }
    public int getPictureHeight() { return pictureHeight; }
}
