package com.norbetra.antiradar.core;

/**
 * A sequence scheme: a controlled stretch of road (type 1 is average speed control) drawn as a
 * line with the car's cursor on it. Speeds are km/h: the allowed (asc) speed, the current and
 * the average speed, and the margins over it for the danger and alert colours. A recommended
 * speed delta of 255 or more means none. The cursor shift is a 0..1 fraction of the line.
 */
public class SeqScheme {

    private int type;
    private int recommendedSpeedDelta;
    private int ascSpeed;
    private int avgSpeed;
    private int speed;
    private int legalExcess;
    private int legalSafeExcess;
    private double currentFullDist;
    private float cursorShift;
    private double fullDist;
    private double currentSegmentDist;
    private float startShift;
    private float endShift;
    private boolean localNotifications;
    private MapPoint startPoint;
    private SeqSchemePoint[] intermediatePoints;

    public SeqScheme(int type, int recommendedSpeedDelta, int ascSpeed, int avgSpeed, int speed, int legalExcess,
                     int legalSafeExcess, double currentFullDist, float cursorShift, double fullDist,
                     double currentSegmentDist, float startShift, float endShift, boolean localNotifications,
                     MapPoint startPoint, SeqSchemePoint[] intermediatePoints) {
        this.type = type;
        this.recommendedSpeedDelta = recommendedSpeedDelta;
        this.ascSpeed = ascSpeed;
        this.avgSpeed = avgSpeed;
        this.speed = speed;
        this.legalExcess = legalExcess;
        this.legalSafeExcess = legalSafeExcess;
        this.currentFullDist = currentFullDist;
        this.cursorShift = cursorShift;
        this.fullDist = fullDist;
        this.currentSegmentDist = currentSegmentDist;
        this.startShift = startShift;
        this.endShift = endShift;
        this.localNotifications = localNotifications;
        this.startPoint = startPoint;
        this.intermediatePoints = intermediatePoints;
    }

    public int getType() {
        return type;
    }

    public int getRecommendedSpeedDelta() {
        return recommendedSpeedDelta;
    }

    public int getAscSpeed() {
        return ascSpeed;
    }

    public int getAvgSpeed() {
        return avgSpeed;
    }

    public int getSpeed() {
        return speed;
    }

    public int getLegalExcess() {
        return legalExcess;
    }

    public int getLegalSafeExcess() {
        return legalSafeExcess;
    }

    public double getCurrentFullDist() {
        return currentFullDist;
    }

    public double getCursorShift() {
        return cursorShift;
    }

    public double getCurrentSegmentDist() {
        return currentSegmentDist;
    }

    public boolean isLocalNotifications() {
        return localNotifications;
    }

    public SeqSchemePoint[] getIntermediatePoints() {
        return intermediatePoints;
    }
}
