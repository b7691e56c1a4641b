/*
 * Drives DeviceOperationActivity, the control screen opened from the home list or launched
 * directly with a DeviceInfos extra, across device types. The type id picks the fragment shown
 * first. The gas detector, the curtain and the battery-powered detectors are then operated against
 * the cloud, whose curtain state closed reads back and whose bindings unbindAll removes. gap reads
 * the drawn curtain position as the left curtain picture's right margin, which is 0 when closed
 * and grows as the curtain opens.
 */
package com.norratra.iot.device;

import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norratra.iot.R;
import com.norratra.iot.activity.DeviceOperationActivity;
import com.norratra.iot.activity.MainActivity;
import com.norratra.iot.entity.DeviceInfos;
import com.norratra.iot.fragment.GasDetectorOperationFragment;
import com.norratra.iot.fragment.HomeFragment;
import com.norratra.iot.fragment.NoSupportDeviceTypeFragment;
import com.norratra.iot.fragment.PowerDrivenCurtainFragment;
import com.norratra.iot.fragment.SmokeDetectorFragment;

import org.junit.Test;


import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class OperationJobsTest extends DeviceJobs {

    static int gap(DeviceOperationActivity screen) {
        // The left curtain view's params must be ConstraintLayout params, or the cast throws.
        return ((ConstraintLayout.LayoutParams) screen.findViewById(R.id.ivLeftCurtain).getLayoutParams()).rightMargin;
    }

    @Test
    public void eachDeviceTypeOpensItsControlScreen() throws Exception {
        String curtain = curtain();
        // The test relies on the home list keeping binding order, so positions 0 to 4 follow the
        // arguments.
        home(imei(0), imei(1), imei(2), imei(3), curtain);
        assertTrue(shown(open(0)) instanceof GasDetectorOperationFragment);
        assertTrue(shown(open(1)) instanceof SmokeDetectorFragment);
        assertTrue(shown(open(2)) instanceof SmokeDetectorFragment);
        DeviceOperationActivity door = open(3);
        assertTrue(shown(door) instanceof NoSupportDeviceTypeFragment);
        // The unsupported screen names the device's type id, BMC01 for the fourth device.
        assertEquals(text(R.string.no_support_the_device_operation_of_this_type, "BMC01"), text(door.findViewById(R.id.errorMsg).getRootView(), R.id.errorMsg));
        assertTrue(shown(open(4)) instanceof PowerDrivenCurtainFragment);
    }

    @Test
    public void curtainMovesOnCommandsAndShowsTheDevicesPosition() throws Exception {
        String curtain = curtain();
        home(curtain);
        DeviceOperationActivity screen = open(0);
        assertEquals("电动窗帘", text(screen.getWindow().getDecorView(), R.id.topTitle));
        assertEquals(text(R.string.the_device_has_connected), text(screen.getWindow().getDecorView(), R.id.connectionState));
        // A fresh curtain is drawn closed, with margin 0.
        assertEquals(0, gap(screen));
        screen.findViewById(R.id.btnOpen).performClick();
        waitFor(() -> gap(screen) > 0);
        // Once open, the device reports its position (push UpdateStatus); a screen opened now draws the loaded position.
        waitFor(() -> closed(curtain) == 0);
        DeviceOperationActivity other = open(0);
        int open = gap(other);
        // The first screen catches up with the value the second loaded, so both show the same
        // position.
        waitFor(() -> gap(screen) == open);
        // Closed from the other screen: once the device reports it fully closed, this one shows it so.
        other.findViewById(R.id.btnClose).performClick();
        waitFor(() -> closed(curtain) == 100);
        // 100 reported closed, and the first screen follows to margin 0 without being touched.
        waitFor(() -> gap(screen) == 0);
        unbindAll(curtain);
        // After the unbind, a command from the still-open screen must fail.
        screen.findViewById(R.id.btnClose).performClick();
        waitFor(() -> text(R.string.execute_command_fail).equals(lastToast()));
    }

    @Test
    public void gasDetectorTestAlarmsAndRefusesTheValveUntilSilenced() {
        String gas = imei(0);
        home(gas);
        DeviceOperationActivity screen = open(0);
        View root = screen.getWindow().getDecorView();
        assertTrue(screen.findViewById(R.id.btnTest).isEnabled());
        screen.findViewById(R.id.btnTest).performClick();
        waitFor(() -> text(R.string.testing).equals(text(root, R.id.tvDeviceState)));
        assertEquals(text(R.string.executed), lastToast());
        // The device alarms for the test (push Alarm).
        waitFor(() -> text(root, R.id.tvMessage).contains("报警（测试）"));
        assertEquals(text(R.string.your_device_is_alarming), text(root, R.id.tvDeviceState));
        screen.findViewById(R.id.btnOpenValve).performClick();
        // The valve command is refused while the detector alarms; after silencing, the same
        // command succeeds.
        waitFor(() -> text(R.string.execute_command_fail).equals(lastToast()));
        screen.findViewById(R.id.btnSilence).performClick();
        waitFor(() -> text(R.string.executed).equals(lastToast()));
        screen.findViewById(R.id.btnOpenValve).performClick();
        waitFor(() -> text(R.string.executed).equals(lastToast()));
    }

    @Test
    public void detectorsShowTheirBatteryAndGoBack() {
        home(imei(1), imei(2));
        DeviceOperationActivity smoke = open(0);
        assertEquals(text(R.string.enough), text(smoke.getWindow().getDecorView(), R.id.tvEventState));
        assertEquals("烟雾报警器", text(smoke.getWindow().getDecorView(), R.id.tvTitle));
        smoke.findViewById(R.id.back).performClick();
        // back finishes the activity instead of leaving it in the stack.
        assertTrue(smoke.isFinishing());
        DeviceOperationActivity contact = open(1);
        // The second device reports low battery and asks for it to be changed.
        assertEquals(text(R.string.low), text(contact.getWindow().getDecorView(), R.id.tvEventState));
        assertEquals(text(R.string.please_change_battery_power_in_time), text(contact.getWindow().getDecorView(), R.id.tvDeviceBindState));
    }

    DeviceOperationActivity screenFor(String typeId, String deviceName) {
        DeviceInfos device = new DeviceInfos();
        device.setDeviceTypeId(typeId);
        device.setDeviceName(deviceName);
        device.setCustomName("dev");
        device.setStatus("ONLINE");
        // The DeviceInfos is passed as the "deviceInfos" extra, standing in for a home-list tap.
        DeviceOperationActivity screen = launch(DeviceOperationActivity.class,
                new Intent(app, DeviceOperationActivity.class).putExtra("deviceInfos", device));
        // A short settle lets the fragment be added before callers check it.
        settle(100);
        return screen;
    }

    @Test
    public void typeIdPicksTheScreenAndWhatItLoadsFirst() {
        // Signed up first, so the screens' cloud requests act for a signed-in user.
        signUp(newPhone(), "abc123");
        for (String remote : new String[]{"YK-828V", "YK101W"}) {
            assertTrue(shown(screenFor(remote, "AB01")) instanceof GasDetectorOperationFragment);
        }
        for (String other : new String[]{"YK100", "ZEV01", "WZJ01", "DXX01", "BCO01"}) {
            assertTrue(shown(screenFor(other, "AB01")) instanceof NoSupportDeviceTypeFragment);
        }
        // A null type id adds no fragment at all.
        assertTrue(screenFor(null, "AB01").getSupportFragmentManager().getFragments().isEmpty());
        // Without a product key the buttons wait for the device's details, and stay off if there are none.
        DeviceOperationActivity gas = screenFor("BRQ01", imei(0));
        waitFor(() -> gas.findViewById(R.id.btnTest) != null && gas.findViewById(R.id.btnTest).isEnabled());
        DeviceOperationActivity remote = screenFor("YK-828V", "AB02");
        waitFor(() -> text(R.string.get_device_info_fail).equals(lastToast()));
        // The unknown name AB02 gets the failure toast, and the test button stays disabled.
        assertFalse(remote.findViewById(R.id.btnTest).isEnabled());
        // A curtain whose state cannot be read is left at once.
        DeviceOperationActivity curtain = screenFor("ZDJ01", "AB03");
        waitFor(curtain::isFinishing);
        // The message is the generic failure text formatted with the curtain-state wording.
        assertEquals(text(R.string.get_something_fail, text(R.string.curtain_state)), lastToast());
    }

    int closed(String curtain) {
        Integer[] state = call(a -> cloudApi.getDeviceStatusArray(curtain, a));
        // Slot 0 of the status array is 0 once opened and 100 once closed, as the waits above
        // show; an empty array throws.
        return state[0];
    }

    void unbindAll(String... names) {
        // Unbinds through the cloud directly, bypassing the UI; a null result fails the test.
        assertNotNull(call(a -> cloudApi.unbindDevices(Arrays.asList(names), a)));
    }
}
