// Stand-in for utilcode's LogUtils (com.blankj:utilcode): logcat logging with optional head, border and file output.
package com.blankj.utilcode.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LogUtils {
    private static final Config CONFIG = new Config();

    private LogUtils() { }

    public static Config getConfig() { return CONFIG; }

    public static void d(Object... contents) { log(Log.DEBUG, null, contents); }

    public static void e(Object... contents) { log(Log.ERROR, null, contents); }

    public static void dTag(String tag, Object... contents) { log(Log.DEBUG, tag, contents); }

    public static void iTag(String tag, Object... contents) { log(Log.INFO, tag, contents); }

    public static void eTag(String tag, Object... contents) { log(Log.ERROR, tag, contents); }

    private static void log(int level, String tag, Object... contents) {
        Config c = CONFIG;
        if (!c.logSwitch || (!c.consoleSwitch && !c.log2FileSwitch)) return;
        StackTraceElement[] st = new Throwable().getStackTrace();
        StackTraceElement caller = st.length > 2 ? st[2] : st[st.length - 1];
        if (tag == null || tag.trim().isEmpty()) tag = c.globalTag;
        if (tag.trim().isEmpty()) tag = caller.getClassName().substring(caller.getClassName().lastIndexOf('.') + 1);
        StringBuilder body = new StringBuilder();
        if (contents == null) body.append("null");
        else for (int i = 0; i < contents.length; i++) {
            if (contents.length > 1) body.append("args[").append(i).append("] = ");
            body.append(contents[i]).append(i < contents.length - 1 ? "\n" : "");
        }
        if (c.logHeadSwitch) body.insert(0, Thread.currentThread().getName() + ", " + caller + "\n");
        // Contents are appended with toString into one message, whereas utilcode formats JSON,
        // XML, collections and throwables and splits messages too long for logcat into parts.
        String msg = c.borderSwitch ? "┌────\n│ " + body.toString().replace("\n", "\n│ ") + "\n└────" : body.toString();
        if (c.consoleSwitch) Log.println(level, tag, msg);
        // The file line is written on the calling thread here; utilcode writes log files on a
        // background executor.
        if (c.log2FileSwitch && c.dir != null) write(c, level, tag, msg);
    }

    private static synchronized void write(Config c, int level, String tag, String msg) {
        Date now = new Date();
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now);
        File file = new File(c.dir, (c.filePrefix == null ? "util" : c.filePrefix) + "-" + day + ".txt");
        c.dir.mkdirs();
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(now) + " "
                    + "VDIWEA".charAt(Math.max(0, Math.min(5, level - 2))) + "/" + tag + " " + msg + "\n");
        } catch (IOException ignored) {
        }
    }

    public static final class Config {
        private boolean logSwitch = true, consoleSwitch = true, logHeadSwitch = true, log2FileSwitch, borderSwitch = true;
        private String globalTag = "";
        private File dir;
        private String filePrefix = "util";

        private Config() { }

        public Config setLogSwitch(boolean on) { logSwitch = on; return this; }

        public Config setConsoleSwitch(boolean on) { consoleSwitch = on; return this; }

        public Config setGlobalTag(String tag) { globalTag = tag == null ? "" : tag; return this; }

        public Config setLogHeadSwitch(boolean on) { logHeadSwitch = on; return this; }

        public Config setLog2FileSwitch(boolean on) { log2FileSwitch = on; return this; }

        public Config setDir(File d) { dir = d; return this; }

        public Config setFilePrefix(String prefix) { filePrefix = prefix; return this; }

        public Config setBorderSwitch(boolean on) { borderSwitch = on; return this; }
    }
}
