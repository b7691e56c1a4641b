// Stand-in for EspTouch's IEsptouchTask (com.espressif.iot.esptouch): one provisioning task.
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    void setEsptouchListener(IEsptouchListener listener);

    /** Blocks until expectCount devices answered (<= 0: until the timeout); never returns null or an empty list. */
    List<IEsptouchResult> executeForResults(int expectCount);

    void interrupt();
}
