/*
 * Immutable totals of a recorded track, set once in the constructor and read through the getters.
 */
package com.norbetra.antiradar.core;

/**
 * Totals of a recorded track: distance in miles, time in seconds, speeds in km/h.
 */
public class TrackRecordState {

    /**
     * Distance is in miles but speeds are in km/h, so the conversion matters. For example, 10
     * miles in 3600 s is about 16.1 km/h, not 10.
     */
    private double distance;
    private double time;
    private double averageSpeed;
    private double maxSpeed;

    public TrackRecordState(double distance, double time, double averageSpeed, double maxSpeed) {
        this.distance = distance;
        this.time = time;
        this.averageSpeed = averageSpeed;
        this.maxSpeed = maxSpeed;
    }

    public double getDistance() {
        return distance;
    }

    public double getTime() {
        return time;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }
}
