/*
 * Read-only token answer whose fields and getters keep the snake_case names of the JSON, so they
 * map by name without annotations. Fields absent from a body keep their defaults: null for the
 * strings and 0 for expires_in.
 */
package com.norratra.iot.entity;

/**
 * The OAuth2 token answer of oauth/token, or its error body (error, error_description).
 */
public class TokenInfo {
    private String access_token;
    private String token_type;
    private String refresh_token;
    /**
     * Under OAuth 2.0 this is a lifetime in seconds, counted from when the answer was issued, not
     * an absolute time.
     */
    private long expires_in;
    private String error;
    private String error_description;

    public String getAccess_token() {
        return access_token;
    }

    public String getToken_type() {
        return token_type;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public long getExpires_in() {
        return expires_in;
    }

    public String getError() {
        return error;
    }

    public String getError_description() {
        return error_description;
    }
}
