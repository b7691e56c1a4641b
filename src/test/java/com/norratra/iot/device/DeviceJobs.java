/*
 * Shared steps for the device tests, built on AppTestBase's cloud, login and wait helpers. A
 * session is an Object[] of user, Authorization token and phone number read from App state. use
 * writes a session back, so one test can act as several users in turn, and share chains an owner
 * and a recipient session through the cloud share and the recipient's answer. home signs up a
 * fresh owner, binds the devices, launches MainActivity and keeps it in main, which list, open and
 * the subclasses then read, so home must run before them.
 */
package com.norratra.iot.device;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norratra.iot.AppTestBase;
import com.norratra.iot.R;
import com.norratra.iot.activity.DeviceOperationActivity;
import com.norratra.iot.fragment.HomeFragment;
import com.norratra.iot.activity.MainActivity;
import com.norratra.iot.base.App;
import com.norratra.iot.callback.ResultCallbackAdapter;

import com.norratra.iot.entity.MessageType;
import com.norratra.iot.entity.PageContents;
import com.norratra.iot.entity.PageInfos;
import com.norratra.iot.entity.ShareDeviceParams;
import com.norratra.iot.entity.User;


import android.os.Looper;
import java.time.Duration;

import java.util.ArrayList;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Steps the device job tests share: sessions, shares, the home list and its rows. */
abstract class DeviceJobs extends AppTestBase {

    /** The app's session of the logged-in user, to act as that user again after another has logged in. */
    static Object[] session() {
        // The slot order is fixed by use and share: 0 is the User, 1 the token, and 2 the phone
        // number that share sends as the recipient's mobile code.
        return new Object[]{App.currentUser, App.prefs.getString("Authorization"), App.prefs.getString("phoneNumber")};
    }

    static void use(Object[] session) {
        // currentUser is set first because the userId pref below is read back from it; the userId
        // is not stored in the session.
        App.currentUser = (User) session[0];
        App.prefs.put("Authorization", (String) session[1]);
        App.prefs.put("userId", App.currentUser.getUserId());
        App.prefs.put("phoneNumber", (String) session[2]);
    }

    /** The owner's session shares the device to a phone; that user's session accepts it from the share message. */
    void share(Object[] owner, Object[] to, String... deviceNames) {
        use(owner);
        ShareDeviceParams params = new ShareDeviceParams();
        // The recipient is addressed by phone number (session slot 2), while the sharer's id comes
        // from the owner session just made current.
        params.setMobileCode((String) to[2]);
        params.setShareUserId(App.currentUser.getUserId());
        List<ShareDeviceParams.DeviceNamesBean> devices = new ArrayList<>();
        for (String name : deviceNames) {
            devices.add(new ShareDeviceParams.DeviceNamesBean());
            // Each bean is appended and then named through the last index, giving one entry per
            // argument in argument order; with no names the list is empty.
            devices.get(devices.size() - 1).setDeviceName(name);
        }
        params.setParams(devices);
        // A null result from the share request fails the test here, before accept runs.
        assertNotNull(call(a -> cloudApi.shareDevice(params, a)));
        accept(to);
    }

    /** The user accepts the latest share offered to them, from its share message (as the message screen does). */
    void accept(Object[] to) {
        use(to);
        AtomicReference<Object> done = new AtomicReference<>();
        cloudApi.getMessagePage("ShareMessage", 0, 15, new ResultCallbackAdapter<PageContents<PageInfos, MessageType>, Throwable>() {
            @Override
            public void onSuccess(PageContents<PageInfos, MessageType> page) {
                // The first entry of page 0 (15 per page) is taken; an empty page throws at
                // get(0), so done is never set.
                MessageType message = page.getContent().get(0);
                ShareDeviceParams offer = (ShareDeviceParams) message.getContent();
                // The message id is copied into the offer so that the answer refers to this
                // message, and the status is set to 1 before sending.
                offer.setMessageId(message.getMessageId());
                offer.setStatus(1);
                cloudApi.answerShare(offer, new ResultCallbackAdapter<Void, Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        done.set(true);
                    }
                });
            }
        });
        // done is set only in answerShare's success callback, so this waits for the answer to be
        // accepted, not merely sent.
        waitFor(() -> done.get() != null);
    }

    MainActivity main;

    /** Logs in a new user owning the devices and opens the home tab until all of them are listed. */
    void home(String... devices) {
        signUp(newPhone(), "abc123");
        bind(devices);
        main = launch(MainActivity.class);
        // list() is checked for null before its adapter is read, and the count must equal the
        // number of bound devices exactly.
        waitFor(() -> list() != null && list().getAdapter().getItemCount() == devices.length);
    }

    RecyclerView list() {
        HomeFragment home = tab(main, 0);
        return home.getView().findViewById(R.id.lvDeviceList);
    }

    /** Taps the home row and follows to the control screen; returns its first screen fragment once shown. */
    DeviceOperationActivity open(int position) {
        // follow picks up the activity started by the click, and the wait then covers its fragment
        // being added after start, since shown reads index 0.
        row(list(), position).performClick();
        DeviceOperationActivity screen = follow(DeviceOperationActivity.class);
        waitFor(() -> !screen.getSupportFragmentManager().getFragments().isEmpty());
        return screen;
    }

    static Fragment shown(DeviceOperationActivity screen) {
        return screen.getSupportFragmentManager().getFragments().get(0);
    }

    /** Time passes on the main thread (beyond the app's double-tap guard). */
    static void pause() {
        // Advances the paused main looper's clock by 900 ms, running every task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
    }

    static String text(View root, int id) {
        // The view found must be a TextView, or the cast throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static <T extends Fragment> T tab(MainActivity main, int index) {
        // The cast is unchecked, so a wrong T only fails with ClassCastException where the caller
        // assigns the result; list() relies on index 0 being the HomeFragment.
        @SuppressWarnings("unchecked")
        T fragment = (T) main.getSupportFragmentManager().getFragments().get(index);
        return fragment;
    }
}
