/*
 * Records crashes as text files before handing them on. On an uncaught exception it collects
 * device and app details into a map and turns them into key = value lines. It then appends the
 * full stack trace, writes the result to files/crashDir, and passes the exception to the handler
 * that was default when init ran. init must be called before the handler does anything, because it
 * supplies the context and the handler to delegate to.
 */
package com.norratra.iot.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 用来捕获App的未处理异常，并写入崩溃日志文件
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Kept so the crash still gets the platform's normal handling, which ends the process, after
     * the report is written.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    void init(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Only the calling thread gets this handler; uncaught exceptions on other threads go
        // straight to the default handler.
        Thread.currentThread().setUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(">>", "log crash info" + thread);
        // The report is built and written synchronously, before delegating, because the default
        // handler ends the process.
        saveCrashReport(buildCrashReport(collectDeviceInfo(thread), throwable));
        defaultHandler.uncaughtException(thread, throwable);
    }

    /**
     * 收集设备信息
     */
    private Map<String, String> collectDeviceInfo(Thread thread) {
        // HashMap gives no fixed order, so the lines in the report can appear in any order.
        Map<String, String> infoMaps = new HashMap<>();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String date = format.format(new Date());
        infoMaps.put("日期时间", date);
        infoMaps.put("手机厂商", Build.BRAND);
        infoMaps.put("手机型号", Build.MODEL);
        infoMaps.put("系统版本", Build.VERSION.RELEASE);
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Stays null if the package lookup fails; both version fields then stay empty strings.
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionName = "";
        String versionCode = "";
        if (info != null) {
            versionName = info.versionName;
            versionCode = String.valueOf(info.versionCode);
        }
        infoMaps.put("APP版本名称", versionName);
        infoMaps.put("APP版本号", versionCode);
        infoMaps.put("线程", thread.getName());
        return infoMaps;
    }


    /**
     * 收集错误信息
     */
    private StringBuffer buildCrashReport(Map<String, String> deviceInfo, Throwable throwable) {
        StringBuffer infoBuffer = new StringBuffer();
        // Each entry becomes one "key = value" line; the stack trace follows the last one.
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            infoBuffer.append(entry.getKey());
            infoBuffer.append(" = ");
            infoBuffer.append(entry.getValue());
            infoBuffer.append("\n");
        }
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // printStackTrace writes the whole trace into the StringWriter, including any "Caused by"
        // chains.
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        printWriter.close();
        String result = writer.toString();
        infoBuffer.append(result);
        return infoBuffer;
    }

    /**
     * 将文件保存在文件夹中
     */
    private void saveCrashReport(StringBuffer infoBuffer) {
        File filesDir = context.getFilesDir();
        final File dir = new File(filesDir.getAbsolutePath() + File.separator + "crashDir");
        if (dir.exists()) {
            File[] files = dir.listFiles();
            long cDate = new Date().getTime();
            for (File file : files) {
                long fDate = file.lastModified();
                // Deletes every file modified more than 5000 ms before now. Example: a report
                // written 6 s ago is deleted, one written 3 s ago is kept.
                if ((cDate - fDate) > 5000) {
                    file.delete();
                }
            }
        } else {
            // If the directory cannot be created, the report is dropped.
            if (!dir.mkdirs()) {
                return;
            }
        }
        // Example name: yyyy-MM-dd_HH_mm_ss_crash.txt. Two crashes within the same second write to
        // the same file.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.CHINA);
        String date = format.format(new Date());
        String fileName = date + "_crash.txt";
        File crashFile = new File(dir, fileName);
        // try-with-resources closes the writer. Write failures are only printed, so the crash
        // still reaches the default handler.
        try (FileWriter writer = new FileWriter(crashFile)) {
            writer.write(infoBuffer.toString());
            writer.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
