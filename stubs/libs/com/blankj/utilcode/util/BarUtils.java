// Stand-in for utilcode's BarUtils (com.blankj:utilcode): status bar height and tint.
package com.blankj.utilcode.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public final class BarUtils {
    private static final String TAG_MARGIN = "statusBarMarginAdded";

    private BarUtils() { }

    public static int getStatusBarHeight() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : res.getDimensionPixelSize(id);
    }

    /** Adds the status bar height to the view's top margin once. */
    public static void addMarginTopEqualStatusBarHeight(View view) {
        if (view == null || TAG_MARGIN.equals(view.getTag(-123)) ) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
        mlp.topMargin += getStatusBarHeight();
        view.setTag(-123, TAG_MARGIN);
        view.setLayoutParams(mlp);
    }

    /** Lays the content under a status bar tinted black with the given alpha (0..255). */
    public static void setStatusBarAlpha(Activity activity, int alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // This stub colours the window's status bar black at the given alpha, whereas utilcode
        // makes the status bar transparent and lays a translucent black view over it.
        window.setStatusBarColor(Color.argb(alpha, 0, 0, 0));
    }
}
