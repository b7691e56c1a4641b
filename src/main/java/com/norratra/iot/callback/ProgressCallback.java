package com.norratra.iot.callback;

public interface ProgressCallback {
    /**
     * Shows a toast with the text of the given string resource.
     */
    void showToast(int resId);
}
