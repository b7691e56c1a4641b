/*
 * Timer record of a device whose server fields have only getters, except isEnabled, which the UI
 * can flip. Because checked is transient it also resets to false whenever the list is parsed
 * again.
 */
package com.norratra.iot.entity;

import java.util.List;

/**
 * A device timer: open/close times ("HH:mm" or empty) on English week day names. checked is a
 * local UI flag and stays out of JSON.
 */
public class DeviceTiming {
    private String id;
    private String openTime;
    private String closeTime;
    private List<String> weeks;
    /**
     * An int flag rather than a boolean; getIsEnabled and setIsEnabled keep the server's field
     * name.
     */
    private int isEnabled;
    private transient boolean checked;

    public String getId() {
        return id;
    }

    public String getOpenTime() {
        return openTime;
    }

    public String getCloseTime() {
        return closeTime;
    }

    public List<String> getWeeks() {
        return weeks;
    }

    public int getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(int isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
