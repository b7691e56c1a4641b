/*
 * Turns JPush broadcasts into in-app EventBus events, system notifications and brief screen
 * wake-ups. onReceive branches first on the intent action and, for custom messages, on the content
 * type. Some types post a MessageEvent aimed at a fragment or activity; others build notification
 * text and pass it to showNotification. The helpers sendUnreadCountRefresh, wakeScreen and
 * bundleToString are called only from onReceive, and any exception in onReceive is caught and
 * logged, so a malformed payload drops just that message.
 */
package com.norratra.iot.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;
import com.norratra.iot.R;
import com.norratra.iot.activity.FirmwareUpgradeActivity;
import com.norratra.iot.activity.MessageTypeActivity;
import com.norratra.iot.fragment.GasDetectorOperationFragment;
import com.norratra.iot.fragment.HomeFragment;
import com.norratra.iot.fragment.PowerDrivenCurtainFragment;
import com.norratra.iot.base.App;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.entity.ReceiveDeviceMsg;
import com.norratra.iot.entity.ReceiveSharedMsg;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyJPushReceiver extends BroadcastReceiver {

    /**
     * 通知ID
     */
    private static int notificationId = 1;

    /**
     * 通知栏管理
     */
    private NotificationManagerCompat notificationManager;

    /**
     * The whole body runs inside one try block, so JSON errors, number-format errors and null
     * dereferences from bad payloads end the broadcast with a log entry and nothing posted.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            // Returning here skips every action, including the connection-state branch, when the
            // intent carries no extras.
            if (null == bundle) {
                return;
            }
            LogUtils.dTag("JIGUANG >>", "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + bundleToString(bundle));

            String action = intent.getAction();
            // A switch on a null String throws NullPointerException, so a missing action becomes
            // "" and falls to the default branch, where it is logged as unhandled.
            if (action == null) {
                action = "";
            }
            switch (action) {
                case "cn.jpush.android.intent.REGISTRATION":
                    //接收Registration Id
                    LogUtils.dTag("JIGUANG >>", "[MyReceiver] 接收Registration Id : " + bundle.getString("cn.jpush.android.REGISTRATION_ID"));
                    break;

                case "cn.jpush.android.intent.MESSAGE_RECEIVED":
                    //接收到推送下来的自定义消息
                    LogUtils.dTag("JIGUANG >>", "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));

                    // Only contentType gets a default; title and message stay null when absent,
                    // and each branch below handles that on its own.
                    String contentType = bundle.getString("cn.jpush.android.CONTENT_TYPE");
                    String title = bundle.getString("cn.jpush.android.TITLE");
                    String message = bundle.getString("cn.jpush.android.MESSAGE");
                    // A missing content type becomes "" so the switch cannot throw, and it then
                    // reaches the default branch, which shows a notification with the raw title
                    // and message.
                    if (contentType == null) {
                        contentType = "";
                    }

                    switch (contentType) {
                        // 普通消息：用来透传需要在应用内显示的
                        case "Normal":
                            // This return leaves onReceive entirely, not just the inner switch.
                            if (message == null) {
                                return;
                            }
                            MessageEvent gasDetectorNormalMessageEvent = new MessageEvent<>(GasDetectorOperationFragment.class, "executeCallback");
                            // All double quotes are stripped, so a message of "\"42\"" is passed
                            // on as 42.
                            gasDetectorNormalMessageEvent.setStrVal(message.replace("\"", ""));
                            // EXTRA must parse as a JSON object holding an "extras" key; otherwise
                            // the exception reaches the outer catch and no event is posted.
                            JSONObject gasDetectorJsonObject = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                            gasDetectorNormalMessageEvent.setStrVal2(gasDetectorJsonObject.getString("extras"));
                            EventBus.getDefault().post(gasDetectorNormalMessageEvent);
                            break;

                        // 状态更新消息：刷新窗帘状态
                        case "UpdateStatus":
                            if (message == null || message.isEmpty()) {
                                return;
                            }
                            // The message must be a JSON object with a deviceStatusValue entry; a
                            // missing key or a non-JSON message throws and is caught at the end of
                            // onReceive.
                            JSONObject jsonObject = new JSONObject(message);
                            String deviceStatusValue = jsonObject.getString("deviceStatusValue");
                            deviceStatusValue = deviceStatusValue.replace("%", "");
                            // The percent sign is removed before parsing, so "75%" gives 75; a
                            // non-integer such as "7.5%" throws NumberFormatException and the
                            // update is dropped.
                            int curtainSpeedValue = Integer.parseInt(deviceStatusValue);
                            // Clamps into 0..100: "130%" becomes 100 and "-5" becomes 0.
                            if (curtainSpeedValue > 100) {
                                curtainSpeedValue = 100;
                            } else if (curtainSpeedValue < 0) {
                                curtainSpeedValue = 0;
                            }
                            // The event carries the clamped percentage as its int value and the
                            // push title as its string value.
                            MessageEvent upgradeStatusMessageEvent = new MessageEvent<>(PowerDrivenCurtainFragment.class, "refreshCurtainState");
                            upgradeStatusMessageEvent.setIntVal(curtainSpeedValue);
                            upgradeStatusMessageEvent.setStrVal(title);
                            EventBus.getDefault().post(upgradeStatusMessageEvent);
                            break;

                        // 固件升级消息：用来通知app升级固件
                        case "Update":
                            // No null checks here, so a null title or message is posted as is.
                            MessageEvent updateMessageEvent = new MessageEvent<>(FirmwareUpgradeActivity.class, "upgradeFirmwareCallback");
                            updateMessageEvent.setStrVal(title);
                            updateMessageEvent.setStrVal2(message);
                            EventBus.getDefault().post(updateMessageEvent);
                            break;

                        // 报警消息
                        case "Alarm": {
                            // The unread-count refresh and the screen wake run before EXTRA is
                            // parsed, so they still happen when EXTRA lacks deviceName and the
                            // alarm event itself is dropped.
                            sendUnreadCountRefresh();
                            wakeScreen(context);

                            String extra = bundle.getString("cn.jpush.android.EXTRA");
                            LogUtils.e(extra);
                            JSONObject alarmObject = new JSONObject(extra);
                            String deviceName = alarmObject.getString("deviceName");
                            MessageEvent alarmMessage = new MessageEvent<>(GasDetectorOperationFragment.class, "lightFlash");
                            alarmMessage.setStrVal(message);
                            alarmMessage.setStrVal2(deviceName);
                            EventBus.getDefault().post(alarmMessage);
                        }
                        break;

                        // 设备状态消息
                        case "DeviceMessage": {
                            sendUnreadCountRefresh();
                            // 从服务端接受的json字符串转化为实体
                            Gson gson = new Gson();
                            // Gson returns null for a null message, and then msg.getType() throws;
                            // a null type also throws in the switch below. Both cases end in the
                            // outer catch.
                            ReceiveDeviceMsg msg = gson.fromJson(message, ReceiveDeviceMsg.class);
                            // 通知内容的模板
                            int templateId = 0;
                            // Types other than these three leave templateId at 0, so no
                            // notification is shown, although the unread count has already been
                            // refreshed.
                            switch (msg.getType()) {
                                case "Fault":
                                    // 设备报错
                                    templateId = R.string.device_error_message_template;
                                    break;

                                case "Offline":
                                    // 设备离线
                                    templateId = R.string.device_offline_message_template;
                                    break;

                                case "Online":
                                    // 设备上线
                                    templateId = R.string.device_online_message_template;
                                    break;
                            }
                            // The template is filled with the current user's nickname, the message
                            // time and the device's custom name, in that order; App.currentUser
                            // must be set or this throws.
                            if (templateId > 0) {
                                // 唤醒屏幕
                                wakeScreen(context);
                                // 通知的内容
                                String content = context.getString(templateId, App.currentUser.getNickName(),
                                        msg.getTime(), msg.getCustomName());
                                // 显示通知消息
                                showNotification(context, context.getString(R.string.device_message), content);
                            }
                        }
                        break;

                        // 共享消息
                        case "ShareMessage":
                            sendUnreadCountRefresh();
                            // 从服务端接收的json字符串转换为实体
                            Gson gson = new Gson();
                            // The same null handling as the device branch applies: a null message
                            // or type throws and is caught.
                            ReceiveSharedMsg msg = gson.fromJson(message, ReceiveSharedMsg.class);
                            // 消息内容
                            String content = null;
                            switch (msg.getType()) {
                                case "DeviceShare":
                                    // 转化content
                                    content = context.getString(R.string.share_message_template, msg.getShareNickname());
                                    break;

                                case "ShareReceive":
                                    // 转化content
                                    content = context.getString(R.string.receive_share_message_template, msg.getNickname());
                                    break;
                            }
                            // Only DeviceShare and ShareReceive produce content; other share types
                            // refresh the unread count but show nothing.
                            if (content != null) {
                                // 唤醒屏幕
                                wakeScreen(context);
                                // 显示通知
                                showNotification(context, context.getString(R.string.share_message), content);
                            }
                            break;

                        // 其它类型
                        default:
                            // Any other content type, including a missing one, is shown directly
                            // with the push's own title and message.
                            showNotification(context, title, message);
                            break;
                    }
                    break;

                case "cn.jpush.android.intent.NOTIFICATION_RECEIVED":
                    //接收到推送下来的通知
                    LogUtils.dTag("JIGUANG >>", "[MyReceiver] 接收到推送下来的通知");

                    // The notification ID is only logged; this receiver shows nothing for it.
                    int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                    LogUtils.dTag("JIGUANG >>", "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
                    break;

                case "cn.jpush.android.intent.NOTIFICATION_OPENED":
                    //用户点击打开了通知
                    LogUtils.dTag("JIGUANG >>", "[MyReceiver] 用户点击打开了通知");

                    //打开自定义的Activity
                    Intent i = new Intent(context, MessageTypeActivity.class);
                    // 跳转到消息列表界面
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The receiver's context is not an Activity, so the FLAG_ACTIVITY_NEW_TASK set
                    // above is needed to start one. SINGLE_TOP reuses the message list when it is
                    // already on top.
                    context.startActivity(i);
                    break;

                case "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK":
                    //用户收到到RICH PUSH CALLBACK
                    LogUtils.dTag("JIGUANG >>", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
                    break;

                // The connection state is read from the intent with a default of false, so a
                // missing extra is logged as disconnected.
                case "cn.jpush.android.intent.CONNECTION":
                    //接收到连接状态改变
                    LogUtils.dTag("JIGUANG >>", "[MyReceiver]" + intent.getAction() + " connected state change to " + intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false));
                    break;

                default:
                    // Unknown actions, including a missing action mapped to "", are only logged.
                    LogUtils.dTag("JIGUANG >>", "[MyReceiver] Unhandled intent - " + action);
                    break;
            }
        } catch (Exception e) {
            // Every failure in onReceive ends here, so nothing is rethrown to the broadcast
            // system.
            LogUtils.eTag("JIGUANG >>", e);
        }
    }

    /**
     * 发送未读消息数量刷新
     */
    private void sendUnreadCountRefresh() {
        // Always posts 1 as the increment; it runs once per Alarm, DeviceMessage or ShareMessage
        // push, before that push's content is checked.
        MessageEvent messageEvent = new MessageEvent<>(HomeFragment.class, "refreshUnreadCount");
        messageEvent.setIntVal(1);
        EventBus.getDefault().post(messageEvent);
    }

    /**
     * 唤醒屏幕
     *
     * @param context 上下文
     */
    private void wakeScreen(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Does nothing when the screen is already on or the power service is unavailable.
        if (powerManager != null && !powerManager.isScreenOn()) {
            // 获取wake lock
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
            // 点亮屏幕
            wakeLock.acquire(5000);
            // 释放wake lock
            wakeLock.release();
        }
    }

    /**
     * 显示通知
     *
     * @param context 上下文
     * @param title   标题
     * @param content 内容
     */
    private void showNotification(Context context, String title, String content) {
        // 创建通知
        Intent intent = new Intent(context, MessageTypeActivity.class);
        // 跳转到消息列表界面
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
        // PendingIntent, which is fine because the intent has no extras and every tap opens the
        // message list.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // On Android 8.0 and later, the notification appears only on an existing channel; "notify"
        // is created with the manager below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notify")
                // 滚动文字
                .setTicker(context.getString(R.string.please_view_new_msg_on_time))
                // 图标
                .setSmallIcon(R.drawable.jpush_notification_icon)
                // 标题
                .setContentTitle(title)
                // 内容
                .setContentText(content)
                // 点击跳转
                .setContentIntent(pendingIntent)
                // 点击后消失
                .setAutoCancel(true);

        // BigTextStyle lets long content expand instead of being cut to one line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.setBigContentTitle(title).bigText(content);
            builder.setStyle(style);
        }

        // 初始化通知管理器
        if (notificationManager == null) {
            // The manager and channel are created lazily, once per receiver instance. After that
            // each notification takes the static notificationId and increments it (1, then 2), so
            // within the process a new notification never replaces an earlier one.
            notificationManager = NotificationManagerCompat.from(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel ID "notify" must match the one given to the builder; creating a
                // channel that already exists does not duplicate it.
                context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("notify",
                        context.getString(R.string.message_notification), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }

        // 显示通知
        notificationManager.notify(notificationId++, builder.build());
    }

    /**
     * bundle to string
     *
     * @param bundle 消息包
     * @return 转化为字符串的消息包
     */
    private static String bundleToString(Bundle bundle) {
        // Used only for the debug log line; each key adds a line of the form "\nkey:K, value:V".
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            switch (key) {
                // The notification ID is stored as an int, so it is read with getInt; getString
                // would give null for it.
                case "cn.jpush.android.NOTIFICATION_ID":
                    sb.append("\nkey:").append(key)
                            .append(", value:").append(bundle.getInt(key));
                    break;

                // The connection flag is a boolean and needs getBoolean for the same reason.
                case "cn.jpush.android.CONNECTION_CHANGE":
                    sb.append("\nkey:").append(key)
                            .append(", value:").append(bundle.getBoolean(key));
                    break;

                case "cn.jpush.android.EXTRA":
                    // Inside the switch, continue moves on to the next bundle key, so an empty
                    // EXTRA adds nothing to the output.
                    if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                        LogUtils.iTag("JIGUANG >>", "This message has no Extra data");
                        continue;
                    }

                    try {
                        JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                        // Each top-level key of EXTRA becomes its own line; {"a":1} gives
                        // "key:cn.jpush.android.EXTRA, value: [a - 1]".
                        Iterator<String> it = json.keys();

                        while (it.hasNext()) {
                            String myKey = it.next();
                            sb.append("\nkey:").append(key)
                                    .append(", value: [")
                                    .append(myKey).append(" - ").append(json.optString(myKey))
                                    .append("]");
                        }
                    } catch (JSONException e) {
                        // A malformed EXTRA is logged and skipped; the other keys are still
                        // appended.
                        LogUtils.eTag("JIGUANG >>", "Get message extra JSON error!");
                    }
                    break;

                default:
                    // Every other key is read as a String, so a value of another type shows as
                    // null.
                    sb.append("\nkey:").append(key)
                            .append(", value:").append(bundle.getString(key));
                    break;
            }
        }
        return sb.toString();
    }
}
