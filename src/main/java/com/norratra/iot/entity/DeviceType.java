/*
 * ObjectBox entity caching a device type's fields. Only did has a setter, so the store can assign
 * its key; all the server fields are read-only and come from parsing.
 */
package com.norratra.iot.entity;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * A device type of the cloud's catalogue, stored locally. did is the store's key; id is the server's.
 */
@Entity
public class DeviceType {
    /**
     * With ObjectBox, a did of 0 makes put insert a new row and assign an id, while a nonzero did
     * overwrites that row.
     */
    @Id
    private long did;
    private String id;
    private String deviceTypeId;
    private String productTypeId;
    private String status;
    /**
     * gmtCreate and gmtModified are kept as the server's strings, not parsed into times.
     */
    private String gmtCreate;
    private String gmtModified;
    private String deviceDesc;
    private String deviceImg;
    private String communicationType;
    private String binDeviceImg;

    public long getDid() {
        return did;
    }

    public void setDid(long did) {
        this.did = did;
    }

    public String getId() {
        return id;
    }

    public String getDeviceTypeId() {
        return deviceTypeId;
    }

    public String getProductTypeId() {
        return productTypeId;
    }

    public String getStatus() {
        return status;
    }

    public String getGmtCreate() {
        return gmtCreate;
    }

    public String getGmtModified() {
        return gmtModified;
    }

    public String getDeviceDesc() {
        return deviceDesc;
    }

    public String getDeviceImg() {
        return deviceImg;
    }

    public String getCommunicationType() {
        return communicationType;
    }

    public String getBinDeviceImg() {
        return binDeviceImg;
    }
}
