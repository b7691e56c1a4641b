/*
 * Defines a mutable device bean of nineteen String fields, each with a getter and setter that
 * store and return the reference unchanged, with no validation, conversion or serialization of its
 * own.
 */
package com.norratra.iot.entity;

/**
 * There is no equals or hashCode override, so two Device objects with identical field values are
 * still unequal and hash by identity; unlike DeviceInfos it is not Parcelable and cannot travel in
 * a Bundle as a parcelable.
 */
public class Device {

    /**
     * Every value, including the timestamp and date fields, is a String, so no parsing or format
     * check happens here and callers must convert values themselves.
     */
    private String accessKeyId;
    private String format;
    private String version;
    private String signature;
    private String signatureMethod;
    private String signatureNonce;
    private String signatureVersion;
    /**
     * Stored exactly as set; two timestamps compared as Strings sort by character order, which
     * matches time order only if the caller's format does.
     */
    private String timestamp;
    private String regionId;
    private String applyId;
    /**
     * id and deviceId are separate fields with independent setters, and nothing here keeps them
     * consistent.
     */
    private String id;
    private String deviceId;
    private String deviceName;
    private String deviceSecret;
    private String deviceStatus;
    /**
     * gmtCreate and gmtModified are also plain Strings, so ordering or age checks need parsing by
     * the caller.
     */
    private String gmtCreate;
    private String gmtModified;
    private String productKey;
    /**
     * Null is a valid state for this and every other field, since no constructor or setter rejects
     * it.
     */
    private String deviceTypeId;

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormat() {
        return this.format;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return this.version;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return this.signature;
    }

    public void setSignatureMethod(String signatureMethod) {
        this.signatureMethod = signatureMethod;
    }

    public String getSignatureMethod() {
        return this.signatureMethod;
    }

    public void setSignatureNonce(String signatureNonce) {
        this.signatureNonce = signatureNonce;
    }

    public String getSignatureNonce() {
        return this.signatureNonce;
    }

    public void setSignatureVersion(String signatureVersion) {
        this.signatureVersion = signatureVersion;
    }

    public String getSignatureVersion() {
        return this.signatureVersion;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getAccessKeyId() {
        return this.accessKeyId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getRegionId() {
        return this.regionId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceSecret(String deviceSecret) {
        this.deviceSecret = deviceSecret;
    }

    public String getDeviceSecret() {
        return this.deviceSecret;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public String getDeviceStatus() {
        return this.deviceStatus;
    }

    public void setGmtModified(String gmtModified) {
        this.gmtModified = gmtModified;
    }

    public String getGmtModified() {
        return this.gmtModified;
    }

    public void setApplyId(String applyId) {
        this.applyId = applyId;
    }

    public String getApplyId() {
        return this.applyId;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getProductKey() {
        return this.productKey;
    }

    public String getGmtCreate() {
        return gmtCreate;
    }

    public void setGmtCreate(String gmtCreate) {
        this.gmtCreate = gmtCreate;
    }

    public String getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(String deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }
}
