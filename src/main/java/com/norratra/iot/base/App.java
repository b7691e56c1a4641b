/*
 * Sets up process-wide services when the application starts and keeps shared state in static
 * fields that the rest of the app reads directly. onCreate starts LeakCanary, the utility library,
 * preferences, logging, JPush, the ObjectBox store, ZXing and the crash handler, in that order.
 * The statics (cache, prefs, boxStore, deviceTypes, currentUser) are plain unsynchronized fields,
 * and they stay null or empty until onCreate has run in the main app process. getRefWatcher lets
 * fragments reach the LeakCanary watcher created here.
 */
package com.norratra.iot.base;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;

import cn.jpush.android.api.JPushInterface;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.norratra.iot.entity.DeviceType;
import com.norratra.iot.entity.MyObjectBox;
import com.norratra.iot.entity.User;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import io.objectbox.BoxStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class App extends Application {


    /**
     * String-keyed holder for arbitrary objects. It is read through get(), which casts each value
     * to the type the caller expects.
     */
    public static final Map<String, Object> cache = new HashMap<>();

    public static SPUtils prefs;

    public static BoxStore boxStore;

    public static Map<String, DeviceType> deviceTypes = new ArrayMap<>();

    public static User currentUser;

    private RefWatcher refWatcher;

    @Override
    public void onCreate() {
        super.onCreate();
        //在测试leakCanary的时候使用
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        refWatcher = LeakCanary.install(this);
        // Utils.init must come first because SPUtils and LogUtils in the same library depend on
        // the application context it stores.
        Utils.init(this);
        prefs = SPUtils.getInstance("ycdPrefs");
        // The log file prefix is the start date in yyyy-MM-dd form, fixed once per process.
        String fileName = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        LogUtils.getConfig().setLogSwitch(false)
                .setConsoleSwitch(true)
                .setGlobalTag("==========================>")
                .setLogHeadSwitch(true)// 设置log头信息开关，默认为true
                .setLog2FileSwitch(false)
                .setDir(getCacheDir())// 设置日志文件夹，默认在缓存文件夹
                .setFilePrefix(fileName)// 当文件前缀为null时，默认为"util"，即写入文件为"util-yyyy-MM-dd.txt"
                .setBorderSwitch(false);// 输出日志是否带边框开关，默认为true
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this); // 初始化 JPush
        boxStore = MyObjectBox.builder().androidContext(this).build();
        ZXingLibrary.initDisplayOpinion(this);
        // Installed last, after the context-dependent services are up. CrashHandler.init keeps the
        // current default handler so crashes still reach the system after they are logged.
        new CrashHandler().init(this);
    }

    /**
     * The context must belong to this App, because the application context is cast to App.
     */
    public static RefWatcher getRefWatcher(Context context) {
        App application = (App) context.getApplicationContext();
        return application.refWatcher;
    }

    private static long lastClickTime;

    /**
     * Taps within 800 ms of the last accepted tap are rejected, and a rejected tap does not move
     * lastClickTime. Example: accepted at 1000, a tap at 1500 returns true, and a tap at 1850
     * returns false (850 ≥ 800) and becomes the new reference.
     */
    public static boolean isRapidClick() {
        long currentTime = SystemClock.uptimeMillis();
        if (currentTime - lastClickTime < 800) {
            return true;
        }
        lastClickTime = SystemClock.uptimeMillis();
        return false;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        // Returns null for a missing key. A wrong type only fails later with ClassCastException,
        // where the caller assigns the result.
        return (T) cache.get(key);
    }

    public static int getLoginType() {
        return prefs.getInt("loginType");
    }
}
