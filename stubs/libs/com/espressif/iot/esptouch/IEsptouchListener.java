// Stand-in for EspTouch's IEsptouchListener (com.espressif.iot.esptouch): told of each device as it answers (worker thread).
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
