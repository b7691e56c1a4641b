/*
 * Drives the add-device journeys screen by screen against the test server. Each test signs up a
 * user, opens home, picks a type from the grid and goes through the pre-bind screen's fragments:
 * guide, manual IMEI, scan, confirm, Wi-Fi setup and connecting. It then checks what home shows.
 * Screens the app starts are built by open, whose controllers are kept in opened so close can
 * destroy them and a test can recreate one. click idles the main looper after every tap so that
 * posted work has run before the next assertion. Tests steer and observe the flow through
 * App.prefs, App.cache and App.deviceTypes.
 */
package com.norratra.iot.adddevice;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norratra.iot.AppTestBase;
import com.norratra.iot.R;
import com.norratra.iot.activity.AddDeviceConfirmActivity;
import com.norratra.iot.activity.DeviceListActivity;
import com.norratra.iot.activity.DeviceOperationActivity;
import com.norratra.iot.activity.MainActivity;
import com.norratra.iot.activity.PreBindDeviceActivity;
import com.norratra.iot.activity.VerifyMobilePhoneNumberActivity;
import com.norratra.iot.base.App;
import com.norratra.iot.entity.DeviceType;
import com.norratra.iot.fragment.ConfirmFragment;
import com.norratra.iot.fragment.GuideFragment;
import com.norratra.iot.fragment.WifiConnectFragment;
import com.norratra.iot.service.GetDeviceTypesService;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J21-J25: starting "add device", GSM devices by IMEI or QR code, Wi-Fi devices (a curtain, a remote), the home scanner. */
public class AddDeviceTest extends AppTestBase {

