/*
 * Holds a single week value of a timing's details, read-only.
 */
package com.norratra.iot.entity;

public class DeviceTimingDetails {
    private String week;

    public String getWeek() {
        return week;
    }
}
