/*
 * ObjectBox entity pairing an ssid with its password and the userId it belongs to, so lookups can
 * be narrowed to one user. id is the store's key: 0 makes put insert a new row, after which the
 * store holds the assigned id.
 */
package com.norratra.iot.entity;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * A Wi-Fi network's password, remembered per user.
 */
@Entity
public class Wifi {
    @Id
    private long id;
    private String ssid;
    private String password;
    private String userId;

    /**
     * Empty constructor for building a row field by field before put.
     */
    public Wifi() {
    }

    /**
     * The store builds Wifi through this constructor (its model sets no no-arg flag).
     */
    public Wifi(long id, String ssid, String password, String userId) {
        this.id = id;
        this.ssid = ssid;
        this.password = password;
        this.userId = userId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
