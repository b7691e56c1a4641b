// Stand-in for the JPush Android client (cn.jpush.android.api.JPushInterface). The push service is the
// cloud stand-in named by the "serverUrl" setting: once an alias is set, a background thread pulls the
// messages queued for it every second and broadcasts each one to the app as JPush would.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";
    public static final String EXTRA_CONTENT_TYPE = "cn.jpush.android.CONTENT_TYPE";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static final String STATE = "jpush_standin";
    private static final long POLL_MS = 1000;

    private static volatile Context app;
    private static volatile String alias;
    private static volatile boolean debug;
    private static Thread poller;

    public static void setDebugMode(boolean on) {
        debug = on;
    }

    /** Binds the client to the app and resumes pulling for an alias set in an earlier run. */
    public static void init(Context context) {
        app = context.getApplicationContext();
        alias = app.getSharedPreferences(STATE, Context.MODE_PRIVATE).getString("alias", null);
        startPolling();
    }

    /**
     * Here the alias is saved and pulling starts at once, and no result is given for the sequence,
     * whereas the JPush SDK sets the alias asynchronously and reports the outcome for that
     * sequence to the app's JPushMessageReceiver.
     */
    public static void setAlias(Context context, int sequence, String newAlias) {
        if (app == null) app = context.getApplicationContext();
        app.getSharedPreferences(STATE, Context.MODE_PRIVATE).edit().putString("alias", newAlias).apply();
        alias = newAlias;
        if (debug) Log.d("JPush", "setAlias seq=" + sequence + " alias=" + newAlias);
        startPolling();
    }

    private static synchronized void startPolling() {
        if (poller != null || alias == null) return;
        poller = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(POLL_MS);
                    pull();
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    if (debug) Log.w("JPush", "pull failed", e);
                }
            }
        }, "jpush-standin");
        poller.setDaemon(true);
        poller.start();
    }

    private static void pull() throws Exception {
        Context ctx = app;
        String who = alias;
        if (ctx == null || who == null) return;
        SharedPreferences prefs = ctx.getSharedPreferences("ycdPrefs", Context.MODE_PRIVATE);
        String base = prefs.getString("serverUrl", "");
        if (base == null || base.isEmpty()) return;
        if (!base.endsWith("/")) base += "/";
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "jpush/pull?alias=" + URLEncoder.encode(who, "UTF-8")).openConnection();
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(3000);
        String body;
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            body = out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
        JSONArray messages = new JSONArray(body.trim().isEmpty() ? "[]" : body);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            // Each pulled item becomes only a MESSAGE_RECEIVED broadcast; this stub never sends
            // registration, notification or connection intents, which the JPush SDK does.
            final Intent intent = new Intent(ACTION_MESSAGE_RECEIVED).setPackage(ctx.getPackageName());
            put(intent, m, "contentType", EXTRA_CONTENT_TYPE);
            put(intent, m, "title", EXTRA_TITLE);
            put(intent, m, "message", EXTRA_MESSAGE);
            put(intent, m, "extra", EXTRA_EXTRA);
            new Handler(Looper.getMainLooper()).post(() -> ctx.sendBroadcast(intent));
        }
    }

    private static void put(Intent intent, JSONObject m, String key, String extra) {
        if (m.has(key) && !m.isNull(key)) {
            Object v = m.opt(key);
            intent.putExtra(extra, String.valueOf(v));
        }
    }
}
