// Stand-in for utilcode's ToastUtils (com.blankj:utilcode): shows a real Toast on the main thread, replacing the previous one.
package com.blankj.utilcode.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastUtils {
    private static Toast current;

    private ToastUtils() { }

    public static void showShort(CharSequence text) { show(text, Toast.LENGTH_SHORT); }

    public static void showShort(int resId) { show(Utils.getApp().getText(resId), Toast.LENGTH_SHORT); }

    public static void showShort(int resId, Object... args) { show(Utils.getApp().getString(resId, args), Toast.LENGTH_SHORT); }

    public static void showLong(CharSequence text) { show(text, Toast.LENGTH_LONG); }

    public static void showLong(int resId) { show(Utils.getApp().getText(resId), Toast.LENGTH_LONG); }

    public static void showLong(int resId, Object... args) { show(Utils.getApp().getString(resId, args), Toast.LENGTH_LONG); }

    private static void show(final CharSequence text, final int duration) {
        Runnable r = () -> {
            if (current != null) current.cancel();
            current = Toast.makeText(Utils.getApp(), text == null ? "null" : text, duration);
            current.show();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
