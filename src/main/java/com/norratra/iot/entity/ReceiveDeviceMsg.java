/*
 * Read-only fields of a device push message: its type, its time kept as the string sent, and the
 * device's custom name.
 */
package com.norratra.iot.entity;

/**
 * The JSON of a "DeviceMessage" push: type is "Fault", "Offline" or "Online".
 */
public class ReceiveDeviceMsg {
    private String type;
    private String time;
    private String customName;

    public String getType() {
        return type;
    }

    public String getTime() {
        return time;
    }

    public String getCustomName() {
        return customName;
    }
}
