// Stand-in for HiFlying SmartLink's OnSmartLinkListener (com.hiflying.smartlink): called on the main thread.
package com.hiflying.smartlink;

public interface OnSmartLinkListener {
    void onLinked(SmartLinkedModule module);

    void onCompleted();

    void onTimeOut();
}
