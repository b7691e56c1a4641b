/*
 * Drives the home tab of MainActivity for signed-up users. It covers the device list with its
 * state text and unread dot, weather from a location fix, the theme dialog, renaming devices,
 * rooms including the shared-devices room, the empty-home prompts, and loading a second page by
 * scrolling. The AMap SDK has no position under Robolectric, so locate hands a fix straight to
 * HomeFragment's non-public locationListener, and the weather and the family status screen depend
 * on that fix. Several tests switch users through DeviceJobs sessions before launching, and the
 * user current at launch is the one whose home is shown.
 */
package com.norratra.iot.device;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.norratra.iot.R;
import com.norratra.iot.activity.DeviceListActivity;
import com.norratra.iot.activity.DeviceOperationActivity;
import com.norratra.iot.activity.FamilyStatusActivity;
import com.norratra.iot.activity.MainActivity;
import com.norratra.iot.base.App;
import com.norratra.iot.fragment.DeviceListFragment;
import com.norratra.iot.fragment.HomeFragment;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeJobsTest extends DeviceJobs {

    /**
     * The AMap SDK's positioning needs a device and its server: the test hands the registered
     * listener a fix, as the SDK does, after the SDK's own first one (a refusal here, no location
     * permission) so that the latter cannot follow and replace it.
     */
    static void locate(HomeFragment home, String province, String city) throws Exception {
        waitFor(() -> App.cache.containsKey("aMapLocation"));
        // The listener is looked up by field name, so renaming the field in HomeFragment makes
        // getDeclaredField throw NoSuchFieldException; setAccessible lets a non-public field be
        // read.
        Field listener = HomeFragment.class.getDeclaredField("locationListener");
        listener.setAccessible(true);
        AMapLocation fix = new AMapLocation("lbs");
        fix.setProvince(province);
        fix.setCity(city);
        // The district is fixed, so the family status address always ends with it.
        fix.setDistrict("南山区");
        ((AMapLocationListener) listener.get(home)).onLocationChanged(fix);
    }

    static RecyclerView devices(HomeFragment home) {
        return home.getView().findViewById(R.id.lvDeviceList);
    }

    @Test
    public void homeShowsDevicesUnreadDotAndWeatherOfTheFix() throws Exception {
        signUp(newPhone(), "abc123");
        String gas = imei(0), smoke = imei(1);
        bind(gas, smoke);
        // The alarm message is pushed before MainActivity starts, so it is already unread when
        // home loads, and the unread dot must appear.
        server.pushTo(App.currentUser.getUserId(), "Alarm", null, "燃气报警", "{\"deviceName\":\"" + gas + "\"}");
        MainActivity main = launch(MainActivity.class);
        HomeFragment home = tab(main, 0);
        // devices(home) is checked for null before its adapter is read.
        waitFor(() -> devices(home) != null && devices(home).getAdapter().getItemCount() == 2);
        assertEquals("燃气探测器", text(row(devices(home), 0), R.id.tvDeviceName));
        assertEquals(text(R.string.online), text(row(devices(home), 0), R.id.tvDeviceState));
        // The second device shows battery wording (quantity followed by enough) where the first
        // shows online, so the state column differs by device type.
        assertEquals(text(R.string.energy_quantity) + text(R.string.enough), text(row(devices(home), 1), R.id.tvDeviceState));
        waitFor(() -> home.getView().findViewById(R.id.ivMsgBoxStatus).getVisibility() == View.VISIBLE);
        assertEquals(3, home.horizontalScenes.size());

        locate(home, "广东省", "深圳市");
        // The wait ends only when the weather has filled the degree and the address starts with
        // the fix's province and city.
        waitFor(() -> !text(home.getView(), R.id.tvDegree).isEmpty() && text(home.getView(), R.id.tvAddress).startsWith("广东省深圳市"));
        assertTrue(text(home.getView(), R.id.tvDegree).matches("\\d+"));
        assertTrue(text(home.getView(), R.id.tvParams).matches("Air \\d+ +Humidity \\d+"));
    }

    @Test
    public void temperatureOpensFamilyStatusOnceWeatherIsIn() throws Exception {
        signUp(newPhone(), "abc123");
        MainActivity main = launch(MainActivity.class);
        HomeFragment home = tab(main, 0);
        settle(500);
        // No weather yet: the tap is ignored; a city the weather service does not know leaves it so.
        locate(home, "火星省", "乌有市");
        // The lookup for the unknown city has time to answer before the tap, so the ignored tap
        // reflects missing weather, not a request still pending.
        settle(1000);
        home.getView().findViewById(R.id.tvDegree).performClick();
        // No activity was started, so the tap had no effect.
        assertNull(shadowOf(app).getNextStartedActivity());
        locate(home, "广东省", "深圳市");
        waitFor(() -> !text(home.getView(), R.id.tvDegree).isEmpty());
        home.getView().findViewById(R.id.tvDegree).performClick();
        FamilyStatusActivity status = follow(FamilyStatusActivity.class);
        // The family status screen repeats home's degree and shows an address made of province,
        // city and the fixed district.
        assertEquals(text(home.getView(), R.id.tvDegree), text(status.getWindow().getDecorView(), R.id.tvDegree));
        assertEquals("广东省深圳市南山区", text(status.getWindow().getDecorView(), R.id.tvAddress));
        assertTrue(text(status.getWindow().getDecorView(), R.id.tvAirExponentExplain).startsWith(text(R.string.air_quality)));
    }

    @Test
    public void themeDialogChangesAndKeepsTheBackground() {
        signUp(newPhone(), "abc123");
        MainActivity main = launch(MainActivity.class);
        HomeFragment home = tab(main, 0);
        settle(300);
        home.getView().findViewById(R.id.ivHomeTheme).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView themes = dialog.findViewById(R.id.themeRcv);
        // Four themes are offered; index 2 is the third, saved as "bg_theme3", so the stored names
        // count from 1.
        assertEquals(4, themes.getAdapter().getItemCount());
        row(themes, 2).performClick();
        // Choosing a theme closes the dialog at once, and the choice is kept in prefs beyond the
        // dialog.
        assertFalse(dialog.isShowing());
        assertEquals("bg_theme3", App.prefs.getString("themeName"));
    }

    @Test
    public void renameDeviceFromHomeList() {
        signUp(newPhone(), "abc123");
        bind(imei(2));
        MainActivity main = launch(MainActivity.class);
        HomeFragment home = tab(main, 0);
        waitFor(() -> devices(home) != null && devices(home).getAdapter().getItemCount() == 1);
        row(devices(home), 0).findViewById(R.id.tvDeviceName).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edtContent);
        // The dialog opens with the device's current name.
        assertEquals("干接点开关", name.getText().toString());
        name.setText("lamp_");
        dialog.findViewById(R.id.tvYes).performClick();
        // A name ending in an underscore is refused with the special-symbol tip, and the dialog
        // stays open.
        assertEquals(text(R.string.maybe_contains_special_symbol_retry_please), text(dialog.getWindow().getDecorView(), R.id.tvTips));
        name.setText("  ");
        dialog.findViewById(R.id.tvYes).performClick();
        // A blank-only name gets the set-name tip instead.
        assertEquals(text(R.string.set_device_name), text(dialog.getWindow().getDecorView(), R.id.tvTips));
        name.setText("客厅灯_1");
        // This name is accepted although it also contains an underscore.
        dialog.findViewById(R.id.tvYes).performClick();
        // Accepting closes the dialog, and the list row changes once the rename is stored.
        assertFalse(dialog.isShowing());
        waitFor(() -> "客厅灯_1".equals(text(row(devices(home), 0), R.id.tvDeviceName)));
    }

    @Test
    public void renameDeviceInARoom() throws Exception {
        signUp(newPhone(), "abc123");
        String gas = imei(0), lamp = imei(2);
        bind(gas, lamp);
        room("客厅", lamp);
        MainActivity main = launch(MainActivity.class);
        HomeFragment home = tab(main, 0);
        RecyclerView rooms = home.getView().findViewById(R.id.roomListRcv);
        // Three room entries: all devices at 0, the shared room at 1 and the room made here at 2,
        // as the other tests also read them.
        waitFor(() -> rooms.getAdapter().getItemCount() == 3 && devices(home) != null);
        row(rooms, 2).performClick();
        // Switching rooms reloads the list, so the wait covers both the title and the row
        // contents.
        waitFor(() -> "客厅".equals(text(home.getView(), R.id.tvRoomName)) && "干接点开关".equals(text(row(devices(home), 0), R.id.tvDeviceName)));
        row(devices(home), 0).findViewById(R.id.tvDeviceName).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtContent)).setText("客厅灯");
        dialog.findViewById(R.id.tvYes).performClick();
        waitFor(() -> "客厅灯".equals(text(row(devices(home), 0), R.id.tvDeviceName)));
        // Back in the all-devices room the rename shows too, with the gas detector first and the
        // renamed lamp second.
        row(rooms, 0).performClick();
        assertEquals("燃气探测器", text(row(devices(home), 0), R.id.tvDeviceName));
        assertEquals("客厅灯", text(row(devices(home), 1), R.id.tvDeviceName));
    }

    @Test
    public void pullToRefreshKeepsOneLocationClient() {
        signUp(newPhone(), "abc123");
        MainActivity main = launch(MainActivity.class);
        HomeFragment home = tab(main, 0);
        waitFor(() -> App.cache.containsKey("aMapLocation"));
        // Each location client binds the SDK's location service until it is destroyed.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        Object fix = App.cache.get("aMapLocation");
        ((SmartRefreshLayout) home.getView().findViewById(R.id.refreshLayout)).autoRefresh();
        // The refresh locates again: a new client's first fix.
        waitFor(() -> App.cache.get("aMapLocation") != fix);
        // Equal counts mean the refresh replaced the client instead of binding a second one beside
        // it.
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void roomsShowTheirDevicesAndThoseSharedWithMe() throws Exception {
        signUp(newPhone(), "abc123");
        String theirs = imei(0);
        bind(theirs);
        // The owner's session is saved before the second signUp replaces the current user.
        Object[] owner = session();
        signUp(newPhone(), "abc123");
        String mine = imei(2);
        bind(mine);
        room("厨房", mine);
        Object[] me = session();
        // share ends by accepting as me, so me is current when MainActivity launches below.
        share(owner, me, theirs);
        MainActivity main = launch(MainActivity.class);
        HomeFragment home = tab(main, 0);
        RecyclerView rooms = home.getView().findViewById(R.id.roomListRcv);
        waitFor(() -> rooms.getAdapter().getItemCount() == 3 && devices(home) != null);

        row(rooms, 1).performClick();
        // The shared room lists only the owner's device.
        waitFor(() -> devices(home).getAdapter().getItemCount() == 1 && text(row(devices(home), 0), R.id.tvDeviceName).equals("燃气探测器"));
        assertEquals(text(R.string.device_share), text(home.getView(), R.id.tvRoomName));
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        row(devices(home), 0).findViewById(R.id.tvDeviceName).performClick();
        // Tapping a shared device's name opens no rename dialog: the latest dialog is still the
        // same object.
        assertTrue(ShadowDialog.getLatestDialog() == before);
        row(devices(home), 0).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceOperationActivity.class.getName(), open.getComponent().getClassName());
        // The default passed is true, so false here means the extra was set to false for a shared
        // device.
        assertFalse(open.getBooleanExtra("canShare", true));

        row(rooms, 2).performClick();
        waitFor(() -> "厨房".equals(text(home.getView(), R.id.tvRoomName)) && devices(home).getAdapter().getItemCount() == 1
                && text(row(devices(home), 0), R.id.tvDeviceName).equals("干接点开关"));
        row(devices(home), 0).performClick();
        // The user's own device in their room gets true, or no extra at all, given the default.
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("canShare", true));
    }

    @Test
    public void emptyHomeOffersAddingAndEmptyRoomsSayWhy() throws Exception {
        signUp(newPhone(), "abc123");
        // A room with an empty device list, so the room exists but holds nothing.
        room("书房", "");
        main = launch(MainActivity.class);
        HomeFragment home = tab(main, 0);
        RecyclerView rooms = home.getView().findViewById(R.id.roomListRcv);
        waitFor(() -> rooms.getAdapter().getItemCount() == 3);
        settle(300);
        View prompt = home.getView().findViewById(R.id.llAddFirstWifiDevice);
        // isShown needs the view and all its parents visible, so the prompt is really on screen
        // for a home with no devices.
        assertTrue(prompt.isShown());
        prompt.performClick();
        assertEquals(DeviceListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        row(rooms, 1).performClick();
        waitFor(() -> devices(home) != null && row(devices(home), 0).findViewById(R.id.explain) != null);
        // An empty room shows one explanatory row instead of devices, and the text differs between
        // the shared room and a room the user made.
        assertEquals(text(R.string.there_is_no_one_share_device_with_you), text(row(devices(home), 0), R.id.explain));
        row(rooms, 2).performClick();
        waitFor(() -> text(R.string.this_room_has_not_add_any_device).equals(text(row(devices(home), 0), R.id.explain)));
        DeviceListFragment deviceTab = DeviceTabJobsTest.deviceTab(main);
        // The device tab shows its own empty tip.
        assertEquals(text(R.string.has_not_bind_device_yet), text(deviceTab.getView(), R.id.tvTips));
    }

    @Test
    public void scrollingToTheEndOfAllDevicesLoadsTheNextPage() {
        signUp(newPhone(), "abc123");
        bind(DeviceTabJobsTest.gsm(21));
        main = launch(MainActivity.class);
        HomeFragment home = tab(main, 0);
        waitFor(() -> devices(home) != null && devices(home).getAdapter().getItemCount() == 20);
        settle(300);
        // Position 19 is the last row of the first page; scrolling to it triggers the next page,
        // bringing the count to 21.
        devices(home).smoothScrollToPosition(19);
        // The pause lets the smooth scroll run its frames on the paused looper before the wait.
        settle(1000);
        waitFor(() -> devices(home).getAdapter().getItemCount() == 21);
    }
}
