/*
 * Holds an app version number and its release notes in two languages, and writes and reads them
 * through a Parcel. writeToParcel and the Parcel constructor must keep the same field order
 * (version, then whatsNewCn, then whatsNewEn), since a Parcel is read back by position. A new
 * field has to be added at the same place in both.
 */
package com.norratra.iot.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The data.apkVersionEntity object of system/checkApkVersion; handed to UpgradeActivity as a
 * Parcelable extra.
 */
public class ApkVersionEntity implements Parcelable {
    private String version;
    private String whatsNewCn;
    private String whatsNewEn;

    public ApkVersionEntity() {
    }

    protected ApkVersionEntity(Parcel in) {
        this.version = in.readString();
        this.whatsNewCn = in.readString();
        this.whatsNewEn = in.readString();
    }

    public String getVersion() {
        return version;
    }

    public String getWhatsNewCn() {
        return whatsNewCn;
    }

    public String getWhatsNewEn() {
        return whatsNewEn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.version);
        dest.writeString(this.whatsNewCn);
        dest.writeString(this.whatsNewEn);
    }

    /**
     * Required by the Parcelable contract to rebuild instances on the receiving side; newArray
     * serves typed-array creation.
     */
    public static final Creator<ApkVersionEntity> CREATOR = new Creator<ApkVersionEntity>() {
        @Override
        public ApkVersionEntity createFromParcel(Parcel source) {
            return new ApkVersionEntity(source);
        }

        @Override
        public ApkVersionEntity[] newArray(int size) {
            return new ApkVersionEntity[size];
        }
    };
}
