package com.norbetra.antiradar.core;

/**
 * The road nearest to a point (NavigationEngine.nativeGetNearestRoad).
 */
public class MapRoad {

    private int speedLimit;

    public MapRoad(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }
}
