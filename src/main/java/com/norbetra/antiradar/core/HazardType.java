package com.norbetra.antiradar.core;

/**
 * One object type inside a hazard category; the name is a string resource key.
 */
public class HazardType {

    private String name;
    private boolean enabled;

    public HazardType(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
