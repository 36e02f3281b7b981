package com.norbetra.antiradar.core;

/**
 * One point on the line of a sequence scheme: where it lies (a 0..1 fraction of the line), the
 * speed limits shown there (0 for no second one), its icon type and whether it is passed. Type 0
 * marks the end point of the line.
 */
public class SeqSchemePoint {

    private int type;
    private int ascMaxSpeed;
    private int secondAscMaxSpeed;
    private double distance;
    private boolean passed;
    private boolean startSpl;
    private int iconType;

    public SeqSchemePoint(int type, int ascMaxSpeed, int secondAscMaxSpeed, double distance, boolean passed,
                          boolean startSpl, int iconType) {
        this.type = type;
        this.ascMaxSpeed = ascMaxSpeed;
        this.secondAscMaxSpeed = secondAscMaxSpeed;
        this.distance = distance;
        this.passed = passed;
        this.startSpl = startSpl;
        this.iconType = iconType;
    }

    public int getAscMaxSpeed() {
        return ascMaxSpeed;
    }

    public int getSecondAscMaxSpeed() {
        return secondAscMaxSpeed;
    }

    public double getDistance() {
        return distance;
    }

    public int getIconType() {
        return iconType;
    }

    public boolean isLast() {
        return type == 0;
    }
}
