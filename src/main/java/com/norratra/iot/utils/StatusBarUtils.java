/*
 * Switches an activity's status bar to dark icons where the platform supports this, and returns
 * whether the request was applied.
 */
package com.norratra.iot.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public class StatusBarUtils {

    /**
     * Asks for dark status-bar icons. Returns 0 when the system cannot show them (before Android
     * 6.0), 1 otherwise.
     */
    public static int setStatusBarLightMode(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 0;
        }
        View decorView = activity.getWindow().getDecorView();
        // ORs the flag into the current flags so the other system-UI settings stay as they are.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return 1;
    }
}
