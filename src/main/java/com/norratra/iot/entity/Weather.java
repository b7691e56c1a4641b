/*
 * Generic envelope of the weather service; retCode is a string, so it is compared with "200" as
 * text rather than as an int.
 */
package com.norratra.iot.entity;

/**
 * The weather service's envelope; retCode "200" means success.
 */
public class Weather<T> {
    private String retCode;
    private String msg;
    private T result;

    public String getRetCode() {
        return retCode;
    }

    public String getMsg() {
        return msg;
    }

    public T getResult() {
        return result;
    }
}
