/*
 * Represents a rectangle in longitude and latitude by its top-left and bottom-right corners, and
 * answers containment and centre queries. The methods assume the top-left corner has the smaller
 * longitude and the larger latitude. getArrayBoundBox widens one box to the union of many by
 * moving that box's corner points.
 */
package com.norbetra.antiradar.core;

import java.util.List;

public class MapBoundBox {

    /**
     * Kept by reference. The second constructor and the setters store the given points, and
     * getArrayBoundBox changes them in place, so a point shared with another box moves too.
     */
    MapPoint ptTopLeft;
    MapPoint ptBottomRight;

    public MapBoundBox(double topLeftLon, double topLeftLat, double bottomRightLon, double bottomRightLat) {
        this.ptTopLeft = new MapPoint(topLeftLon, topLeftLat);
        this.ptBottomRight = new MapPoint(bottomRightLon, bottomRightLat);
    }

    public MapBoundBox(MapPoint ptTopLeft, MapPoint ptBottomRight) {
        this.ptTopLeft = ptTopLeft;
        this.ptBottomRight = ptBottomRight;
    }

    public boolean contains(MapPoint center){
        // Points on the edges count as inside. A box whose top-left longitude exceeds its
        // bottom-right longitude contains no point.
        if ((center.getLon() >= this.ptTopLeft.getLon()) && (center.getLon() <= this.ptBottomRight.getLon())
         && (center.getLat() >= this.ptBottomRight.getLat()) && (center.getLat() <= this.ptTopLeft.getLat()))
          return true;
        else
          return false;
    }

    public MapPoint getCenter() {
        double dw = (Math.abs(this.ptTopLeft.getLon() - this.ptBottomRight.getLon()) / 2);
        double dh = (Math.abs(this.ptTopLeft.getLat() - this.ptBottomRight.getLat()) / 2);
        // Example: top-left (10, 50) and bottom-right (20, 40) give half-sizes 5 and 5, and a
        // centre of (15, 45).
        return new MapPoint(this.ptTopLeft.getLon() + dw, this.ptTopLeft.getLat() - dh);
    }

    // grows the first box in place so that it covers every box in the list
    public static MapBoundBox getArrayBoundBox(List<MapBoundBox> aBoxes) {
        // An empty list throws IndexOutOfBoundsException. A list with a single box returns that
        // box unchanged.
        MapBoundBox boundBox = aBoxes.get(0);
        for (int i = 1; i < aBoxes.size(); i++) {
            MapBoundBox box = aBoxes.get(i);
            if (box.ptTopLeft.getLon() < boundBox.ptTopLeft.getLon()) {
                boundBox.ptTopLeft.setLon(box.ptTopLeft.getLon());
            }
            if (box.ptTopLeft.getLat() > boundBox.ptTopLeft.getLat()) {
                boundBox.ptTopLeft.setLat(box.ptTopLeft.getLat());
            }
            if (box.ptBottomRight.getLon() > boundBox.ptBottomRight.getLon()) {
                boundBox.ptBottomRight.setLon(box.ptBottomRight.getLon());
            }
            if (box.ptBottomRight.getLat() < boundBox.ptBottomRight.getLat()) {
                boundBox.ptBottomRight.setLat(box.ptBottomRight.getLat());
            }
        }
        return boundBox;
    }

    public MapPoint getPtBottomRight() {
        return ptBottomRight;
    }

    public MapPoint getPtTopLeft() {
        return ptTopLeft;
    }

    public void setPtBottomRight(MapPoint ptBottomRight) {
        this.ptBottomRight = ptBottomRight;
    }

    public void setPtTopLeft(MapPoint ptTopLeft) {
        this.ptTopLeft = ptTopLeft;
    }
}
