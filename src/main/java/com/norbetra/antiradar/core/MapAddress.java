/*
 * Immutable pair of country and full address text. Both are set once in the constructor and only
 * read back.
 */
package com.norbetra.antiradar.core;

/**
 * Result of reverse geocoding a point (NavigationEngine.nativeGeocodePoint).
 */
public class MapAddress {

    private String country;
    private String fullAddress;

    /**
     * Stores both strings as given, with no null check.
     */
    public MapAddress(String country, String fullAddress) {
        this.country = country;
        this.fullAddress = fullAddress;
    }

    public String getCountry() {
        return country;
    }

    public String getFullAddress() {
        return fullAddress;
    }
}
