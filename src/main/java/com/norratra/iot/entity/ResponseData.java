/*
 * Generic over the type of content so one class parses every answer; it has no setters, so its
 * values come only from parsing.
 */
package com.norratra.iot.entity;

/**
 * The server's {success, code, message, content} envelope.
 */
public class ResponseData<T> {
    private boolean success;
    private int code;
    private String message;
    private T content;

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getContent() {
        return content;
    }
}
