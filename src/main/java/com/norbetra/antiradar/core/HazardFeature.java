package com.norbetra.antiradar.core;

/**
 * A hazard feature (a kind of control a camera does, such as backshot or crosswalk control).
 * The name is a string resource key; the type is the engine's id. Enabled city and highway tell
 * whether its warning profile is on for each road kind.
 */
public class HazardFeature {

    private String name;
    private int type;
    private boolean enabledCity;
    private boolean enabledHighway;

    public HazardFeature(String name, int type, boolean enabledCity, boolean enabledHighway) {
        this.name = name;
        this.type = type;
        this.enabledCity = enabledCity;
        this.enabledHighway = enabledHighway;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public boolean isEnabledCity() {
        return enabledCity;
    }

    public boolean isEnabledHighway() {
        return enabledHighway;
    }
}
