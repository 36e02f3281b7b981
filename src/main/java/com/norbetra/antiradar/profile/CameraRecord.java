/*
 * Holds one camera entry (speed, label, code and description) plus a current lane index and an
 * expected lane, which together decide isUnassigned.
 */
package com.norbetra.antiradar.profile;

public class CameraRecord {

    private double speed;
    private String label;
    private int laneIndex;
    private String code;
    private int expectedLane = -1;
    private String description;

    public double getSpeed() { return speed; }
    public String getLabel() { return label; }
    public int getLaneIndex() { return laneIndex; }
    public String getCode() { return code; }

    /**
     * With no expected lane (-1, as after the one-argument constructor) this is true; otherwise it
     * is true only once laneIndex equals expectedLane. For example, with expected lane 2 the
     * record starts at -1 and gives false, and after setLaneIndex(2) it gives true.
     */
    public boolean isUnassigned() {
        if (expectedLane == -1) return true;
        if (laneIndex == -1) return false;
        return laneIndex == expectedLane;
    }

    public void setLaneIndex(int index) {
        this.laneIndex = index;
    }

    public CameraRecord(int index) {
        this.laneIndex = index;
    }

    public CameraRecord(int lane, String desc, String code, String label, double speed) {
        this.expectedLane = lane;
        this.laneIndex = -1;
        this.description = desc;
        this.code = code;
        this.label = label;
        this.speed = speed;
    }
}
