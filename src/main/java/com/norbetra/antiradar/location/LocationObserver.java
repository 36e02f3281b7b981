package com.norbetra.antiradar.location;

import android.location.Location;

/**
 * Receives the fixes, errors and headings that LocationAnalyzer sends out, on the main thread.
 */
public interface LocationObserver {

    void updateLocation(Location location);

    /**
     * One of LocationAnalyzer's ERROR_* codes.
     */
    void errorLocation(int error);

    /**
     * Degrees from north.
     */
    void updateHeading(double heading);

    /**
     * Does nothing on every call; override only what is needed.
     */
    class Simple implements LocationObserver {

        @Override
        public void updateLocation(Location location) {
        }

        @Override
        public void errorLocation(int error) {
        }

        @Override
        public void updateHeading(double heading) {
        }
    }
}
