/*
 * Holds a condition record of three nullable strings (creation time, id, name) with plain
 * accessors, and flattens it to and rebuilds it from an Android Parcel so it can be passed between
 * components.
 */
package com.norratra.iot.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ConditionType implements Parcelable {

    private String createAt;
    private String id;
    private String conditionName;

    public ConditionType() {
    }

    /**
     * Reads createAt, id and conditionName in the same order writeToParcel writes them; changing
     * the order on one side only would put values into the wrong fields.
     */
    protected ConditionType(Parcel in) {
        this.createAt = in.readString();
        this.id = in.readString();
        this.conditionName = in.readString();
    }

    public String getCreateAt() {
        return createAt;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConditionName() {
        return conditionName;
    }

    public void setConditionName(String conditionName) {
        this.conditionName = conditionName;
    }

    @Override
    public int describeContents() {
        // Zero tells Android that the parceled data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.createAt);
        dest.writeString(this.id);
        dest.writeString(this.conditionName);
    }

    /**
     * Android finds this field by its exact name, CREATOR, to rebuild instances from a Parcel, so
     * it must stay public, static and named this way.
     */
    public static final Creator<ConditionType> CREATOR = new Creator<ConditionType>() {
        @Override
        public ConditionType createFromParcel(Parcel source) {
            return new ConditionType(source);
        }

        @Override
        public ConditionType[] newArray(int size) {
            return new ConditionType[size];
        }
    };
}
