/*
 * Carries one device's firmware record as thirteen nullable strings and passes it between Android
 * components as a Parcelable. The Parcel constructor and writeToParcel handle the same fields in
 * the same order. CREATOR is the entry point the platform uses to rebuild an instance or to
 * allocate an array of them. Apart from the accessors no method changes the data, so every value,
 * including times and status, stays exactly the text it was given.
 */
package com.norratra.iot.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class FirmwareInfo implements Parcelable{
    private String deviceId;
    private String deviceName;
    private String gmtCreate;
    private String productKey;
    private String deviceTypeId;
    private String customName;
    private String place;
    private String iotVersion;
    private String whatsNewCn;
    private String whatsNewEn;
    private String createTime;
    private String devicePicture;
    /**
     * Kept as a string that the class never parses or checks, so its wording comes straight from
     * whoever set it.
     */
    private String upgradeStatus;

    /**
     * Reads fields by position, so this sequence must match writeToParcel exactly. Swapping two
     * lines, or adding a field on only one side, quietly shifts every later value into the wrong
     * field instead of failing.
     */
    protected FirmwareInfo(Parcel in) {
        deviceId = in.readString();
        deviceName = in.readString();
        gmtCreate = in.readString();
        productKey = in.readString();
        deviceTypeId = in.readString();
        customName = in.readString();
        place = in.readString();
        iotVersion = in.readString();
        whatsNewCn = in.readString();
        whatsNewEn = in.readString();
        createTime = in.readString();
        devicePicture = in.readString();
        upgradeStatus = in.readString();
    }

    public String getUpgradeStatus() {
        return upgradeStatus;
    }

    public void setUpgradeStatus(String upgradeStatus) {
        this.upgradeStatus = upgradeStatus;
    }

    public String getDevicePicture() {
        return devicePicture;
    }

    public void setDevicePicture(String devicePicture) {
        this.devicePicture = devicePicture;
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

    public String getIotVersion() {
        return iotVersion;
    }

    public void setIotVersion(String iotVersion) {
        this.iotVersion = iotVersion;
    }

    public String getWhatsNewCn() {
        return whatsNewCn;
    }

    public void setWhatsNewCn(String whatsNewCn) {
        this.whatsNewCn = whatsNewCn;
    }

    public String getWhatsNewEn() {
        return whatsNewEn;
    }

    public void setWhatsNewEn(String whatsNewEn) {
        this.whatsNewEn = whatsNewEn;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    @Override
    public int describeContents() {
        // Returns 0 because every field is a plain string and the parcel carries no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the same order the Parcel constructor reads. A null string is written as null
        // and read back as null on the other side.
        dest.writeString(deviceId);
        dest.writeString(deviceName);
        dest.writeString(gmtCreate);
        dest.writeString(productKey);
        dest.writeString(deviceTypeId);
        dest.writeString(customName);
        dest.writeString(place);
        dest.writeString(iotVersion);
        dest.writeString(whatsNewCn);
        dest.writeString(whatsNewEn);
        dest.writeString(createTime);
        dest.writeString(devicePicture);
        dest.writeString(upgradeStatus);
    }

    /**
     * Android looks up this public static field by its exact name when unparcelling, so renaming
     * or removing it breaks every receiver of a FirmwareInfo.
     */
    public static final Creator<FirmwareInfo> CREATOR = new Creator<FirmwareInfo>() {
        @Override
        public FirmwareInfo createFromParcel(Parcel in) {
            return new FirmwareInfo(in);
        }

        @Override
        public FirmwareInfo[] newArray(int size) {
            return new FirmwareInfo[size];
        }
    };

}
