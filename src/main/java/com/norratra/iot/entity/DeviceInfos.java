/*
 * Carries one device entry for display and selection: descriptive strings, a checked flag and a
 * view type. Instances cross component boundaries through Parcel, written by writeToParcel and
 * rebuilt by the protected constructor through CREATOR, field by field in a fixed order. The
 * checked flag is shared by isChecked/setChecked and the IToggle methods, and type backs the
 * IViewType methods. Identity for equals and hashCode is the deviceName alone, which decides how
 * instances behave in sets and maps.
 */
package com.norratra.iot.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfos implements Parcelable, IToggle, IViewType {

    private String userId;
    private String deviceName;
    private String deviceId;
    private String productKey;
    private String gmtCreate;
    private String gmtModified;
    private String deviceStatus;
    private String status;
    private String deviceTypeId;
    private String customName;
    private String place;
    private String addDeviceImg;
    private String deviceImg;
    /**
     * type is neither written to nor read from the Parcel, so an instance rebuilt from a Parcel
     * has type 0 until setViewType is called.
     */
    private int type;
    /**
     * The only selection flag: setChecked, setOn and toggle all write it, and isChecked and isOn
     * both read it, so the two pairs always agree.
     */
    private boolean checked;
    private String deviceStatusValue;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getDeviceImg() {
        return deviceImg;
    }

    public void setDeviceImg(String deviceImg) {
        this.deviceImg = deviceImg;
    }

    public DeviceInfos() {
    }

    public String getGmtModified() {
        return gmtModified;
    }

    public void setGmtModified(String gmtModified) {
        this.gmtModified = gmtModified;
    }

    /**
     * Reads fifteen values in exactly the order writeToParcel writes them; the order differs from
     * the field declarations (deviceTypeId comes right after productKey here), so keep these two
     * methods in step with each other, not with the field list.
     */
    protected DeviceInfos(Parcel in) {
        this.userId = in.readString();
        this.deviceName = in.readString();
        this.deviceId = in.readString();
        this.productKey = in.readString();
        this.deviceTypeId = in.readString();
        this.customName = in.readString();
        this.place = in.readString();
        this.gmtCreate = in.readString();
        this.gmtModified = in.readString();
        this.deviceStatus = in.readString();
        this.status = in.readString();
        this.deviceStatusValue = in.readString();
        this.addDeviceImg = in.readString();
        this.deviceImg = in.readString();
        // A boolean travels as one byte; any nonzero byte reads back as true, and writeToParcel
        // only ever writes 1 or 0.
        this.checked = in.readByte() != 0;
    }

    /**
     * Android looks up this public static field by its exact name to rebuild DeviceInfos from a
     * Parcel; newArray makes a typed array filled with nulls.
     */
    public static final Creator<DeviceInfos> CREATOR = new Creator<DeviceInfos>() {
        @Override
        public DeviceInfos createFromParcel(Parcel in) {
            return new DeviceInfos(in);
        }

        @Override
        public DeviceInfos[] newArray(int size) {
            return new DeviceInfos[size];
        }
    };

    public String getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(String deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getGmtCreate() {
        return gmtCreate;
    }

    public void setGmtCreate(String gmtCreate) {
        this.gmtCreate = gmtCreate;
    }

    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceStatusValue() {
        return deviceStatusValue;
    }

    public void setDeviceStatusValue(String deviceStatusValue) {
        this.deviceStatusValue = deviceStatusValue;
    }

    public String getAddDeviceImg() {
        return addDeviceImg;
    }

    public void setAddDeviceImg(String addDeviceImg) {
        this.addDeviceImg = addDeviceImg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeString(this.deviceName);
        dest.writeString(this.deviceId);
        dest.writeString(this.productKey);
        dest.writeString(this.deviceTypeId);
        dest.writeString(this.customName);
        dest.writeString(this.place);
        dest.writeString(this.gmtCreate);
        dest.writeString(this.gmtModified);
        dest.writeString(this.deviceStatus);
        dest.writeString(this.status);
        dest.writeString(this.deviceStatusValue);
        dest.writeString(this.addDeviceImg);
        dest.writeString(this.deviceImg);
        // Last value written, matching the byte read last in the Parcel constructor.
        dest.writeByte(this.checked ? (byte) 1 : (byte) 0);
    }

    /**
     * Two instances are equal when their deviceName values are equal or both null; every other
     * field, including deviceId and checked, is ignored. Example: two entries named "lamp" with
     * different deviceIds are equal, so a HashSet keeps only the first one added.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceInfos that = (DeviceInfos) o;

        return deviceName != null ? deviceName.equals(that.deviceName) : that.deviceName == null;
    }

    @Override
    public int hashCode() {
        // Agrees with equals by hashing only deviceName, using 0 for a null name, so equal objects
        // always share a hash.
        return deviceName != null ? deviceName.hashCode() : 0;
    }

    @Override
    public void setOn(boolean isOn) {
        checked = isOn;
    }

    @Override
    public boolean isOn() {
        return checked;
    }

    @Override
    public void toggle() {
        // Flips the shared flag, so two calls restore the original value.
        checked = !checked;
    }

    @Override
    public int getViewType() {
        return type;
    }

    @Override
    public void setViewType(int type) {
        this.type = type;
    }
}
