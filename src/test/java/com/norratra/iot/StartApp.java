package com.norratra.iot;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norratra.iot.base.App;
import com.norratra.iot.standin.CloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the cloud stand-in, points the app at it, then starts the app
 * from its launcher entry as a tap on its icon does, follows the screens it opens (answering
 * permission prompts with Allow), and prints and photographs the screen it reaches. Its name keeps
 * it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 takes any free port.
        CloudStandIn server = CloudStandIn.start(0);
        Application app = RuntimeEnvironment.getApplication();
        App.prefs.put("serverUrl", server.baseUrl());
        App.prefs.put("deviceUdpPort", server.devicePort());
        // The host is a phone: it has a device and a subscriber id, which the permission check reads.
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Set on the shadow TelephonyManager so that reads of these ids find values.
        shadowOf(phone).setDeviceId("860000000000001");
        shadowOf(phone).setSubscriberId("460000000000001");
        // The same launcher intent a tap on the app's icon sends.
        Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Remembered so the loop can tell when the app has left the splash.
        String splash = screen.getClass().getName();
        long settle = 0;
        // Up to 30 s of wall time. Each pass moves the looper 100 ms, sleeps 20 ms, and takes at
        // most one started activity.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Activity opened = open(next);
                // Permission screens are answered and not kept, so what gets photographed is one
                // of the app's own screens.
                if (opened.getClass().getName().startsWith("com.yanzhenjie.permission")) {
                    allow(app, opened);
                } else {
                    screen = opened;
                }
            }
            // Set only once: three seconds after the first screen other than the splash, for later
            // screens and answers to arrive.
            if (!screen.getClass().getName().equals(splash) && settle == 0) {
                settle = System.currentTimeMillis() + 3000;
            }
            // Ends early once those three seconds pass; otherwise the 30 s run out and whatever
            // screen is current is used, possibly still the splash.
            if (settle != 0 && System.currentTimeMillis() > settle) {
                break;
            }
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        View root = screen.getWindow().getDecorView();
        // The decor view may have no size yet, and createBitmap refuses a zero width or height, so
        // both are kept at 1 or more.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException when the component is not an activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The user taps Allow on the system prompt that the permission screen raised. */
    private static void allow(Application app, Activity prompt) {
        // The permissions of the screen's last request.
        String[] asked = shadowOf(prompt).getLastRequestedPermission().requestedPermissions;
        // Granted on the shadow application first, so later permission checks see them as granted.
        shadowOf(app).grantPermissions(asked);
        // Every entry is PERMISSION_GRANTED; two permissions asked give {0, 0}.
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Delivered with the request's own code, as the system prompt would.
        prompt.onRequestPermissionsResult(shadowOf(prompt).getLastRequestedPermission().requestCode, asked, granted);
    }

    private static void print(View view) {
        // A view that is invisible or gone hides its whole subtree from the printout.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are printed as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
