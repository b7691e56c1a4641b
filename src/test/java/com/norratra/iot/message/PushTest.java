/*
 * Checks that cloud pushes addressed to the signed-in user reach the app: some post notifications
 * on an existing channel and light the home message dot, and others change the open device screen.
 * Each test signs up a fresh user, launches MainActivity and then drives the server's pushTo with
 * a type, an optional title, a body and optional extras. The checks poll with waitFor, because
 * delivery is asynchronous. openDevice finds a device row by its name and follows the screen that
 * opens from it.
 */
package com.norratra.iot.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norratra.iot.R;
import com.norratra.iot.activity.DeviceOperationActivity;
import com.norratra.iot.activity.MainActivity;
import com.norratra.iot.activity.MessageTypeActivity;
import com.norratra.iot.entity.User;

import org.junit.Test;

import cn.jpush.android.api.JPushInterface;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes from the cloud, pulled by the JPush client for the signed-in user, reach their screens. */
public class PushTest extends MessageSteps {

    /** Device, share and plain pushes post notifications on the app's channel and light the home dot. */
    @Test
    public void pushesNotifyAndLightTheDot() {
        User me = signUp(newPhone(), "abc123");
        MainActivity main = launch(MainActivity.class);
        View dot = main.findViewById(R.id.ivMsgBoxStatus);
        settle(500);
        // The dot must start hidden, or the later wait for VISIBLE would prove nothing.
        assertEquals(View.INVISIBLE, dot.getVisibility());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // A device message of a kind the app does not know, or not JSON, lights the dot only.
        server.pushTo(me.getUserId(), "DeviceMessage", null, "{\"type\":\"Rebooted\",\"customName\":\"Hall\"}", null);
        server.pushTo(me.getUserId(), "DeviceMessage", null, "Hall rebooted", null);
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        // The extra settle gives any late notification from the two unhandled pushes time to
        // appear before the count of zero is checked.
        settle(1500);
        assertEquals(0, notifications.size());
        server.pushTo(me.getUserId(), "DeviceMessage", null, "{\"type\":\"Offline\",\"time\":\"10:00\",\"customName\":\"Hall\"}", null);
        server.pushTo(me.getUserId(), "ShareMessage", null, "{\"type\":\"DeviceShare\",\"shareNickname\":\"Ann\"}", null);
        server.pushTo(me.getUserId(), "News", "Hello", "World", null);
        // The first two pushes posted nothing, so a count of exactly 3 means each of these three
        // pushes posted one notification.
        waitFor(() -> notifications.size() == 3);
        List<String> texts = new ArrayList<>();
        for (Notification n : notifications.getAllNotifications()) {
            // Every notification's channel must already be registered with the
            // NotificationManager.
            assertNotNull(manager.getNotificationChannel(n.getChannelId()));
            texts.add(n.extras.getString(Notification.EXTRA_TEXT));
        }
        // The offline template takes the user's nickname, the pushed time and the pushed device
        // name, in that order.
        assertTrue(texts.contains(text(R.string.device_offline_message_template, me.getNickName(), "10:00", "Hall")));
        assertTrue(texts.contains(text(R.string.share_message_template, "Ann")));
        assertTrue(texts.contains("World"));
        // Tapping one of these, or one JPush shows itself, opens the message categories.
        assertEquals(MessageTypeActivity.class.getName(), shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        // Notification id 7 is arbitrary. The app must open MessageTypeActivity whatever id JPush
        // reports.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName()).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7));
        follow(MessageTypeActivity.class);
    }

    /** Alarm and status pushes reach the open gas detector screen; a position push moves the curtain. */
    @Test
    public void pushesReachDeviceScreens() throws Exception {
        User me = signUp(newPhone(), "abc123");
        bind(imei(0));
        String curtain = curtain();
        bind(curtain);
        MainActivity main = launch(MainActivity.class);
        DeviceOperationActivity detector = openDevice(main, "燃气探测器");
        // The test button makes the device raise an alarm, which shows on this screen and also
        // lights the dot on MainActivity, which stays underneath.
        click(detector, R.id.btnTest);
        TextView state = detector.findViewById(R.id.tvDeviceState);
        waitFor(() -> text(R.string.your_device_is_alarming).equals(state.getText().toString()));
        assertTrue(((TextView) detector.findViewById(R.id.tvMessage)).getText().toString().contains("报警"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivMsgBoxStatus).getVisibility());
        // A Normal push with a quoted frame string and empty extras must bring the detector's
        // state back to ready.
        server.pushTo(me.getUserId(), "Normal", null, "\"FAFA010102AFAF\"", "{\"extras\":\"\"}");
        waitFor(() -> text(R.string.ready).equals(state.getText().toString()));
        DeviceOperationActivity curtainScreen = openDevice(main, "电动窗帘");
        waitFor(() -> curtainScreen.findViewById(R.id.ivLeftCurtain) != null);
        View left = curtainScreen.findViewById(R.id.ivLeftCurtain);
        // The left curtain starts with a right margin of 0. An UpdateStatus push for this device's
        // id with a percentage must widen it.
        assertEquals(0, ((ConstraintLayout.LayoutParams) left.getLayoutParams()).rightMargin);
        server.pushTo(me.getUserId(), "UpdateStatus", curtain, "{\"deviceStatusValue\":\"40%\"}", null);
        waitFor(() -> ((ConstraintLayout.LayoutParams) left.getLayoutParams()).rightMargin > 0);
    }

    private DeviceOperationActivity openDevice(MainActivity main, String name) {
        waitFor(() -> main.findViewById(R.id.lvDeviceList) != null);
        RecyclerView devices = main.findViewById(R.id.lvDeviceList);
        // A one-element array lets the lambda record the index, because a lambda cannot assign a
        // local variable. If several rows match, the last one wins, since the loop does not break.
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < count(devices); i++) {
                if (name.equals(text(devices, i, R.id.tvDeviceName))) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        });
        // Clicking the row must start DeviceOperationActivity. follow then returns that activity,
        // or fails the test.
        row(devices, at[0]).performClick();
        return follow(DeviceOperationActivity.class);
    }
}
