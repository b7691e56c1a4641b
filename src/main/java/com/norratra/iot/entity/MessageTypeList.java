/*
 * Groups one MessageType per category. Its six type parameters let each category choose its
 * content and extras types independently of the others.
 */
package com.norratra.iot.entity;

public class MessageTypeList<Share, Alarm, Device, ShareExtras, AlarmExtras, DeviceExtras> {
    /**
     * Field names start with a capital letter and equal the category constant values in
     * MessageType. Any field left unset stays null.
     */
    private MessageType<Share, ShareExtras> ShareMessage;
    private MessageType<Alarm, AlarmExtras> Alarm;
    private MessageType<Device, DeviceExtras> DeviceMessage;

    public MessageType<Share, ShareExtras> getShareMessage() {
        return ShareMessage;
    }

    public void setShareMessage(MessageType<Share, ShareExtras> shareMessage) {
        ShareMessage = shareMessage;
    }

    public MessageType<Alarm, AlarmExtras> getAlarm() {
        return Alarm;
    }

    public void setAlarm(MessageType<Alarm, AlarmExtras> alarm) {
        Alarm = alarm;
    }

    public MessageType<Device, DeviceExtras> getDeviceMessage() {
        return DeviceMessage;
    }

    public void setDeviceMessage(MessageType<Device, DeviceExtras> deviceMessage) {
        DeviceMessage = deviceMessage;
    }
}
