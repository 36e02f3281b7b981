/*
 * Holds one server reply about a camera the user reported: its position, report time, whether it
 * was a correction or a new camera, its review status, texts and speed limit. Every field has a
 * getter and none has a setter, so the class itself never changes its values.
 */
package com.norbetra.antiradar.profile;

/**
 * The server's answer to one of the user's camera corrections or new cameras, shown once by
 * FeedbackCorrection. The timestamp is in seconds.
 */
public class CameraCorrection {

    /**
     * Passed as the externalID argument of the AuthService camera report methods; Undefined is its
     * first constant.
     */
    public enum CameraCorrectionKind {
        Undefined,
        Deleting,
        Rotate,
        Location,
        BiDirection,
        OneDirection,
        ViceVersa,
        Type,
        SetAdditional,
        ClearAdditional,
        RadarLimit
    }

    public enum CameraCorrectionStatus {
        InReview,
        Accepted,
        Rejected
    }

    public enum CameraCorrectionType {
        Correction,
        NewCamera
    }

    private long id;
    private double latitude;
    private double longitude;
    private double timestamp;
    private CameraCorrectionType type;
    private CameraCorrectionStatus status;
    private String description;
    private String note;
    private String direction;
    private String comment;
    /**
     * Nothing here sets a unit or range; like any int field it stays 0 unless something assigns
     * it.
     */
    private int speedLimit;

    public long getId() { return id; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getTimestamp() { return timestamp; }
    public CameraCorrectionType getType() { return type; }
    public CameraCorrectionStatus getStatus() { return status; }
    public String getDescription() { return description; }
    public String getNote() { return note; }
    public String getDirection() { return direction; }
    public String getComment() { return comment; }
    public int getSpeedLimit() { return speedLimit; }
}
