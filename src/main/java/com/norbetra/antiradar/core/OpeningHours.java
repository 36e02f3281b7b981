/*
 * Holds a weekly schedule as an around-the-clock flag plus an array of day entries, and can merge
 * neighbouring days that have identical hours.
 */
package com.norbetra.antiradar.core;

import java.util.ArrayList;

public class OpeningHours {

    private boolean aroundTheClock;
    /**
     * Package-private, so MapMetaObject reads it directly. It may be null.
     */
    OpeningHoursDay[] days;

    public OpeningHours(boolean aroundTheClock, OpeningHoursDay[] days) {
        this.aroundTheClock = aroundTheClock;
        this.days = days;
    }

    // Groups consecutive days with equal intervals, storing the group size in the first day's count.
    public ArrayList<OpeningHoursDay> getCollapsedDays() {
        var collapsedDays = new ArrayList<OpeningHoursDay>();

        // For days with intervals A, A, B, the result holds the first day with count 2 and the
        // third day with count 1. The list shares its objects with days, so counts are set on
        // those objects, and the second day's count is left as it was.
        for (int i = 0; i < days.length; ++i) {
            if (i == 0) {
                days[i].setCount(1);
                collapsedDays.add(days[i]);
            } else {
                if (collapsedDays.get(collapsedDays.size() - 1).isEqual(days[i])) {
                    collapsedDays.get(collapsedDays.size() - 1).setCount(collapsedDays.get(collapsedDays.size() - 1).getCount() + 1);
                } else {
                    days[i].setCount(1);
                    collapsedDays.add(days[i]);
                }
            }
        }

        return collapsedDays;
    }

    public OpeningHoursDay[] getDays() {
        return days;
    }

    public boolean isAroundTheClock() {
        return aroundTheClock;
    }

    public void setAroundTheClock(boolean aroundTheClock) {
        this.aroundTheClock = aroundTheClock;
    }

    public void setDays(OpeningHoursDay[] days) {
        this.days = days;
    }
}
