/*
 * Stores Wifi records in ObjectBox through one lazily created shared instance whose box comes from
 * App.boxStore. Lookups by SSID are limited to the logged-in user, so findBySsid needs
 * App.currentUser to be set. It returns that user's first matching record, or null when none
 * exists.
 */
package com.norratra.iot.dao;

import com.norratra.iot.base.App;
import com.norratra.iot.entity.Wifi;
import com.norratra.iot.entity.Wifi_;

import io.objectbox.Box;

public class WifiDao {
    private Box<Wifi> wifiBox;
    private static WifiDao instance;

    private WifiDao() {
        wifiBox = App.boxStore.boxFor(Wifi.class);
    }

    public static WifiDao getInstance() {
        if (instance == null) {
            instance = new WifiDao();
        }
        return instance;
    }

    public long put(Wifi wifi) {
        return wifiBox.put(wifi);
    }

    public Wifi findBySsid(String ssid) {
        String userId = App.currentUser.getUserId();
        return wifiBox.query().equal(Wifi_.ssid, ssid).and().equal(Wifi_.userId, userId).build().findFirst();
    }
}
