// Stand-in for utilcode's SPUtils (com.blankj:utilcode): a thin wrapper over one SharedPreferences file.
package com.blankj.utilcode.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class SPUtils {
    private final SharedPreferences sp;

    private SPUtils(String name) {
        sp = Utils.getApp().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Builds a new wrapper on every call; utilcode caches one instance per name and maps a blank
     * name to a default file.
     */
    public static SPUtils getInstance(String name) {
        return new SPUtils(name);
    }

    public String getString(String key) { return getString(key, ""); }

    public String getString(String key, String def) { return sp.getString(key, def); }

    public int getInt(String key) { return getInt(key, -1); }

    public int getInt(String key, int def) { return sp.getInt(key, def); }

    public boolean getBoolean(String key, boolean def) { return sp.getBoolean(key, def); }

    public void put(String key, String value) { sp.edit().putString(key, value).apply(); }

    public void put(String key, int value) { sp.edit().putInt(key, value).apply(); }

    public void put(String key, boolean value) { sp.edit().putBoolean(key, value).apply(); }

    public void remove(String key) { sp.edit().remove(key).apply(); }

    public boolean contains(String key) { return sp.contains(key); }
}
