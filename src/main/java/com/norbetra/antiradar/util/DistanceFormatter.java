package com.norbetra.antiradar.util;

import android.content.Context;

import com.norbetra.antiradar.NavigationEngine;

import java.util.Formatter;
import java.util.Locale;

/**
 * Utility class for formatting distance, speed, time, and data size strings
 * according to the application's unit settings (IS vs US units).
 */
public abstract class DistanceFormatter {

    // ======================== DISTANCE ========================

    /**
     * Formats a distance in miles for display in navigation UI widgets.
     * Values less than 1 mile are shown in short units (meters / feet);
     * larger values are shown in long units (km / miles).
     *
     * @param mi distance in miles (internal unit)
     * @return formatted string like "1.2" or "350"
     */
    public static String formatDistance(final double mi) {
        double dist = mi;
        boolean isIS = NavigationEngine.nativeIsISUnits();
        if (isIS) {
            dist = milesToKm(dist);
        }

        String format;
        if (dist < 1.0) {
            dist *= (isIS ? 1000 : 5280);
            format = "%.0f";
        } else {
            format = isIS ? "%.1f" : "%.2f";
        }

        StringBuilder ret = new StringBuilder();
        new Formatter(ret).format(format, dist);
        return ret.toString();
    }

    /**
     * Returns the localized distance unit label (e.g. "km", "m", "mi", "ft")
     * for a given distance in miles.
     *
     * @param context application context for resource access
     * @param mi      distance in miles (internal unit)
     * @param plural  true for plural form, false for singular
     * @return unit string i.e. "km", "mi", "ft", "m"
     */
    public static String getDistanceUnitLabel(final Context context, final double mi, final boolean plural) {
        double dist = mi;
        String sdist;
        boolean isIS = NavigationEngine.nativeIsISUnits();
        if (isIS) {
            dist = milesToKm(dist);
        }

        if (dist < 1.0) {
            if (isIS) { // meters
                sdist = context.getResources().getString(plural ? 2131886968 : 2131886943);
            } else { // feet
                sdist = context.getResources().getString(plural ? 2131886619 : 2131886605);
            }
        } else {
            if (isIS) { // km
                sdist = context.getResources().getString(plural ? 2131886891 : 2131886889);
            } else { // miles
                sdist = context.getResources().getString(plural ? 2131886944 : 2131886946);
            }
        }

        StringBuilder ret = new StringBuilder();
        new Formatter(ret).format("%s", sdist);
        return ret.toString();
    }

    /**
     * Formats a distance in miles with the unit label appended.
     * Values less than 1 mile are shown in short units (meters / feet);
     * larger values are shown in long units (km / miles).
     *
     * @param context application context for resource access
     * @param mi      distance in miles (internal unit)
     * @param plural  true for plural unit label
     * @return formatted string like "1.2 km"
     */
    public static String formatDistanceWithUnit(final Context context, final double mi, final boolean plural) {
        double dist = mi;
        String sdist;
        String format;
        boolean isIS = NavigationEngine.nativeIsISUnits();
        if (isIS) {
            dist = milesToKm(dist);
        }

        if (dist < 1.0) {
            if (isIS) { // meters
                sdist = context.getResources().getString(plural ? 2131886968 : 2131886943);
            } else { // feet
                sdist = context.getResources().getString(plural ? 2131886619 : 2131886605);
            }
            dist *= (isIS ? 1000 : 5280);
            format = "%.0f %s";
        } else {
            if (isIS) { // km
                sdist = context.getResources().getString(plural ? 2131886891 : 2131886889);
            } else { // miles
                sdist = context.getResources().getString(plural ? 2131886944 : 2131886946);
            }
            format = isIS ? "%.1f %s" : "%.2f %s";
        }

        StringBuilder ret = new StringBuilder();
        new Formatter(ret).format(format, dist, sdist);
        return ret.toString();
    }

    // ======================== SPEED ========================

    /**
     * Returns the localized speed unit label ("km/h" or "mph").
     *
     * @param context application context for resource access
     * @return speed unit string
     */
    public static String getSpeedUnitLabel(final Context context) {
        boolean isIS = NavigationEngine.nativeIsISUnits();
        return context.getResources().getString(isIS ? 2131887620 : 2131887621);
    }

    /**
     * Formats a speed value for display with no decimal places.
     * The value is converted from km/h to mph when IS units are not active.
     *
     * @param speedKmh speed in kilometers per hour
     * @return formatted string like "80"
     */
    public static String formatSpeed(final double speedKmh) {
        double dist = speedKmh;
        boolean isISUnits = NavigationEngine.nativeIsISUnits();
        if (!isISUnits) {
            dist = speedKmh / 1.609344;
        }

        StringBuilder ret = new StringBuilder();
        new Formatter(ret).format("%.0f", dist);
        return ret.toString();
    }

    // ======================== DURATION ========================

    /**
     * Formats a duration in seconds to HH:MM:SS (or DD:HH:MM for long durations).
     *
     * @param s duration in seconds
     * @return formatted time string
     */
    public static String formatDuration(final double s) {
        int sec = (int) s % 60;
        int len = (int) s / 60;
        int min = len % 60;
        len /= 60;
        int hr = len % 24;
        int day = (int) (s / 86400);

        StringBuilder ret = new StringBuilder();
        if (day > 0) {
            new Formatter(ret).format("%02d:%02d:%02d", day, hr, min);
        } else {
            new Formatter(ret).format("%02d:%02d:%02d", hr, min, sec);
        }
        return ret.toString();
    }

    // ======================== DATA SIZE ========================

    /**
     * Formats a byte count as Kb, Mb, or Gb with one decimal place.
     *
     * @param size size in bytes
     * @return formatted string like "2.5 Mb"
     */
    public static String formatDataSize(final long size) {
        long div = 1024; // bytes
        String[] letters = {"Kb", "Mb", "Gb"};
        int index = 0;

        while (index < letters.length - 1) {
            if (size < div * 1024) {
                break;
            }
            index++;
            div *= 1024;
        }

        return String.format(Locale.US, "%.1f %s", (double) size / div, letters[index]);
    }

    // ======================== CONVERSION ========================

    public static double milesToFeet(double miles) {
        return miles * 5280;
    }

    public static double milesToMeters(double miles) {
        return miles * 1609.344;
    }

    public static double milesToKm(double miles) {
        return miles * 1.6093440055847168;
    }

    public static double kmToMiles(double km) {
        return km / 1.6093440055847168;
    }
}
