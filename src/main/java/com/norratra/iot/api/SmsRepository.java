/*
 * Declares void operations for sending and checking SMS verification codes.
 */
package com.norratra.iot.api;

public interface SmsRepository {

    void sendVerifyCode(String number, int type);

    void checkVerifyCode(String productId, String phoneNo, String type);

    void sendSmsCode(String mCountdown, int i);
}
