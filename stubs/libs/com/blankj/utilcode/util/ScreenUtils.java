// Stand-in for utilcode's ScreenUtils (com.blankj:utilcode): screen width and orientation.
package com.blankj.utilcode.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public final class ScreenUtils {
    private ScreenUtils() { }

    public static int getScreenWidth() {
        return Utils.getApp().getResources().getDisplayMetrics().widthPixels;
    }

    public static void setPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
