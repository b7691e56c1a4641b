/*
 * Read-only result of a synchronous device command: whether the call succeeded, and the device's
 * feedback text.
 */
package com.norratra.iot.entity;

/**
 * Answer of device/topicSync. payloadBase64Byte holds the device's feedback frame as text (e.g.
 * "FAFA830111AFAF"), which DeviceCommand.judgeExecuteStatus reads as is.
 */
public class SyncCommandResponse {
    private boolean success;
    private String payloadBase64Byte;

    /**
     * Named getSuccess rather than isSuccess; callers must use this name.
     */
    public boolean getSuccess() {
        return success;
    }

    public String getPayloadBase64Byte() {
        return payloadBase64Byte;
    }
}