    /**
     * Controllers in the order their screens were opened, so the last one is the newest. JUnit
     * makes a new test instance per test, so each test starts with an empty list.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Test
    public void eachEntryOpensTheTypeGridWhoseFilteredItemsOpenTheirGuide() {
        signUp(newPhone(), "abc123");
        MainActivity main = launch(MainActivity.class);
        // Home finds no device types yet and, after a while, has them fetched.
        Robolectric.buildIntentService(GetDeviceTypesService.class,
                started(shadowOf(app)::getNextStartedService, GetDeviceTypesService.class)).handleIntent();
        // The grid is only filled once the service has stored the types in App.deviceTypes, so
        // nothing goes on before that.
        waitFor(() -> !App.deviceTypes.isEmpty());
        // Id 0 makes click tap the given view itself. This is the first of three entries, each of
        // which must start the type list.
        click(main.findViewById(R.id.llAddFirstWifiDevice), 0);
        follow(DeviceListActivity.class);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Settles after the tab change so that the second tab's add button is in place before it
        // is tapped.
        settle(100);
        click(main, R.id.ivAdd);
        follow(DeviceListActivity.class);
        DeviceListActivity list = addDevice(main);
        GridView grid = list.findViewById(R.id.gvDeviceList);
        // With no keyword, the grid shows every fetched type.
        assertEquals(App.deviceTypes.size(), grid.getAdapter().getCount());
        // The keyword narrows the grid as it grows: the shorter keyword keeps two types and the
        // longer one only one.
        type(list, R.id.edtKeyword, "遥控");
        assertEquals(2, grid.getAdapter().getCount());
        type(list, R.id.edtKeyword, "遥控器");
        assertEquals(1, grid.getAdapter().getCount());
        type(list, R.id.edtKeyword, "门磁");
        assertEquals(1, grid.getAdapter().getCount());
        // Picking a type passes its id to the bind screen in the deviceTypeId extra, and the bind
        // screen opens on its guide.
        PreBindDeviceActivity bind = pickType(list, "门磁");
        assertEquals("BMC01", bind.getIntent().getStringExtra("deviceTypeId"));
        assertTrue(top(bind) instanceof GuideFragment);
        // Clearing the keyword brings back the full list.
        type(list, R.id.edtKeyword, "");
        assertEquals(App.deviceTypes.size(), grid.getAdapter().getCount());
    }

    @Test
    public void weChatUserWithoutPhoneIsAskedToBindOneFirst() {
        MainActivity main = home();
        // Login type 3 and no mobile number make a user without a bound phone. The add-device
        // entry then shows a dialog instead of the type list.
        App.prefs.put("loginType", 3);
        App.currentUser.setMobileCode(null);
        click(main, R.id.ivAction);
        click(shadowOf(app).getLatestPopupWindow().getContentView(), R.id.llAddDevice);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.has_not_bind_mobile_phone_number_bind_now), ((TextView) dialog.findViewById(R.id.tvContent)).getText().toString());
        click(dialog.findViewById(R.id.tvYes), 0);
        // Accepting opens phone verification with action bindPhoneNumber.
        assertEquals("bindPhoneNumber", follow(VerifyMobilePhoneNumberActivity.class).getIntent().getStringExtra("action"));
    }

    @Test
    public void gsmDeviceAddedByTypedImeiShowsAtHome() {
        MainActivity main = home();
        DeviceListActivity list = addDevice(main);
        PreBindDeviceActivity bind = pickType(list, "门磁");
        // The manual-entry fragment replaces the guide on top.
        click(top(bind).getView(), R.id.ivAddManual);
        View manual = top(bind).getView();
        // Fourteen digits padded with spaces are rejected with the invalid-IMEI toast. Fifteen
        // digits below are accepted, bound, and the screen goes back to the guide.
        type(manual, R.id.edtIMEI, " 86000000000001 ");
        click(manual, R.id.btnAddNow);
        assertEquals(text(R.string.imei_invalid), lastToast());
        type(manual, R.id.edtIMEI, "860000000000033");
        click(manual, R.id.btnAddNow);
        waitFor(() -> top(bind) instanceof GuideFragment);
        // Back on the guide finishes the bind screen. The list is then left and destroyed, so home
        // is what remains.
        click(top(bind).getView(), R.id.back);
        assertTrue(bind.isFinishing());
        click(list, R.id.back);
        close(list);
        // Home lists the new device under its type's description.
        waitFor(() -> shows(main.getWindow().getDecorView(), "门磁"));
    }

    @Test
    public void gsmDeviceAddedByScanningItsQrCode() throws Exception {
        PreBindDeviceActivity bind = pickType(addDevice(home()), "烟雾报警器");
        // Camera permission is granted first so that the scan is reached at all.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A code holding fourteen digits gives the not-an-IMEI toast and leaves the guide on top.
        camera("86000000000001");
        click(top(bind).getView(), R.id.ivAddByScan);
        waitFor(() -> text(R.string.qr_content_is_not_a_valid_imei).equals(lastToast()));
        assertTrue(top(bind) instanceof GuideFragment);
        camera("860000000000011");
        click(top(bind).getView(), R.id.ivAddByScan);
        // A fifteen-digit code leads to the confirm fragment, which shows the device's name.
        waitFor(() -> top(bind) instanceof ConfirmFragment);
        View confirm = top(bind).getView();
        assertEquals("BYGI401G", ((TextView) confirm.findViewById(R.id.tvDeviceName)).getText().toString());
        click(confirm, R.id.btnAddNow);
        waitFor(() -> top(bind) instanceof GuideFragment);
        // A successful bind leaves the refreshUserDeviceList flag set in App.cache.
        assertEquals(Boolean.TRUE, App.cache.get("refreshUserDeviceList"));
    }

    @Test
    public void addFlowScanAndBindFailures() throws Exception {
        PreBindDeviceActivity bind = pickType(addDevice(home()), "门磁");
        click(top(bind).getView(), R.id.ivAddByScan);
        // Without camera permission, the scan only toasts which permission is needed.
        assertEquals(text(R.string.need_permission, text(R.string.permission_name_camera)), lastToast());
        assertTrue(top(bind) instanceof GuideFragment);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With no image path set, the scan is expected to fail with its toast and return to the
        // guide.
        App.prefs.put("cameraImage", "");
        click(top(bind).getView(), R.id.ivAddByScan);
        waitFor(() -> "扫码失败".equals(lastToast()));
        waitFor(() -> top(bind) instanceof GuideFragment);
        // Fifteen characters that are no IMEI pass the length check; the cloud binds nothing.
        click(top(bind).getView(), R.id.ivAddManual);
        View manual = top(bind).getView();
        type(manual, R.id.edtIMEI, "ABCDEFGHIJKLMNO");
        click(manual, R.id.btnAddNow);
        waitFor(() -> text(R.string.bind_fail).equals(lastToast()));
        waitFor(() -> top(bind) instanceof GuideFragment);
        // A failed bind never sets the refresh flag.
        assertFalse(App.cache.containsKey("refreshUserDeviceList"));
    }

    @Test
    public void deviceAddedByScanningFromHome() throws Exception {
        MainActivity main = home();
        click(main, R.id.ivAction);
        click(shadowOf(app).getLatestPopupWindow().getContentView(), R.id.llScanner);
        // The home scanner also asks for camera permission first.
        assertEquals(text(R.string.need_permission, text(R.string.permission_name_camera)), lastToast());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        App.prefs.put("cameraImage", "");
        scanFromHome(main);
        // With no image, home reports a parse failure. With a valid code, it opens the confirm
        // screen for the scanned device.
        waitFor(() -> text(R.string.parse_fail).equals(lastToast()));
        camera("860000000000022");
        scanFromHome(main);
        AddDeviceConfirmActivity confirm = follow(AddDeviceConfirmActivity.class);
        assertEquals("BGD01", ((TextView) confirm.findViewById(R.id.tvDeviceName)).getText().toString());
        click(confirm, R.id.btnAddNow);
        // Adding finishes the confirm screen, and home then lists the device under its type's
        // description.
        waitFor(confirm::isFinishing);
        waitFor(() -> shows(main.getWindow().getDecorView(), "干接点开关"));
    }

    @Test
    public void wifiDeviceProvisionedBySmartLinkAndBoundShowsAtHome() {
        MainActivity main = home();
        DeviceListActivity list = addDevice(main);
        PreBindDeviceActivity bind = pickType(list, "电动窗帘");
        connectWifi("HomeNet", "a0:b1:c2:d3:e4:f5");
        click(top(bind).getView(), R.id.btnNext);
        View config = top(bind).getView();
        // The SSID field is filled in from the connection info set by connectWifi.
        assertEquals("HomeNet", ((TextView) config.findViewById(R.id.edtSsid)).getText().toString());
        type(config, R.id.edtPassword, " seven7 ");
        // The eye shows the masked password.
        click(config, R.id.ivWatch);
        assertFalse(((TextView) config.findViewById(R.id.edtPassword)).getTransformationMethod() instanceof PasswordTransformationMethod);
        click(config, R.id.btnStart);
        // Eight characters counting the two spaces are still too short, so the length check does
        // not count the surrounding spaces.
        assertEquals(text(R.string.wifi_password_length_at_least_8), lastToast());
        type(config, R.id.edtPassword, "eight888");
        // Eight characters with no spaces pass.
        provision(main, list, bind, "电动窗帘");
    }

    @Test
    public void connectingScreenRecreatedByAndroidStillCancels() {
        PreBindDeviceActivity bind = pickType(addDevice(home()), "电动窗帘");
        homeWifiPasswordTyped(bind);
        // The start tap puts the connecting fragment on top of the bind screen.
        click(top(bind).getView(), R.id.btnStart);
        // A configuration change: Android recreates the screen with its fragments.
        PreBindDeviceActivity again = (PreBindDeviceActivity) opened.get(opened.size() - 1).recreate().get();
        // The restored fragments come from the recreated screen's manager, not the old one.
        List<Fragment> restored = again.getSupportFragmentManager().getFragments();
        click(restored.stream().filter(f -> f instanceof WifiConnectFragment).findFirst().get().getView(), R.id.ivCancel);
        // Cancel must remove the restored connecting fragment, so none is left.
        assertTrue(again.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof WifiConnectFragment));
    }

    @Test
    public void wifiProvisioningByEspTouchNeedsWifiAndSurvivesCancelAndTimeout() throws Exception {
        PreBindDeviceActivity bind = pickType(addDevice(home()), "智能遥控");
        // With no Wi-Fi network connected, next only toasts.
        click(top(bind).getView(), R.id.btnNext);
        assertEquals(text(R.string.has_not_connected_to_wifi), lastToast());
        connectWifi("Office", "10:20:30:40:50:60");
        click(top(bind).getView(), R.id.btnNext);
        View config = top(bind).getView();
        type(config, R.id.edtPassword, "officepass");
        // Until the device is powered on, nothing answers on its port.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The device port points at a socket that is never read, so the first attempt gets no
            // answer.
            App.prefs.put("deviceUdpPort", silent.getLocalPort());
            click(config, R.id.btnStart);
            click(top(bind).getView(), R.id.ivCancel);
            // Cancel returns to the same configuration view, not a new one.
            assertTrue(top(bind).getView() == config);
            // The EspTouch task ends as cancelled (SmartLink would end silently).
            waitFor(() -> text(R.string.cancel).equals(lastToast()));
            click(config, R.id.back);
            click(top(bind).getView(), R.id.btnNext);
            // The network's password was kept: the screen fills it in again.
            config = top(bind).getView();
            assertEquals("officepass", ((TextView) config.findViewById(R.id.edtPassword)).getText().toString());
            click(config, R.id.btnStart);
            // A second attempt against the silent port ends in a dialog with a yes button.
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvYes) != null);
        }
        // The socket has closed by now, and the port is switched to the test server's device port.
        // The retry through the dialog's yes can therefore be answered, and the bind screen
        // finishes with the refresh flag set.
        App.prefs.put("deviceUdpPort", server.devicePort());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tvYes), 0);
        waitFor(bind::isFinishing);
        assertEquals(Boolean.TRUE, App.cache.get("refreshUserDeviceList"));
    }

    @Test
    public void remoteProvisionedOverWifiIsOperatedFromHome() {
        MainActivity main = home();
        DeviceListActivity list = addDevice(main);
        PreBindDeviceActivity bind = pickType(list, "智能遥控");
        homeWifiPasswordTyped(bind);
        // The property is set only while provisioning runs. The finally block clears it even on
        // failure, so later tests in the same JVM never see it.
        System.setProperty("wifiDeviceType", "YK-828V");
        try {
            provision(main, list, bind, "智能遥控");
        } finally {
            System.clearProperty("wifiDeviceType");
        }
        // The new remote is the first row of home's device list.
        row(main.findViewById(R.id.lvDeviceList), 0).performClick();
        DeviceOperationActivity remote = follow(DeviceOperationActivity.class);
        // The test button becomes enabled only after a wait, and a tap on it must toast executed.
        waitFor(() -> remote.findViewById(R.id.btnTest).isEnabled());
        click(remote, R.id.btnTest);
        waitFor(() -> text(R.string.executed).equals(lastToast()));
    }

    // ---------------------------------------------------------------- steps a user takes

    /** A signed-up user on the home screen, with the device types the app fetched after login. */
    private MainActivity home() {
        // The types service is run directly, so the types are loaded before home is launched.
        signUp(newPhone(), "abc123");
        Robolectric.buildIntentService(GetDeviceTypesService.class, new Intent(app, GetDeviceTypesService.class)).handleIntent();
        waitFor(() -> !App.deviceTypes.isEmpty());
        return launch(MainActivity.class);
    }

