/*
 * Mutable holder pairing two double coordinates with a street name; the constructor sets all three
 * and each can be read or replaced afterwards, with no check on null, range or values.
 */
package com.norbetra.antiradar.core;

public class OnLongTapObject {
    private double x;
    private double y;
    private String streetName;

    public OnLongTapObject(double x, double y, String streetName) {
        this.x = x;
        this.y = y;
        this.streetName = streetName;
    }

    public String getStreetName() {
        return streetName;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }
}
