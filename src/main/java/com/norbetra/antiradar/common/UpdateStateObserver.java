package com.norbetra.antiradar.common;

/**
 * Told that the state it watches has changed.
 */
public interface UpdateStateObserver {

    void updateState();
}
