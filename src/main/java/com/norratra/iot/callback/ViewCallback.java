package com.norratra.iot.callback;

/**
 * Adds toast, dialog and back actions on top of progress reporting.
 */
public interface ViewCallback extends ProgressCallback {
    void showToast(String message);

    void showToast(int resId);

    void onPhoneNumberChanged(String phoneNumber);

    void showDialog(String message, String title);

    void onBack();
}
