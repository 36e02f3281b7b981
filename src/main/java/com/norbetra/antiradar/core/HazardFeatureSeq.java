package com.norbetra.antiradar.core;

/**
 * A hazard feature sequence (a controlled stretch of road, such as average speed control). It
 * carries what a HazardFeature does; the engine hands back each type on its own.
 */
public class HazardFeatureSeq extends HazardFeature {

    public HazardFeatureSeq(String name, int type, boolean enabledCity, boolean enabledHighway) {
        super(name, type, enabledCity, enabledHighway);
    }
}
