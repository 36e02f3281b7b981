package com.norbetra.antiradar.profile.externalTypes;

/**
 * Kind of point the user reports, as named by the web services.
 */
public enum PointType {
    SpeedCamera,
    RoadObject,
    RoadWorks,
    RoadAccident,
    MobilePost
}
