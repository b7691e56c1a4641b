/*
 * Test steps shared by the account tests: they fix the host phone's device and subscriber ids,
 * fetch SMS codes from the test server, find a fragment's view, and follow the screens the app
 * starts. Started screens are opened one by one through nextStarted and open. startApp uses these
 * to pass the splash and answer every permission screen with allow. answer must run on a screen
 * that has just requested permissions, because it reads that request back from the screen's
 * shadow.
 */
package com.norratra.iot.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;

import com.norratra.iot.AppTestBase;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** The user's and the host phone's steps shared by the account tests. */
abstract class AccountSteps extends AppTestBase {

    /** The host is a phone: it has a device and a subscriber id, which the permission check reads. */
    @Before
    public void phoneIds() {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("860000000000001");
        shadowOf(phone).setSubscriberId("460000000000001");
    }

    /** Taps "get code" and reads the SMS that reaches the phone. */
    static String code(String phone, View getCode) {
        // The code that was there before the tap is kept so that the wait ends only on a newer
        // code. Without it, a code left from an earlier request for the same phone would end the
        // wait at once.
        String before = server.lastSmsCode(phone);
        getCode.performClick();
        waitFor(() -> server.lastSmsCode(phone) != null && !server.lastSmsCode(phone).equals(before));
        return server.lastSmsCode(phone);
    }

    /**
     * Settles first so that a panel shown just before can be found. Only the first fragment of the
     * given type counts. If the manager holds none, the test fails with the type's simple name.
     */
    static View panel(FragmentActivity screen, Class<? extends Fragment> type) {
        settle(100);
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * The shadow's queue is polled until an intent with a component comes out, so queued intents
     * without a component are taken and dropped. The one-element array lets the lambda hand back
     * the intent it saw.
     */
    Intent nextStarted() {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null && found[0].getComponent() != null);
        return found[0];
    }

    static Activity open(Intent intent) {
        try {
            // asSubclass makes the started class fail fast unless it is an Activity. setup drives
            // the new screen through its start-up calls before it is returned.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The user answers the system permission prompt that the permission screen raised. */
    void answer(Activity prompt, boolean allow) {
        // Reads the permissions of the prompt's last request. If allowed, they are granted to the
        // app first, so that later permission checks see them.
        String[] asked = shadowOf(prompt).getLastRequestedPermission().requestedPermissions;
        if (allow) {
            shadowOf(app).grantPermissions(asked);
        }
        // One result per permission, all equal. They go back with the request's own code, which
        // ties them to the request.
        int[] answers = new int[asked.length];
        Arrays.fill(answers, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        prompt.onRequestPermissionsResult(shadowOf(prompt).getLastRequestedPermission().requestCode, asked, answers);
    }

    /** Starts the app from its launcher entry as a tap on its icon does, allows every permission, returns the screen after the splash. */
    Activity startApp() {
        // The launcher's own screen is opened but never returned; the loop then opens each screen
        // it starts.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        while (true) {
            Activity next = open(nextStarted());
            // Screens from the permission library's package are answered with allow. The loop goes
            // on until a screen from any other package starts, and that screen is returned.
            if (!next.getClass().getName().startsWith("com.yanzhenjie.permission")) {
                return next;
            }
            answer(next, true);
        }
    }
}
