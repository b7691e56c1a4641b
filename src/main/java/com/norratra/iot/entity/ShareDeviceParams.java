/*
 * Serves both directions of sharing. Outgoing requests set mobileCode, shareUserId, shareNickname,
 * messageId, status and params. Incoming messages are read through type, shareNickname, nickname
 * and params. Fields without a getter are write-only from the app and fields without a setter are
 * read-only, so only shareNickname and params go both ways. Each DeviceNamesBean in params
 * describes one shared device by its custom name, device name and type id.
 */
package com.norratra.iot.entity;

import java.util.List;

/**
 * A device share: the body of share/create and share/update, and the content of a share message
 * (type "DeviceShare" or "ShareReceive").
 */
public class ShareDeviceParams {
    private String type;
    private String mobileCode;
    private String shareUserId;
    private String shareNickname;
    private String nickname;
    private String messageId;
    /**
     * A primitive int, so it is 0 until setStatus is called and, unlike the String fields, can
     * never be null.
     */
    private int status;
    private List<DeviceNamesBean> params;

    public String getType() {
        return type;
    }

    public void setMobileCode(String mobileCode) {
        this.mobileCode = mobileCode;
    }

    public void setShareUserId(String shareUserId) {
        this.shareUserId = shareUserId;
    }

    public String getShareNickname() {
        return shareNickname;
    }

    public void setShareNickname(String shareNickname) {
        this.shareNickname = shareNickname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<DeviceNamesBean> getParams() {
        return params;
    }

    public void setParams(List<DeviceNamesBean> params) {
        this.params = params;
    }

    /**
     * Fully settable, so the app can build the device list for a request and also read it back
     * from a message.
     */
    public static class DeviceNamesBean {
        private String customName;
        private String deviceName;
        private String deviceTypeId;

        public String getCustomName() {
            return customName;
        }

        public void setCustomName(String customName) {
            this.customName = customName;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getDeviceTypeId() {
            return deviceTypeId;
        }

        public void setDeviceTypeId(String deviceTypeId) {
            this.deviceTypeId = deviceTypeId;
        }
    }
}
