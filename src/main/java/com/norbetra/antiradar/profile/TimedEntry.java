/*
 * Pairs a value with a time and a label; time and label have getters, while value is reached
 * through its package-private field.
 */
package com.norbetra.antiradar.profile;

public class TimedEntry {
    long time;
    String label;
    double value;

    public TimedEntry(double value, long time, String label) {
        this.value = value;
        this.time = time;
        this.label = label;
    }

    public long getTime() {
        return time;
    }

    public String getLabel() {
        return label;
    }
}
