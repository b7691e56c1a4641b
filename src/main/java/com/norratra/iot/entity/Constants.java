/*
 * Gathers shared string constants, four credential values and a set of short key and action
 * strings, with no state or behavior of its own.
 */
package com.norratra.iot.entity;

public class Constants {

    /**
     * These are compile-time constants, so other classes get the values copied in when they are
     * compiled and must be rebuilt to see a change.
     */
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    public static final String USER = "user";
    public static final String POSITION = "pos";
    public static final String TAG = "tag";
    public static final String CODE = "code";
    public static final String DEVICE_NAME = "deviceName";
    public static final String DEVICE_TYPES = "deviceTypes";
    public static final String DEVICE_LIST = "deviceList";
    public static final String PHONE_NUM = "phoneNumber";
    public static final String LOGIN_TYPE = "loginType";
    public static final String USER_ID = "userId";
    public static final String ACTION = "action";
    /**
     * The identifier and its value are spelled differently, so code matching the raw string must
     * use "destroy".
     */
    public static final String DESTORY = "destroy";
    public static final String TITLE = "title";
    public static final String DISSMISS_DIALOG = "dissmissDialog";
}
