package com.norbetra.antiradar.profile.externalTypes;

/**
 * Category of a reported point, as named by the web services.
 */
public enum PointCategory {
    Stationary,
    Mobile
}
