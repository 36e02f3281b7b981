package com.norbetra.antiradar.core;

/**
 * What a long tap on the map caught (MainMap.nativeOnLongTap): the tapped point, the map object
 * there with its details, and the kind of capture (3 a mobile object, 4 a rated place, 6 a photo
 * correction).
 */
public class CapturedObject {

    private int captureType;
    private double lon;
    private double lat;
    private MapObject object;
    private MapMetaObject meta;

    public CapturedObject(int captureType, double lon, double lat, MapObject object, MapMetaObject meta) {
        this.captureType = captureType;
        this.lon = lon;
        this.lat = lat;
        this.object = object;
        this.meta = meta;
    }

    public int getCaptureType() {
        return captureType;
    }

    public double getLon() {
        return lon;
    }

    public double getLat() {
        return lat;
    }

    public MapObject getObject() {
        return object;
    }

    public MapMetaObject getMeta() {
        return meta;
    }
}
