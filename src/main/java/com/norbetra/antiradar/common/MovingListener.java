package com.norbetra.antiradar.common;

/**
 * Told how moving the map storage to another folder ended.
 */
public interface MovingListener {

    void movingCompleted(String newLocation);

    void movingFailed(int movingStatus);
}
