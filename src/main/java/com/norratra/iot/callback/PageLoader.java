package com.norratra.iot.callback;

public interface PageLoader {
    /**
     * Told that the device shown at position now has the given name.
     */
    void onDeviceRenamed(String deviceName, int position);
}
