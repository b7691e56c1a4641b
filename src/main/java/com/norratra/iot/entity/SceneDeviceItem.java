/*
 * Parcelable record of one device entry in a scene: a device name, an instruction string and an
 * on/off string. Equality and hashing use only deviceName. Items with the same name but a
 * different instruct or onOff therefore count as equal, for example in a HashSet or with
 * List.contains.
 */
package com.norratra.iot.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SceneDeviceItem implements Parcelable {
    private String deviceName;
    private String instruct;
    private String onOff;

    public SceneDeviceItem(){

    }

    /**
     * Reads in the same order writeToParcel writes. Changing one order without the other swaps the
     * values.
     */
    protected SceneDeviceItem(Parcel in) {
        deviceName = in.readString();
        instruct = in.readString();
        onOff = in.readString();
    }

    public static final Creator<SceneDeviceItem> CREATOR = new Creator<SceneDeviceItem>() {
        @Override
        public SceneDeviceItem createFromParcel(Parcel in) {
            return new SceneDeviceItem(in);
        }

        @Override
        public SceneDeviceItem[] newArray(int size) {
            return new SceneDeviceItem[size];
        }
    };

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getInstruct() {
        return instruct;
    }

    public void setInstruct(String instruct) {
        this.instruct = instruct;
    }

    public String getOnOff() {
        return onOff;
    }

    public void setOnOff(String onOff) {
        this.onOff = onOff;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceName);
        dest.writeString(instruct);
        dest.writeString(onOff);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof SceneDeviceItem)) return false;

        SceneDeviceItem that = (SceneDeviceItem) o;

        boolean isFieldEquals = true;

        // Two null names are equal, and a null name never equals a non-null one. For example, two
        // items named "Lamp" with onOff "1" and "0" compare as equal.
        if (getDeviceName() != null) {
            isFieldEquals = getDeviceName().equals(that.getDeviceName());
        } else {
            if (that.getDeviceName() != null) isFieldEquals = false;
        }

        return isFieldEquals;
    }

    @Override
    public int hashCode() {
        return getDeviceName() != null ? getDeviceName().hashCode() : 0;
    }
}
