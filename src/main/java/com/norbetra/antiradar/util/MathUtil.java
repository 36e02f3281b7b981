package com.norbetra.antiradar.util;

/**
 * Small numeric helpers.
 */
public abstract class MathUtil {

    /** The value kept within 0 and 1. */
    public static double normalize(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
