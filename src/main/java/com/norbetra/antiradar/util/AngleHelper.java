package com.norbetra.antiradar.util;

/**
 * Angles in degrees.
 */
public abstract class AngleHelper {

    /** The same direction within 0 (inclusive) and 360 (exclusive): 370 gives 10, -90 gives 270. */
    public static double normalize(double degrees) {
        double angle = degrees % 360.0;
        return angle < 0 ? angle + 360.0 : angle;
    }
}
