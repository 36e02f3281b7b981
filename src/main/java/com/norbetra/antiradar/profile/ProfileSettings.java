/*
 * Holds adjustable settings with defaults of sensitivity 5, radius 720, not muted and mode 0;
 * setters store values without checks.
 */
package com.norbetra.antiradar.profile;

public class ProfileSettings {
    /**
     * Package-private fields, so classes in this package can read or change them without going
     * through the accessors.
     */
    int sensitivity = 5;
    int radius = 720;
    boolean muted = false;
    int mode = 0;

    public int getSensitivity() { return sensitivity; }
    public int getRadius() { return radius; }
    public int getMode() { return mode; }
    public boolean isMuted() { return muted; }

    public void setSensitivity(int value) { sensitivity = value; }
    public void setRadius(int value) { radius = value; }
    public void setMode(int value) { mode = value; }
    public void setMuted(boolean value) { muted = value; }
}
