/*
 * Mutable pair of a name and a long time value, with plain getters and setters.
 */
package com.norbetra.antiradar.profile;

public class NamedTimestamp {
    String name;
    long time;

    public String getName() { return name; }
    public long getTime() { return time; }

    public void setName(String value) { name = value; }
    public void setTime(long value) { time = value; }
}
