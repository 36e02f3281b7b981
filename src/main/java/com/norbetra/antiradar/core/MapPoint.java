package com.norbetra.antiradar.core;

/**
 * One lon/lat position. Mutable, since MapBoundBox moves its corners in place.
 */
public class MapPoint {

    private double lon;
    private double lat;

    public MapPoint(double lon, double lat) {
        this.lon = lon;
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public double getLat() {
        return lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }
}
