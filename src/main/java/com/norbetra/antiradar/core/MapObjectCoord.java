/*
 * Immutable vertex. The constructor takes lon first, the reverse of the common lat/lon order, so
 * the arguments must not be swapped.
 */
package com.norbetra.antiradar.core;

/**
 * One vertex of a map object (MapObject.getCoords()).
 */
public class MapObjectCoord {

    private double lon;
    private double lat;

    public MapObjectCoord(double lon, double lat) {
        this.lon = lon;
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public double getLat() {
        return lat;
    }
}
