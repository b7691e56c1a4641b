/*
 * Walks the message box in Robolectric. Messages are pushed into the test server with
 * server.pushTo, then the home dot, the categories in MessageTypeActivity and each category's
 * MessageActivity list are checked as they load. The tests cover paging at 15 a page with pull-up
 * for more, reading on tap, mark-all-read and clear behind a confirm dialog, accepting a share
 * offer, and recovery after a failed page. unreadAtServer checks server state alongside the rows,
 * and results between screens are passed by hand.
 */
package com.norratra.iot.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norratra.iot.R;
import com.norratra.iot.activity.MainActivity;
import com.norratra.iot.activity.MessageActivity;
import com.norratra.iot.activity.MessageTypeActivity;
import com.norratra.iot.base.App;
import com.norratra.iot.entity.User;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageJobsTest extends MessageSteps {

    /** J47: Home's message box opens the categories, filled from the server. */
    @Test
    public void messageBoxShowsCategories() {
        User me = signUp(newPhone(), "abc123");
        // One unread Alarm makes the home dot visible; the last argument is the JSON content the
        // rows read.
        server.pushTo(me.getUserId(), "Alarm", null, "gas!", "{\"deviceName\":\"X\"}");
        MainActivity main = launch(MainActivity.class);
        View dot = main.findViewById(R.id.ivMsgBoxStatus);
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        click(main, R.id.ivMsgBox);
        MessageTypeActivity types = follow(MessageTypeActivity.class);
        RecyclerView rv = types.findViewById(R.id.recyclerView);
        // Row 0 is the alarm category, with the unread tip and the emphasis mark; row 1 has
        // nothing unread.
        waitFor(() -> text(rv, 0, R.id.tips).equals(text(R.string.your_device_is_alarming)));
        assertEquals(text(R.string.alarm_message), text(rv, 0, R.id.messageType));
        assertTrue(shown(rv, 0, R.id.emphasize));
        assertEquals(text(R.string.there_has_not_unread_message), text(rv, 1, R.id.tips));
        assertFalse(shown(rv, 1, R.id.emphasize));
        // A category with no message yet opens an empty list.
        row(rv, 1).performClick();
        // The empty list still has one row: the tvTips row with the no-data text.
        MessageActivity empty = follow(MessageActivity.class);
        RecyclerView list = empty.findViewById(R.id.recyclerView);
        assertEquals(text(R.string.no_message_data), text(list, 0, R.id.tvTips));
    }

    /** J48: a category's list loads 15 a page, more on pull-up; tapping an unread row reads it. */
    @Test
    public void messageListPagesAndReadsTappedRow() {
        User me = signUp(newPhone(), "abc123");
        // Sixteen messages fill one page of 15 and leave one for the pull-up.
        for (int i = 0; i < 16; i++) {
            server.pushTo(me.getUserId(), "Alarm", null, "gas " + i, "{\"deviceName\":\"X\"}");
        }
        MessageTypeActivity types = launch(MessageTypeActivity.class);
        RecyclerView rv = types.findViewById(R.id.recyclerView);
        waitFor(() -> shown(rv, 0, R.id.emphasize));
        row(rv, 0).performClick();
        MessageActivity screen = follow(MessageActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> count(list) == 15);
        ((SmartRefreshLayout) screen.findViewById(R.id.refreshLayout)).autoLoadMore();
        // autoLoadMore fetches the second page, adding the 16th row.
        waitFor(() -> count(list) == 16);
        // Every Alarm row shows the same warning title and the whole scope, whatever text was
        // pushed.
        assertEquals(text(R.string.a_warning_signal_is_being_sent), text(list, 0, R.id.messageTitle));
        assertEquals(text(R.string.whole), text(list, 0, R.id.scope));
        row(list, 0).performClick();
        // A second tap within 800 ms is ignored.
        row(list, 1).performClick();
        // Only row 0 becomes read; row 1 must still be emphasized after settle(300).
        waitFor(() -> !shown(list, 0, R.id.emphasize));
        settle(300);
        assertTrue(shown(list, 1, R.id.emphasize));
        // 16 pushed minus the one read leaves 15 unread on the server.
        assertEquals(15, unreadAtServer());
        // Back hands the category its remaining unread state.
        screen.onBackPressed();
        // Back finishes the screen with a result carrying hasUnread true, since 15 messages remain
        // unread.
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertTrue(result.getBooleanExtra("hasUnread", false));
    }

    /** J49: "mark all read" after a confirm; the categories and the home dot follow on the way back. */
    @Test
    public void markAllReadClearsDots() {
        User me = signUp(newPhone(), "abc123");
        server.pushTo(me.getUserId(), "Alarm", null, "gas", "{\"deviceName\":\"X\"}");
        server.pushTo(me.getUserId(), "Alarm", null, "gas again", "{\"deviceName\":\"X\"}");
        MainActivity main = launch(MainActivity.class);
        View dot = main.findViewById(R.id.ivMsgBoxStatus);
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        click(main, R.id.ivMsgBox);
        // The categories screen is built from the intent Home started, under a controller kept
        // here so its lifecycle can be ended at the close.
        ActivityController<MessageTypeActivity> opened = Robolectric.buildActivity(MessageTypeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        MessageTypeActivity types = opened.get();
        RecyclerView rv = types.findViewById(R.id.recyclerView);
        waitFor(() -> shown(rv, 0, R.id.emphasize));
        row(rv, 0).performClick();
        MessageActivity screen = follow(MessageActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> count(list) == 2);
        click(screen, R.id.rightTop);
        // yes() confirms the dialog that mark all read opens.
        yes();
        waitFor(() -> !shown(list, 0, R.id.emphasize) && !shown(list, 1, R.id.emphasize));
        assertEquals(0, unreadAtServer());
        // With nothing unread, the button asks nothing.
        click(screen, R.id.rightTop);
        // The latest dialog is still the earlier confirm dialog; had the second click opened a new
        // one, it would be the latest and showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        screen.onBackPressed();
        // The message screen's result is handed to the categories by hand, which clears row 0's
        // mark.
        shadowOf(types).receiveResult(new Intent(app, MessageActivity.class), Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertFalse(shown(rv, 0, R.id.emphasize));
        // Home's dot is awaited after the categories screen is paused, stopped and destroyed, and
        // it must end INVISIBLE.
        opened.pause().stop().destroy();
        waitFor(() -> dot.getVisibility() == View.INVISIBLE);
    }

    /** J50: the clear button removes the listed messages after a confirm. */
    @Test
    public void clearEmptiesTheList() {
        User me = signUp(newPhone(), "abc123");
        // A DeviceMessage carries its details as JSON in the content: type Offline gives the
        // equipment_offline title, and customName gives the device text Hall.
        server.pushTo(me.getUserId(), "DeviceMessage", null, "{\"type\":\"Offline\",\"customName\":\"Hall\"}", null);
        MessageActivity screen = launch(MessageActivity.class, new Intent(app, MessageActivity.class).putExtra("messageType", "DeviceMessage"));
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> count(list) == 1 && text(list, 0, R.id.device).equals("Hall"));
        assertEquals(text(R.string.equipment_offline), text(list, 0, R.id.messageTitle));
        click(screen, R.id.fab);
        yes();
        // After clearing, row 0 is the tvTips empty row.
        waitFor(() -> row(list, 0).findViewById(R.id.tvTips) != null);
        assertEquals(0, unreadAtServer());
        // On an empty list the button asks nothing.
        click(screen, R.id.fab);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** J51: the recipient accepts a share from its message; the device shows under "Device share". */
    @Test
    public void acceptShareFromMessage() throws Exception {
        String ownerPhone = newPhone(), phone = newPhone();
        User me = signUp(phone, "abc123");
        // The home's room column is filled again when the cloud's rooms arrive; this one marks that.
        room("Den");
        // My token is saved before signing up the owner. It is then written back along with
        // userId, phoneNumber and currentUser so the app runs as me again.
        String myToken = App.prefs.getString("Authorization");
        signUp(ownerPhone, "abc123");
        String imei = imei(0);
        bind(imei);
        // The owner shares the device to my phone number.
        share(imei, phone);
        App.prefs.put("Authorization", myToken);
        App.prefs.put("userId", me.getUserId());
        App.prefs.put("phoneNumber", phone);
        App.currentUser = me;
        MainActivity main = launch(MainActivity.class);
        RecyclerView rooms = main.findViewById(R.id.roomListRcv);
        // Three rooms show, Den among them. Row 1 holds the devices shared with me, which is empty
        // for now.
        waitFor(() -> count(rooms) == 3);
        row(rooms, 1).performClick();
        waitFor(() -> main.findViewById(R.id.lvDeviceList) != null);
        RecyclerView shared = main.findViewById(R.id.lvDeviceList);
        assertEquals(text(R.string.there_is_no_one_share_device_with_you), text(shared, 0, R.id.explain));
        click(main, R.id.ivMsgBox);
        MessageTypeActivity types = follow(MessageTypeActivity.class);
        RecyclerView rv = types.findViewById(R.id.recyclerView);
        waitFor(() -> text(rv, 1, R.id.tips).equals(text(R.string.you_have_new_sharing_message)));
        row(rv, 1).performClick();
        MessageActivity screen = follow(MessageActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The offer row shows its circle, the control that accepts the offer.
        waitFor(() -> count(list) == 1 && shown(list, 0, R.id.circle));
        // A second list opened now will still show the offer as pending after it has been accepted
        // elsewhere.
        MessageActivity stale = launch(MessageActivity.class, new Intent(app, MessageActivity.class).putExtra("messageType", "ShareMessage"));
        RecyclerView staleList = stale.findViewById(R.id.recyclerView);
        waitFor(() -> count(staleList) == 1 && shown(staleList, 0, R.id.circle));
        row(list, 0).findViewById(R.id.circle).performClick();
        // Accepting turns the scope to accepted, clears the unread mark and adds the device to
        // Home's shared list.
        waitFor(() -> text(list, 0, R.id.scope).equals(text(R.string.accepted)));
        assertFalse(shown(list, 0, R.id.emphasize));
        waitFor(() -> row(shared, 0).findViewById(R.id.tvDeviceName) != null);
        // The same offer, accepted again from a screen opened before: the server refuses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row(staleList, 0).findViewById(R.id.circle).performClick();
        waitFor(() -> text(R.string.execute_fail).equals(lastToast()));
    }

    /** Clear: a page cleared away brings the next one; pending share offers (one listing no device) are kept. */
    @Test
    public void clearRefetchesAndKeepsPendingOffers() {
        User me = signUp(newPhone(), "abc123");
        // Sixteen alarms: clearing the first page of 15 leaves one, which the refetch shows.
        for (int i = 0; i < 16; i++) {
            server.pushTo(me.getUserId(), "Alarm", null, "gas " + i, "{\"deviceName\":\"X\"}");
        }
        // A DeviceShare offer with an empty params list is still pending, so clear keeps it; the
        // ShareReceive notice is removed.
        server.pushTo(me.getUserId(), "ShareMessage", null, "{\"type\":\"DeviceShare\",\"shareNickname\":\"Ann\",\"params\":[]}", null);
        server.pushTo(me.getUserId(), "ShareMessage", null, "{\"type\":\"ShareReceive\",\"nickname\":\"Bob\"}", null);
        MessageActivity alarms = launch(MessageActivity.class, new Intent(app, MessageActivity.class).putExtra("messageType", "Alarm"));
        RecyclerView list = alarms.findViewById(R.id.recyclerView);
        waitFor(() -> count(list) == 15);
        click(alarms, R.id.fab);
        yes();
        waitFor(() -> count(list) == 1 && text(list, 0, R.id.messageTitle).equals(text(R.string.a_warning_signal_is_being_sent)));
        MessageActivity shares = launch(MessageActivity.class, new Intent(app, MessageActivity.class).putExtra("messageType", "ShareMessage"));
        RecyclerView offers = shares.findViewById(R.id.recyclerView);
        waitFor(() -> count(offers) == 2);
        // Newest first: Bob's notice is row 0 and Ann's offer is row 1.
        assertEquals(text(R.string.someone_accept_your_device, "Bob"), text(offers, 0, R.id.messageTitle));
        assertEquals(text(R.string.someone_shared_device_to_you, "Ann"), text(offers, 1, R.id.messageTitle));
        click(shares, R.id.fab);
        yes();
        // Only the pending offer survives, still showing its accept circle.
        waitFor(() -> count(offers) == 1 && shown(offers, 0, R.id.circle));
    }

    /** Clear of fewer than a page (a pending offer stays): the page fetched again shows it once. */
    @Test
    public void clearOfPartOfAPageShowsKeptOfferOnce() {
        User me = signUp(newPhone(), "abc123");
        // Pushed oldest first: Eve, then Ann's pending offer, then 14 notices from Bob, 16 in all.
        // The first page holds Bob's 14 and Ann, which leaves Eve for page two.
        server.pushTo(me.getUserId(), "ShareMessage", null, "{\"type\":\"ShareReceive\",\"nickname\":\"Eve\"}", null);
        server.pushTo(me.getUserId(), "ShareMessage", null, "{\"type\":\"DeviceShare\",\"shareNickname\":\"Ann\"}", null);
        for (int i = 0; i < 14; i++) {
            server.pushTo(me.getUserId(), "ShareMessage", null, "{\"type\":\"ShareReceive\",\"nickname\":\"Bob\"}", null);
        }
        MessageActivity shares = launch(MessageActivity.class, new Intent(app, MessageActivity.class).putExtra("messageType", "ShareMessage"));
        RecyclerView offers = shares.findViewById(R.id.recyclerView);
        waitFor(() -> count(offers) == 15);
        click(shares, R.id.fab);
        yes();
        // The wait ends on any count between 1 and 15, and the count must be exactly 2: Ann kept
        // and Eve fetched, with Ann not listed twice.
        waitFor(() -> count(offers) > 1 && count(offers) < 15);
        assertEquals(2, count(offers));
        assertEquals(text(R.string.someone_shared_device_to_you, "Ann"), text(offers, 0, R.id.messageTitle));
        assertEquals(text(R.string.someone_accept_your_device, "Eve"), text(offers, 1, R.id.messageTitle));
    }

    /** A page lost to a network error comes with the next pull-up. */
    @Test
    public void pageThatFailedLoadsOnTheNextPullUp() throws IOException {
        User me = signUp(newPhone(), "abc123");
        for (int i = 0; i < 16; i++) {
            server.pushTo(me.getUserId(), "Alarm", null, "gas " + i, "{\"deviceName\":\"X\"}");
        }
        MessageActivity screen = launch(MessageActivity.class, new Intent(app, MessageActivity.class).putExtra("messageType", "Alarm"));
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        SmartRefreshLayout refresh = screen.findViewById(R.id.refreshLayout);
        waitFor(() -> count(list) == 15);
        // The next page request fails, and its toast names message_detail.
        cloudUnreachable();
        refresh.autoLoadMore();
        waitFor(() -> text(R.string.get_something_fail, text(R.string.message_detail)).equals(lastToast()));
        // With serverUrl restored and settle(1500) passed, the same pull-up must fetch the 16th
        // row, so the failed page was not counted as loaded.
        App.prefs.put("serverUrl", server.baseUrl());
        settle(1500);
        refresh.autoLoadMore();
        waitFor(() -> count(list) == 16);
    }

    private int unreadAtServer() {
        // Asks the server for its unread count through cloudApi, used next to the rows to prove
        // that reads and clears reached the server.
        return call(a -> cloudApi.getUnreadCount(a));
    }
}
