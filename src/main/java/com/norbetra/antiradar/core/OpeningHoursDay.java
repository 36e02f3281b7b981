/*
 * Represents one day of a schedule as an ordered array of open intervals. OpeningHours uses the
 * day's count when grouping equal days. The class derives the closed gaps, the overall span and
 * equality from the intervals.
 */
package com.norbetra.antiradar.core;

import java.util.ArrayList;

public class OpeningHoursDay {

    private int number;
    /**
     * The constructor does not set count, so it stays 0 until getCollapsedDays or setCount assigns
     * it.
     */
    private int count;

    OpeningHoursInterval[] intervals;

    public OpeningHoursDay(int number, OpeningHoursInterval[] intervals) {
        this.number = number;
        this.intervals = intervals;
    }

    // Returns the gaps between consecutive open intervals.
    public ArrayList<OpeningHoursInterval> getClosedIntervals() {
        var closedIntervals = new ArrayList<OpeningHoursInterval>();

        // There must be at least two intervals; null, zero or one gives an empty list. For
        // example, 09:00–13:00 and 14:00–18:00 give one gap, 13:00–14:00.
        if (intervals != null && intervals.length > 1) {
            for (int i = 0; i < intervals.length - 1; ++i) {
                closedIntervals.add(new OpeningHoursInterval(intervals[i].getEndHours(),
                        intervals[i].getEndMinutes(), intervals[i + 1].getStartHours(), intervals[i + 1].getStartMinutes()));
            }
        }

        return closedIntervals;
    }

    public int getCount() {
        return count;
    }

    /**
     * intervals must be non-null and non-empty, because the first and last entries are indexed
     * directly. For example, 09:00–13:00 and 14:00–18:00 span 09:00–18:00.
     */
    public OpeningHoursInterval getEntireInterval() {
        return new OpeningHoursInterval(intervals[0].getStartHours(), intervals[0].getStartMinutes(),
                intervals[intervals.length - 1].getEndHours(), intervals[intervals.length - 1].getEndMinutes());
    }

    public OpeningHoursInterval[] getIntervals() {
        return intervals;
    }

    public int getNumber() {
        return number;
    }

    public boolean isEqual(OpeningHoursDay day) {
        // Number and count are ignored, which lets different weekdays merge. Two days match if
        // both have no intervals, or if they have the same number of intervals and each pair is
        // equal in order.
        if (intervals == null && day.intervals == null) {
            return true;
        } else if (intervals != null && day.intervals == null) {
            return false;
        } else if (intervals == null && day.intervals != null) {
            return false;
        } else if (intervals.length != day.intervals.length) {
            return false;
        } else {
            for (int i = 0; i < intervals.length; ++i) {
                if (!intervals[i].isEqual(day.intervals[i])) {
                    return false;
                }
            }
        }

        return true;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setIntervals(OpeningHoursInterval[] intervals) {
        this.intervals = intervals;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
