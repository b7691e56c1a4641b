/*
 * Read-only holder of a countdown's target time and the id of the timer it belongs to; the class
 * sets neither field itself, so both come from deserialization.
 */
package com.norratra.iot.entity;

/**
 * A running device countdown: delayTime is the target time of day ("HH:mm").
 */
public class CountDownTask {
    private String delayTime;
    private String deviceTimingId;

    public String getDelayTime() {
        return delayTime;
    }

    public String getDeviceTimingId() {
        return deviceTimingId;
    }
}
