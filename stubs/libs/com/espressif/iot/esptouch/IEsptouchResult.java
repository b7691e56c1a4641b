// Stand-in for EspTouch's IEsptouchResult (com.espressif.iot.esptouch): the outcome for one provisioned device.
package com.espressif.iot.esptouch;

public interface IEsptouchResult {
    boolean isSuc();

    /** The device's MAC (12 hex digits). */
    String getBssid();

    boolean isCancelled();
}
