/*
 * Stores a user's profile and tokens as an ObjectBox entity, with Gson annotations supplying JSON
 * key names where they differ from the fields. It also acts as a top-level item in an expandable
 * list. The list methods fix the item at type 0 and level 0 with no sub-items, while isExpanded
 * tracks whether it is open. The login type is mirrored in App.prefs: setLoginType writes it
 * there, and getLoginType reads it back whenever the field holds no login type yet.
 */
package com.norratra.iot.entity;

import com.chad.library.adapter.base.entity.IExpandable;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.google.gson.annotations.SerializedName;
import com.norratra.iot.base.App;

import io.objectbox.annotation.Entity;

import java.util.Collections;
import java.util.List;

@Entity
public class User implements IExpandable<DeviceInfos>, MultiItemEntity {
    /**
     * Login type codes. getLoginType treats any value below 1, including LOGIN_TYPE_NULL, as unset
     * and falls back to the stored preference.
     */
    public static final byte LOGIN_TYPE_NULL = 0;
    public static final byte LOGIN_TYPE_ACCOUT = 1;
    public static final byte LOGIN_TYPE_WECHAT = 3;

    private long id;
    private String userId;
    private String userName;
    private String mobileCode;
    private String imageUrl;
    private String nickName;
    private String location;
    private String accessToken;
    private long accessTokenTimeout;
    private String refreshToken;
    private long refreshTokenTimeout;
    /**
     * Gson reads and writes this field under the JSON key openid_app, while the ObjectBox property
     * keeps the name openId.
     */
    @SerializedName("openid_app")
    private String openId;
    private String openid_h5;
    /**
     * Gson maps this field to the JSON key unionid.
     */
    @SerializedName("unionid")
    private String unionId;
    private long lastLoginTimestamp;//上次登录时间
    private byte loginType;//登录类型
    private String authorization;
    private int isBind;
    /**
     * Also declared as a store property, so a saved user's expanded state is persisted with the
     * rest of the record.
     */
    private boolean isExpanded;

    @Override
    public List<DeviceInfos> getSubItems() {
        // Always empty, so this item never contributes child rows.
        return Collections.emptyList();
    }
    @Override
    public int getItemType() {
        return 0;
    }
    @Override
    public int getLevel() {
        return 0;
    }
    @Override
    public boolean isExpanded() {
        return isExpanded;
    }
    @Override
    public void setExpanded(boolean expanded) {
        this.isExpanded = expanded;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setMobileCode(String mobileCode) {
        this.mobileCode = mobileCode;
    }

    public String getMobileCode() {
        return mobileCode;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getAccessTokenTimeout() {
        return accessTokenTimeout;
    }

    public void setAccessTokenTimeout(long accessTokenTimeout) {
        this.accessTokenTimeout = accessTokenTimeout;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getRefreshTokenTimeout() {
        return refreshTokenTimeout;
    }

    public void setRefreshTokenTimeout(long refreshTokenTimeout) {
        this.refreshTokenTimeout = refreshTokenTimeout;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public long getLastLoginTimestamp() {
        return lastLoginTimestamp;
    }

    public void setLastLoginTimestamp(long lastLoginTimestamp) {
        this.lastLoginTimestamp = lastLoginTimestamp;
    }

    public byte getLoginType() {
        // A field at 0 or below, as after a fresh load or a Gson parse without loginType, is
        // replaced by the stored preference, which defaults to LOGIN_TYPE_NULL. For example, field
        // 0 with prefs 3 returns 3 and caches it, and prefs are not read again while the field
        // stays at 1 or above. The int is narrowed to a byte, so stored values above 127 wrap.
        if (loginType < 1) {
            loginType = (byte) App.prefs.getInt("loginType", LOGIN_TYPE_NULL);
        }
        return loginType;
    }

    public void setLoginType(byte loginType) {
        this.loginType = loginType;
        //伴随修改持久化
        App.prefs.put("loginType", loginType);
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public int getIsBind() {
        return isBind;
    }

    public void setIsBind(int isBind) {
        this.isBind = isBind;
    }

    public String getOpenid_h5() {
        return openid_h5;
    }

    public void setOpenid_h5(String openid_h5) {
        this.openid_h5 = openid_h5;
    }
}
