/*
 * Describes a user in a sharing list with a share count, avatar URL, nickname and the names of
 * shared devices, and also holds list UI state. The IToggle methods read and flip the expanded
 * flag, and the IViewType methods store the view type in the type field. Neither value is derived
 * from the share data.
 */
package com.norratra.iot.entity;

import java.util.List;

public class ShareUserInfo implements IToggle, IViewType{
    private String shareUserId;
    private String bindUserId;
    private int deviceShareCount;
    private String imageUrl;
    private String nickname;
    private List<String> deviceNames;
    /**
     * Starts false, so a new item is collapsed until setOn or toggle runs. Each toggle call flips
     * it, so two calls restore the original state.
     */
    private boolean expanded;
    private int type;

    public List<String> getDeviceNames() {
        return deviceNames;
    }

    public void setDeviceNames(List<String> deviceNames) {
        this.deviceNames = deviceNames;
    }

    public String getShareUserId() {
        return shareUserId;
    }

    public void setShareUserId(String shareUserId) {
        this.shareUserId = shareUserId;
    }


    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getDeviceShareCount() {
        return deviceShareCount;
    }

    public void setDeviceShareCount(int deviceShareCount) {
        this.deviceShareCount = deviceShareCount;
    }

    public String getBindUserId() {
        return bindUserId;
    }

    public void setBindUserId(String bindUserId) {
        this.bindUserId = bindUserId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public void setOn(boolean on) {
        this.expanded = on;
    }

    @Override
    public boolean isOn() {
        return expanded;
    }

    @Override
    public void toggle() {
        expanded = !expanded;
    }

    @Override
    public int getViewType() {
        return type;
    }

    @Override
    public void setViewType(int viewType) {
        this.type = viewType;
    }
}