    /** Home's action menu, "add device". */
    private DeviceListActivity addDevice(MainActivity main) {
        // The action menu opens a popup, and its add-device item starts the type list.
        click(main, R.id.ivAction);
        click(shadowOf(app).getLatestPopupWindow().getContentView(), R.id.llAddDevice);
        return open(DeviceListActivity.class);
    }

    /**
     * Finds the grid item whose description equals desc and taps it. It passes the child at the
     * same index, which is that item only while the grid shows from position 0. It fails if no
     * item matches.
     */
    private PreBindDeviceActivity pickType(DeviceListActivity list, String desc) {
        GridView grid = list.findViewById(R.id.gvDeviceList);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (desc.equals(((DeviceType) grid.getAdapter().getItem(i)).getDeviceDesc())) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                return open(PreBindDeviceActivity.class);
            }
        }
        throw new AssertionError("no type " + desc);
    }

    /** Starts provisioning with the password typed on the Wi-Fi screen; once bound, the device shows at home under its name. */
    private void provision(MainActivity main, DeviceListActivity list, PreBindDeviceActivity bind, String name) {
        // The connecting fragment must be on top right after the start tap. The bind screen
        // finishes once the device is bound.
        click(top(bind).getView(), R.id.btnStart);
        assertTrue(top(bind) instanceof WifiConnectFragment);
        waitFor(bind::isFinishing);
        // The type list is destroyed so that home is left to show the named device.
        close(list);
        waitFor(() -> shows(main.getWindow().getDecorView(), name));
    }

    /** The scanner started for a result; its answer is handed back to home. */
    private void scanFromHome(MainActivity main) {
        click(main, R.id.ivAction);
        click(shadowOf(app).getLatestPopupWindow().getContentView(), R.id.llScanner);
        // The scanner is started for a result, so the request is read from home's shadow and must
        // name the scanner class.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        // The scanner runs with the request's intent. Its result code and intent are delivered
        // back to home as Android would deliver them.
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** On the home network, the Wi-Fi screen opened and a valid password typed. */
    private void homeWifiPasswordTyped(PreBindDeviceActivity bind) {
        connectWifi("HomeNet", "a0:b1:c2:d3:e4:f5");
        click(top(bind).getView(), R.id.btnNext);
        type(top(bind).getView(), R.id.edtPassword, "eight888");
    }

    /** The phone joins a Wi-Fi network, and Android says so. */
    private void connectWifi(String ssid, String bssid) {
        // The SSID and BSSID go into a connection info that the Wi-Fi manager returns. The
        // connectivity manager reports Wi-Fi as connected.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast is sent and the main looper idled, so that receivers run
        // before the next step.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts a QR code holding the text in front of the camera stand-in. */
    private void camera(String content) throws Exception {
        // The text is encoded as a 240 by 240 QR matrix.
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 240, 240);
        android.graphics.Bitmap png = android.graphics.Bitmap.createBitmap(240, 240, android.graphics.Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                // Set modules become opaque black pixels and all others opaque white.
                png.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        File file = File.createTempFile("camera", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            png.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The image's path is stored under cameraImage, the preference the scan steps in these
        // tests set.
        App.prefs.put("cameraImage", file.getPath());
    }

    /** Opens the screen the app started, keeping its controller so that it can end as Android ends it. */
    private <T extends Activity> T open(Class<T> type) {
        // The activity is built from the intent that started takes for the type, then set up. Its
        // controller is kept so that close and recreate can reach it.
        opened.add(Robolectric.buildActivity(type, started(shadowOf(app)::getNextStartedActivity, type)).setup());
        return type.cast(opened.get(opened.size() - 1).get());
    }

    /** A screen that finished is destroyed, as Android does once it is gone. */
    private void close(Activity screen) {
        // Only a finishing screen may be closed. Its controller then runs pause, stop and destroy.
        assertTrue(screen.isFinishing());
        for (ActivityController<?> c : opened) {
            if (c.get() == screen) {
                c.pause().stop().destroy();
            }
        }
    }

    /**
     * Searches the view tree depth first for a shown text view whose text equals text exactly.
     * isShown also requires every ancestor to be visible.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void click(View root, int id) {
        (id == 0 ? root : root.findViewById(id)).performClick();
        // Idling the main looper runs what the click posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
