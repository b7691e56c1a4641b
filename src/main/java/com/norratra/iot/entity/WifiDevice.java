/*
 * Immutable row for a device list: display name, drawable resource id, type and remarks, all set
 * in the constructor.
 */
package com.norratra.iot.entity;

/**
 * A row of the at-home scene's device list. type is 1 for the gateway, 2 for a detector.
 */
public class WifiDevice {
    private String name;
    private int picResId;
    /**
     * Set in the constructor but exposed by no getter.
     */
    private int type;
    private String remarks;

    public WifiDevice(String name, int picResId, int type, String remarks) {
        this.name = name;
        this.picResId = picResId;
        this.type = type;
        this.remarks = remarks;
    }

    public String getName() {
        return name;
    }

    public int getPicResId() {
        return picResId;
    }

    public String getRemarks() {
        return remarks;
    }
}
