package com.norratra.iot.message;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norratra.iot.AppTestBase;
import com.norratra.iot.R;
import com.norratra.iot.base.App;
import com.norratra.iot.callback.ResultCallback;
import com.norratra.iot.entity.ShareDeviceParams;

import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static org.junit.Assert.assertTrue;

/** Steps the message and push tests share: rows of a list, the confirm dialog, devices and shares. */
abstract class MessageSteps extends AppTestBase {

    static String text(RecyclerView rv, int i, int id) {
        View row = row(rv, i);
        TextView view = row == null ? null : row.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    static boolean shown(RecyclerView rv, int i, int id) {
        return row(rv, i).findViewById(id).getVisibility() == View.VISIBLE;
    }

    static int count(RecyclerView rv) {
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    /** Taps the confirm dialog's positive button. */
    static void yes() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
    }

    /** Runs one of the app's CloudApi calls and waits for its answer (true, or the error). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static Object await(Consumer<ResultCallback> call) {
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new ResultCallback<Object, Throwable>() {
            @Override
            public void onSuccess(Object data) {
                result.set(true);
            }

            @Override
            public void onError(Throwable e) {
                result.set(e == null ? "error" : e);
            }
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** Binds a GSM device by its IMEI for the signed-in user, as the add-device confirm step does. */
    void bind(String imei) {
        assertTrue(Boolean.TRUE.equals(await(cb -> cloudApi.getDeviceStatusSet(Collections.singleton(imei), cb))));
    }

    /** The signed-in user offers the device to the phone's owner, as ShareToFragment does. */
    void share(String deviceName, String toPhone) {
        ShareDeviceParams params = new ShareDeviceParams();
        params.setMobileCode(toPhone);
        params.setShareUserId(App.currentUser.getUserId());
        params.setShareNickname(App.currentUser.getNickName());
        ShareDeviceParams.DeviceNamesBean device = new ShareDeviceParams.DeviceNamesBean();
        device.setDeviceName(deviceName);
        params.setParams(Collections.singletonList(device));
        assertTrue(Boolean.TRUE.equals(await(cb -> cloudApi.shareDevice(params, cb))));
    }

    /** A 15-digit IMEI whose last digit makes it a gas detector (BRQ01). */
    static String gasDetectorImei() {
        return String.format("86%012d0", System.nanoTime() % 1000000000000L);
    }
}
