/*
 * Helpers for the message and push tests: they read a RecyclerView row's text or visibility, tap
 * the confirm dialog, and make the signed-in user share a device through the cloud API, failing
 * the test if the call returns null.
 */
package com.norratra.iot.message;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norratra.iot.AppTestBase;
import com.norratra.iot.R;
import com.norratra.iot.base.App;
import com.norratra.iot.entity.ShareDeviceParams;

import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertNotNull;

/** Steps the message and push tests share: rows of a list, the confirm dialog, shares. */
abstract class MessageSteps extends AppTestBase {

    /**
     * Returns "" rather than failing when the row or the view is missing, so polling loops can
     * call it before the list has filled.
     */
    static String text(RecyclerView rv, int i, int id) {
        View row = row(rv, i);
        TextView view = row == null ? null : row.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /**
     * Unlike text, this does not guard against a missing row or view, so it throws if either is
     * absent.
     */
    static boolean shown(RecyclerView rv, int i, int id) {
        return row(rv, i).findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns -1 when no adapter is set yet, so a loop from 0 to count runs zero times instead of
     * throwing.
     */
    static int count(RecyclerView rv) {
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    /** Taps the confirm dialog's positive button. */
    static void yes() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
    }

    /** The signed-in user offers the device to the phone's owner, as ShareToFragment does. */
    void share(String deviceName, String toPhone) {
        ShareDeviceParams params = new ShareDeviceParams();
        params.setMobileCode(toPhone);
        // The sharer fields come from App.currentUser, so a user must be signed in first or this
        // throws.
        params.setShareUserId(App.currentUser.getUserId());
        params.setShareNickname(App.currentUser.getNickName());
        ShareDeviceParams.DeviceNamesBean device = new ShareDeviceParams.DeviceNamesBean();
        device.setDeviceName(deviceName);
        params.setParams(Collections.singletonList(device));
        assertNotNull(call(a -> cloudApi.shareDevice(params, a)));
    }
}
