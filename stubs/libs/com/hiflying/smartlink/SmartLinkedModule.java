// Stand-in for HiFlying SmartLink's SmartLinkedModule (com.hiflying.smartlink): a device that joined the network.
package com.hiflying.smartlink;

public class SmartLinkedModule {
    private final String mac;

    public SmartLinkedModule(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }
}
