/*
 * Deserialized description of a device message: its type, where the device is, its custom name and
 * type id. Only place has a setter, so it can be filled in after parsing.
 */
package com.norratra.iot.entity;

/**
 * Content or extras of a device/alarm message. type is "Fault", "Offline" or "Online".
 */
public class NormalContent {
    private String type;
    private String place;
    private String customName;
    private String deviceTypeId;

    public String getType() {
        return type;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getCustomName() {
        return customName;
    }

    public String getDeviceTypeId() {
        return deviceTypeId;
    }
}
