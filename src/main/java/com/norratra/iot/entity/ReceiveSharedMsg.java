/*
 * Read-only fields of a share push message: its type plus the shareNickname and nickname strings
 * as given.
 */
package com.norratra.iot.entity;

/**
 * The JSON of a "ShareMessage" push: type is "DeviceShare" or "ShareReceive".
 */
public class ReceiveSharedMsg {
    private String type;
    private String shareNickname;
    private String nickname;

    public String getType() {
        return type;
    }

    public String getShareNickname() {
        return shareNickname;
    }

    public String getNickname() {
        return nickname;
    }
}
