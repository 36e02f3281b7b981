package com.norbetra.antiradar.core;

/**
 * A hazard category of the radar detector. The name is a string resource key (and the icon key
 * of RecordTypeHelper.getObjectResources); the type is the engine's category id. Enabled city and
 * highway tell whether its warning profile is on for each road kind; visual whether it is shown
 * on the map.
 */
public class HazardCategory {

    private String name;
    private int type;
    private boolean camera;
    private boolean disabled;
    private boolean enabledCity;
    private boolean enabledHighway;
    private boolean visual;
    private HazardType[] types;

    public HazardCategory(String name, int type, boolean camera, boolean disabled, boolean enabledCity,
                          boolean enabledHighway, boolean visual, HazardType[] types) {
        this.name = name;
        this.type = type;
        this.camera = camera;
        this.disabled = disabled;
        this.enabledCity = enabledCity;
        this.enabledHighway = enabledHighway;
        this.visual = visual;
        this.types = types;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public boolean isCamera() {
        return camera;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isEnabledCity() {
        return enabledCity;
    }

    public boolean isEnabledHighway() {
        return enabledHighway;
    }

    public boolean isVisual() {
        return visual;
    }

    /**
     * May be null or empty.
     */
    public HazardType[] getTypes() {
        return types;
    }
}
