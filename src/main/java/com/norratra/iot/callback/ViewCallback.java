package com.norratra.iot.callback;

/**
 * What the SMS code requests report to the verification screen: toasts, a verified code, a changed
 * phone number and the end of the resend countdown.
 */
public interface ViewCallback extends ProgressCallback {
    void showToast(String message);

    void onPhoneNumberChanged(String phoneNumber);

    void onCodeVerified(String phoneNumber, String verifyCode);

    void resetCountdown();
}
