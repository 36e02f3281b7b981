package com.norbetra.antiradar.core;

/**
 * The region the regional statistics are kept for: its name and a point in it.
 */
public class RegionalStatId {

    private String name;
    private double lon;
    private double lat;

    public RegionalStatId(String name, double lon, double lat) {
        this.name = name;
        this.lon = lon;
        this.lat = lat;
    }

    public String getName() {
        return name;
    }

    public double getLon() {
        return lon;
    }

    public double getLat() {
        return lat;
    }
}
