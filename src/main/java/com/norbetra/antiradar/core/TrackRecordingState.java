package com.norbetra.antiradar.core;

/**
 * Track recording settings: the minimum distance between points (miles), the horizontal
 * precision limit (meters, 0 for none) and whether points snap to the road.
 */
public class TrackRecordingState {

    private double minDistance;
    private double horPrecision;
    private boolean captureToRoad;

    public TrackRecordingState(double minDistance, double horPrecision, boolean captureToRoad) {
        this.minDistance = minDistance;
        this.horPrecision = horPrecision;
        this.captureToRoad = captureToRoad;
    }

    public double getMinDistance() {
        return minDistance;
    }

    public double getHorPrecision() {
        return horPrecision;
    }

    public boolean isCaptureToRoad() {
        return captureToRoad;
    }
}
