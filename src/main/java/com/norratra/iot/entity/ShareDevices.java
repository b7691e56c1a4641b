/*
 * Plain holder that links a device share record id to the sharing user id, the bound user id and
 * the shared device's details as a DeviceInfos object. It has no logic, and all four fields start
 * null until set.
 */
package com.norratra.iot.entity;

public class ShareDevices {
    private String deviceShareId;
    private String shareUserId;
    private String bindUserId;
    private DeviceInfos device;

    public String getDeviceShareId() {
        return deviceShareId;
    }

    public void setDeviceShareId(String deviceShareId) {
        this.deviceShareId = deviceShareId;
    }

    public String getShareUserId() {
        return shareUserId;
    }

    public void setShareUserId(String shareUserId) {
        this.shareUserId = shareUserId;
    }

    public String getBindUserId() {
        return bindUserId;
    }

    public void setBindUserId(String bindUserId) {
        this.bindUserId = bindUserId;
    }

    public DeviceInfos getDevice() {
        return device;
    }

    public void setDevice(DeviceInfos device) {
        this.device = device;
    }
}
