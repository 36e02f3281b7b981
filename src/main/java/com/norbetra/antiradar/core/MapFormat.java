package com.norbetra.antiradar.core;

/**
 * Version of a map file format, major.minor.
 */
public class MapFormat {

    private int major;
    private int minor;

    public MapFormat(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
