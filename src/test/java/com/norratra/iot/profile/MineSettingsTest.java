/*
 * Covers the Mine tab and what opens from it: user info and the device count, firmware upgrades
 * and their queue, the app-update download, About, feedback, the phone permission, voice control
 * and double-back-to-quit. Tests sign up a fresh user, then open screens from the Mine tab through
 * openMine and menu, or launch them directly, and use follow to reach the activity a click starts.
 * Time-based behavior (timeouts, progress polls, the back-press window) is driven by idling
 * Robolectric's main looper. Downloads are simulated by setting status and sizes on the shadow
 * DownloadManager request.
 */
package com.norratra.iot.profile;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.norratra.iot.AppTestBase;
import com.norratra.iot.R;
import com.norratra.iot.activity.AboutActivity;
import com.norratra.iot.activity.FeedbackActivity;
import com.norratra.iot.activity.FirmwareUpgradeActivity;
import com.norratra.iot.activity.MainActivity;
import com.norratra.iot.activity.SettingsActivity;
import com.norratra.iot.activity.UpgradeActivity;
import com.norratra.iot.activity.VoiceControlActivity;
import com.norratra.iot.base.App;
import com.norratra.iot.entity.ApkVersionEntity;
import com.norratra.iot.entity.FirmwareInfo;
import com.yanzhenjie.permission.PermissionActivity;
import com.google.gson.Gson;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MineSettingsTest extends AppTestBase {

    /**
     * Set by openMine or directly by a test. menu calls on the settings list read it, so openMine
     * must run before them.
     */
    private MainActivity main;

    @Test
    public void mineTabShowsUserAndDeviceCount() {
        signUp(newPhone(), "abc123");
        bindDevice(imei(0));
        View mine = openMine();
        assertEquals(App.currentUser.getNickName(), ((TextView) mine.findViewById(R.id.tvNickname)).getText().toString());
        // The label is the device_count string with the count appended directly, so one bound
        // device gives that text followed by "1".
        waitFor(() -> (text(R.string.device_count) + "1").equals(((TextView) mine.findViewById(R.id.tvBoundDeviceCount)).getText().toString()));
    }

    @Test
    public void firmwareUpgradeEndsWithTheDevicesPush() {
        signUp(newPhone(), "abc123");
        bindDevice(imei(0));
        openMine();
        menu(main.findViewById(R.id.settingsRcv), R.string.settings);
        SettingsActivity settings = follow(SettingsActivity.class);
        // The firmware list is read from App.cache under firmwareInfos. Opening the firmware page
        // before that key exists would show no rows.
        waitFor(() -> App.cache.containsKey("firmwareInfos"));
        menu(settings.findViewById(R.id.settingsRcv), R.string.firmware_upgrade);
        FirmwareUpgradeActivity firmware = follow(FirmwareUpgradeActivity.class);
        RecyclerView rows = firmware.findViewById(R.id.deviceRcv);
        // One row, because exactly one device was bound.
        assertEquals(1, rows.getAdapter().getItemCount());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        click(firmware, R.id.btnUpgradeAll);
        waitFor(() -> text(R.string.upgrade_success).equals(lastToast()));
        // A successfully upgraded device is removed from the list, so the count falls from 1 to 0.
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    @Test
    public void updateIsOfferedAndDownloadedFromTheServer() throws IOException {
        signUp(newPhone(), "abc123");
        openMine();
        menu(main.findViewById(R.id.settingsRcv), R.string.settings);
        SettingsActivity settings = follow(SettingsActivity.class);
        settle(1000);
        menu(settings.findViewById(R.id.settingsRcv), R.string.check_for_upgrade);
        UpgradeActivity upgrade = follow(UpgradeActivity.class);
        // The offered version, 2.0.0, comes from the server's answer, loaded while settings
        // settled.
        assertEquals(text(R.string.the_latest_version_is, "2.0.0"), ((TextView) upgrade.findViewById(R.id.version)).getText().toString());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The system's download ids are row ids from 1; an earlier download takes Robolectric's 0.
        downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/earlier")));
        click(upgrade, R.id.upgrade);
        // The id is the one the app stored in App.cache when it enqueued the download, and is read
        // as a long.
        DownloadManager.Request request = shadowOf(downloads).getRequest((long) App.cache.get("download_id"));
        // The APK is fetched from the server's base URL plus the apkDownload path.
        assertEquals(Uri.parse(server.baseUrl() + "iot-user/v1/system/apkDownload"), shadowOf(request).getUri());
        // While the download runs, the upgrade button turns into a cancel button.
        assertEquals(text(R.string.cancel), ((TextView) upgrade.findViewById(R.id.upgrade)).getText().toString());
        // The system downloads the file and reports it; the stand-in's file is no installable APK.
        byte[] apk = get(shadowOf(request).getUri().toString());
        File target = new File(shadowOf(request).getDestination().getPath());
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), apk);
        shadowOf(request).setTotalSize(apk.length);
        shadowOf(request).setBytesSoFar(apk.length);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The progress poll sees the finished download before the broadcast is handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        waitFor(() -> text(R.string.download_apk_completed_but_install_fail).equals(lastToast()));
        assertFalse(target.exists());
    }

    @Test
    public void upgradePageWithoutOfferAndDownloadOfUnknownSize() {
        // Launched with no versionEntity extra, the page shows its no-upgrade view.
        assertEquals(View.VISIBLE, launch(UpgradeActivity.class).findViewById(R.id.noUpgradePage).getVisibility());
        ApkVersionEntity offer = new Gson().fromJson("{\"version\":\"2.0.0\",\"whatsNewEn\":\"Fixes\"}", ApkVersionEntity.class);
        UpgradeActivity upgrade = launch(UpgradeActivity.class, new Intent(app, UpgradeActivity.class).putExtra("versionEntity", offer));
        // The whatsNewEn field of the offer is the one shown.
        assertEquals("Fixes", ((TextView) upgrade.findViewById(R.id.whatNews)).getText().toString());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/earlier")));
        click(upgrade, R.id.upgrade);
        DownloadManager.Request request = shadowOf(downloads).getRequest((long) App.cache.get("download_id"));
        // Still queued, its size not yet known: the download goes on.
        shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A pending download with no known size must raise no toast and leave the button as
        // cancel.
        assertNull(lastToast());
        assertEquals(text(R.string.cancel), ((TextView) upgrade.findViewById(R.id.upgrade)).getText().toString());
        // Half of a 50 MB APK.
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(request).setTotalSize(50_000_000);
        shadowOf(request).setBytesSoFar(25_000_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 25,000,000 bytes of 50,000,000 is 50%, and one second of polling brings the donut to
        // that value.
        assertEquals(50, ((DonutProgress) upgrade.findViewById(R.id.progress)).getProgress());
    }

    @Test
    public void firmwareOfADeviceGoneMeanwhileFailsAndCanBeQueuedAgain() {
        signUp(newPhone(), "abc123");
        String imei = imei(0);
        bindDevice(imei);
        SettingsActivity settings = launch(SettingsActivity.class);
        waitFor(() -> App.cache.containsKey("firmwareInfos"));
        menu(settings.findViewById(R.id.settingsRcv), R.string.firmware_upgrade);
        FirmwareUpgradeActivity firmware = follow(FirmwareUpgradeActivity.class);
        RecyclerView rows = firmware.findViewById(R.id.deviceRcv);
        // The page changes these cached FirmwareInfo objects in place, so reading the status from
        // this same instance shows the page's result.
        FirmwareInfo device = ((List<FirmwareInfo>) App.cache.get("firmwareInfos")).get(0);
        // Another phone of the owner unbinds the device while this page is open.
        assertNotNull(call(a -> cloudApi.unbindDevices(Collections.singletonList(imei), a)));
        rows.getChildAt(0).findViewById(R.id.tvUpgrade).performClick();
        // The upgrade request fails because the device is no longer bound, giving the offline
        // toast and the failed status.
        waitFor(() -> text(R.string.upgrade_firmware_fail_because_device_maybe_offline).equals(lastToast()));
        waitFor(() -> text(R.string.upgrade_firmware_fail).equals(device.getUpgradeStatus()));
        // Binding the device again allows upgrade-all to queue it a second time after the failure.
        bindDevice(imei);
        click(firmware, R.id.btnUpgradeAll);
        waitFor(() -> text(R.string.upgrading).equals(device.getUpgradeStatus()));
        settle(500);
        // No push reaches this app (no alias was registered): after 180 s the device counts as failed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(182));
        assertEquals(text(R.string.upgrade_firmware_fail), device.getUpgradeStatus());
        // Unlike a successful upgrade, a failed device stays in the list.
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void firmwareQueueTakesEachDeviceOnceInTurnWhileTheScreenLives() {
        signUp(newPhone(), "abc123");
        bind(imei(0), imei(1), imei(2));
        SettingsActivity settings = launch(SettingsActivity.class);
        waitFor(() -> App.cache.containsKey("firmwareInfos"));
        // A copy is taken so that the indices used here stay fixed if entries are later removed
        // from the cached list.
        List<FirmwareInfo> devices = new ArrayList<>((List<FirmwareInfo>) App.cache.get("firmwareInfos"));
        menu(settings.findViewById(R.id.settingsRcv), R.string.firmware_upgrade);
        // The activity is built through a controller, not follow, so the test can later pause,
        // stop and destroy it.
        ActivityController<FirmwareUpgradeActivity> firmware = Robolectric.buildActivity(FirmwareUpgradeActivity.class,
                started(shadowOf(app)::getNextStartedActivity, FirmwareUpgradeActivity.class)).setup();
        RecyclerView rows = firmware.get().findViewById(R.id.deviceRcv);
        row(rows, 0).findViewById(R.id.tvUpgrade).performClick();
        waitFor(() -> text(R.string.upgrading).equals(devices.get(0).getUpgradeStatus()));
        // The second row, tapped twice, is queued once.
        row(rows, 1).findViewById(R.id.tvUpgrade).performClick();
        row(rows, 1).findViewById(R.id.tvUpgrade).performClick();
        row(rows, 2).findViewById(R.id.tvUpgrade).performClick();
        // No push reaches this app (no alias was registered): each device times out after 180 s and the next starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(182));
        assertEquals(text(R.string.upgrading), devices.get(1).getUpgradeStatus());
        // The first device's result comes late, while the second is upgrading.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_CONTENT_TYPE, "Update").putExtra(JPushInterface.EXTRA_TITLE, devices.get(0).getDeviceName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, "UpdateSuccess"));
        // The late success still removes device 0's row, leaving 2 rows, and does not advance the
        // queue: device 2 keeps waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals(text(R.string.waiting), devices.get(2).getUpgradeStatus());
        // At about 364 s, device 1's timeout (180 + 180 = 360 s) has passed, so it has failed and
        // device 2 started at about 360 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertEquals(text(R.string.upgrade_firmware_fail), devices.get(1).getUpgradeStatus());
        assertEquals(text(R.string.upgrading), devices.get(2).getUpgradeStatus());
        // Leaving the screen stops the queue.
        firmware.pause().stop().destroy();
        // Had the queue kept running, device 2 would time out at about 540 s. It is still
        // upgrading at about 546 s, so destroying the screen stopped the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(182));
        assertEquals(text(R.string.upgrading), devices.get(2).getUpgradeStatus());
    }

    @Test
    public void aboutShowsVersionAndOpensSiteAndDialer() {
        signUp(newPhone(), "abc123");
        // With CALL_PHONE already granted, the hotline row dials directly instead of going through
        // the permission screen.
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        AboutActivity about = launch(AboutActivity.class);
        // The displayed version is the app's version name, 1.0, put into the current_version_is
        // template.
        assertEquals(text(R.string.current_version_is, "1.0"), ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
        menu(about.findViewById(R.id.itemRcv), R.string.official_site);
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.vendor.example", site.getDataString());
        menu(about.findViewById(R.id.itemRcv), R.string.service_hotline);
        // The dial intent is started after a delay, so the test settles before reading it.
        settle(500);
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getDataString());
    }

    @Test
    public void feedbackIsSentAndThePageCloses() {
        signUp(newPhone(), "abc123");
        openMine();
        menu(main.findViewById(R.id.settingsRcv), R.string.help_and_feedback);
        FeedbackActivity feedback = follow(FeedbackActivity.class);
        // The contact field is prefilled with the signed-in user's phone number.
        assertEquals(App.currentUser.getMobileCode(), ((TextView) feedback.findViewById(R.id.edtContact)).getText().toString());
        type(feedback, R.id.edtFeedback, "The curtain stops half way");
        // The counter is the text length over a limit of 160: the typed sentence has 26
        // characters.
        assertEquals("26/160", ((TextView) feedback.findViewById(R.id.tvTips)).getText().toString());
        click(feedback, R.id.btnSubmit);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog done = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.we_receive_your_feedback), done.getContentView().getText().toString());
        done.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void hotlineWithoutPhonePermissionLeadsToSettings() {
        AboutActivity about = launch(AboutActivity.class);
        menu(about.findViewById(R.id.itemRcv), R.string.service_hotline);
        PermissionActivity ask = follow(PermissionActivity.class);
        // A denial is delivered straight to the permission screen with request code 1, which
        // stands in for the user refusing.
        ask.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString();
        // The template is filled with "" and trimmed, so only its fixed leading text has to match,
        // whatever the permission name would be.
        assertTrue(message, message.startsWith(text(R.string.need_permission, "").trim()));
        ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(about).getNextStartedActivity().getAction());
    }

    @Test
    public void feedbackNeedsContentAndAContactOf5To15() {
        signUp(newPhone(), "abc123");
        FeedbackActivity feedback = launch(FeedbackActivity.class);
        // Content of only spaces counts as empty.
        type(feedback, R.id.edtFeedback, "   ");
        click(feedback, R.id.btnSubmit);
        assertEquals(text(R.string.feedback_content_is_empty), lastToast());
        type(feedback, R.id.edtFeedback, "Hello");
        // Four digits are too short, and padding them with spaces to six characters does not make
        // them valid.
        for (String contact : new String[]{"1234", " 1234 "}) {
            type(feedback, R.id.edtContact, contact);
            click(feedback, R.id.btnSubmit);
            assertEquals(contact, text(R.string.contact_is_invalid), lastToast());
        }
        settle(300);
        // Neither invalid attempt may have reached the server, which answers with a
        // MaterialDialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        // Five characters, the lower bound, is accepted.
        type(feedback, R.id.edtContact, "12345");
        click(feedback, R.id.btnSubmit);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
    }

    @Test
    public void voiceControlOpensFromTheHomeButtonOnceEnabled() {
        signUp(newPhone(), "abc123");
        main = launch(MainActivity.class);
        settle(300);
        View fab = main.findViewById(R.id.fab);
        // The voice button stays hidden until voice control is turned on.
        assertNotEquals(View.VISIBLE, fab.getVisibility());
        main.onVoiceControlChanged(true);
        settle(500);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        VoiceControlActivity voice = follow(VoiceControlActivity.class);
        assertEquals(View.VISIBLE, voice.findViewById(R.id.exampleBox).getVisibility());
        click(voice, R.id.record);
        // Tapping record starts no further activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backTwiceLeavesTheApp() {
        signUp(newPhone(), "abc123");
        main = launch(MainActivity.class);
        // The phone has been up for a while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        main.onBackPressed();
        assertEquals(text(R.string.press_back_again_to_quit), lastToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        // Clearing the toasts makes the next assertion see a new toast, not the first one.
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals(text(R.string.press_back_again_to_quit), lastToast());
        // The second press came 1.3 s after the first, outside the quit window, so it only showed
        // the toast again and restarted the window.
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        main.onBackPressed();
        // This press came 1.1 s after the previous one, inside the window, so the activity
        // finishes. The window therefore lies between 1.1 s and 1.3 s.
        assertTrue(main.isFinishing());
    }

    /** Binds a GSM device the cloud knows by its IMEI, through the app's own call. */
    private void bindDevice(String imei) {
        // bind must report exactly this IMEI as bound. Anything else fails the test.
        assertEquals(Collections.singletonList(imei), bind(imei));
    }

    private static byte[] get(String url) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at end of stream. With a 4096-byte buffer, read never
            // returns 0 before the end.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // An I/O failure is turned into a test failure, not a checked exception.
            throw new AssertionError(e);
        }
    }

    private View openMine() {
        main = launch(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        settle(300);
        // The root view lets callers find Mine-tab views such as tvNickname and
        // tvBoundDeviceCount.
        return main.findViewById(R.id.userInfoBox).getRootView();
    }

    /** Clicks the menu row with this title. */
    private void menu(RecyclerView list, int title) {
        // An unattached RecyclerView creates no child rows until it is measured and laid out. A
        // fixed 1080×4000 pass makes rows exist, but only those within 4000 pixels can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.tvMenuTitle);
            if (label != null && text(title).equals(label.getText().toString())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // No row with that title is a test failure.
        throw new AssertionError("no row " + text(title));
    }
}
