// Stand-in for HiFlying SmartLink's ISmartLinker (com.hiflying.smartlink): a provisioning session.
package com.hiflying.smartlink;

import android.content.Context;

public interface ISmartLinker {
    void setOnSmartLinkListener(OnSmartLinkListener listener);

    void start(Context context, String password, String... ssid) throws Exception;

    void stop();
}
