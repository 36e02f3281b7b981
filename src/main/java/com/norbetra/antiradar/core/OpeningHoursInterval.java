/*
 * Stores a daily time span as four separate integers and compares two spans field by field.
 */
package com.norbetra.antiradar.core;

/**
 * One time span of a day, from startHours:startMinutes to endHours:endMinutes.
 */
public class OpeningHoursInterval {

    private int startHours;
    private int startMinutes;
    private int endHours;
    private int endMinutes;

    public OpeningHoursInterval(int startHours, int startMinutes, int endHours, int endMinutes) {
        this.startHours = startHours;
        this.startMinutes = startMinutes;
        this.endHours = endHours;
        this.endMinutes = endMinutes;
    }

    public int getStartHours() {
        return startHours;
    }

    public int getStartMinutes() {
        return startMinutes;
    }

    public int getEndHours() {
        return endHours;
    }

    public int getEndMinutes() {
        return endMinutes;
    }

    /**
     * True only when all four fields match. For example, 9:00 to 17:00 equals 9:00 to 17:00 but
     * not 9:00 to 17:30. The class does not override equals, so collections compare by identity. A
     * null argument throws NullPointerException.
     */
    public boolean isEqual(OpeningHoursInterval interval) {
        return startHours == interval.startHours && startMinutes == interval.startMinutes
                && endHours == interval.endHours && endMinutes == interval.endMinutes;
    }
}
