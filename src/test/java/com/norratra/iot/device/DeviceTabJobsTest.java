/*
 * Drives the device tab of MainActivity, its second tab, for a signed-up account. The tests cover
 * paging over 21 bound devices (20 on the first load), listing a catalogued type that has no
 * picture, and multi-select unbinding capped at ten. deviceTab selects the tab and waits for its
 * fragment, list reads its RecyclerView, and gsm builds the names each test binds. Values read
 * from App.cache (totalElements, totalPages) check what the paging recorded, alongside what the
 * adapter shows.
 */
package com.norratra.iot.device;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.norratra.iot.R;
import com.norratra.iot.activity.DeviceOperationActivity;
import com.norratra.iot.activity.MainActivity;
import com.norratra.iot.base.App;
import com.norratra.iot.entity.DeviceType;
import com.norratra.iot.fragment.DeviceListFragment;
import com.norratra.iot.fragment.HomeFragment;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceTabJobsTest extends DeviceJobs {

    static DeviceListFragment deviceTab(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Selecting the tab does not by itself place a fragment at index 1, so the wait for a
        // second fragment keeps tab(main, 1) in range.
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() > 1);
        return tab(main, 1);
    }

    static RecyclerView list(DeviceListFragment tab) {
        return tab.getView().findViewById(R.id.lvDeviceList);
    }

    static String[] gsm(int n) {
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            // i % 4 cycles the index through 0 to 3: with n = 21, entries 0, 4, …, 20 use imei(0)
            // and entry 5 uses imei(1).
            names[i] = imei(i % 4);
        }
        return names;
    }

    @Test
    public void deviceTabPagesThroughBoundDevices() {
        signUp(newPhone(), "abc123");
        String[] names = gsm(21);
        bind(names);
        MainActivity main = launch(MainActivity.class);
        DeviceListFragment devices = deviceTab(main);
        // Only 20 of the 21 rows come with the first load; the 21st needs the load-more below.
        waitFor(() -> list(devices) != null && list(devices).getAdapter() != null && list(devices).getAdapter().getItemCount() == 20);
        SmartRefreshLayout more = devices.getView().findViewById(R.id.refreshLayout);
        more.autoLoadMore();
        waitFor(() -> list(devices).getAdapter().getItemCount() == 21);
        // The cached total is the full 21, not the 20 first shown.
        assertEquals(21, App.cache.get("totalElements"));
        // Waiting for None before the second load-more makes the state check below see its
        // outcome, not the first load still finishing.
        waitFor(() -> more.getState() == RefreshState.None);
        more.autoLoadMore();
        shadowOf(Looper.getMainLooper()).idle();
        // With all 21 rows shown, the second load-more leaves the layout idle once the looper has
        // run.
        assertEquals(RefreshState.None, more.getState());
        // Row 20 is the 21st device, the one that arrived with the second page.
        row(list(devices), 20).performClick();
        assertEquals(DeviceOperationActivity.class.getName(), org.robolectric.Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A catalogued type that has no picture (as the app reads the catalogue): its device is listed bare at home and on the device tab. */
    @Test
    public void deviceOfATypeWithoutPictureIsListed() {
        // The JSON sets only the type id and the communication type, so the parsed DeviceType has
        // no picture set.
        App.deviceTypes.put("BRQ01", new Gson().fromJson("{\"deviceTypeId\":\"BRQ01\",\"communicationType\":\"GSM\"}", DeviceType.class));
        home(imei(0));
        assertNull(((ImageView) row(list(), 0).findViewById(R.id.ivDevicePicture)).getDrawable());
        DeviceListFragment devices = deviceTab(main);
        waitFor(() -> list(devices) != null && list(devices).getAdapter() != null && list(devices).getAdapter().getItemCount() == 1);
        // The row still shows the expected device name even though the type has no picture.
        assertEquals("燃气探测器", text(row(list(devices), 0), R.id.tvDeviceName));
        assertNull(((ImageView) row(list(devices), 0).findViewById(R.id.ivDevicePicture)).getDrawable());
    }

    @Test
    public void pullingForMoreAfterUnbindingEveryShownDeviceEnds() {
        signUp(newPhone(), "abc123");
        bind(gsm(21));
        MainActivity main = launch(MainActivity.class);
        DeviceListFragment devices = deviceTab(main);
        waitFor(() -> list(devices) != null && list(devices).getAdapter() != null && list(devices).getAdapter().getItemCount() == 20);
        // Two passes, with left = 10 and then 0. Each long-clicks row 0 to start selection, clicks
        // rows 1 to 9 and unbinds the ten chosen, taking the 20 shown down to 10 and then to 0.
        for (int left = 10; left >= 0; left -= 10) {
            row(list(devices), 0).performLongClick();
            for (int i = 1; i < 10; i++) {
                row(list(devices), i).performClick();
            }
            devices.getView().findViewById(R.id.actionRight).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
            // The lambda needs an effectively final copy of the loop variable.
            int shown = left;
            waitFor(() -> list(devices).getAdapter().getItemCount() == shown);
        }
        SmartRefreshLayout more = devices.getView().findViewById(R.id.refreshLayout);
        // 21 were bound and 20 unbound, so one device remains on the cloud while the list shows
        // none.
        more.autoLoadMore();
        // The next page has answered (the cloud now counts one page).
        waitFor(() -> Integer.valueOf(1).equals(App.cache.get("totalPages")));
        // The pull must also end back in None, not stay loading.
        waitFor(() -> more.getState() == RefreshState.None);
    }

    @Test
    public void unbindAtMostTenDevicesAtOnce() {
        signUp(newPhone(), "abc123");
        bind(gsm(12));
        MainActivity main = launch(MainActivity.class);
        DeviceListFragment devices = deviceTab(main);
        waitFor(() -> list(devices) != null && list(devices).getAdapter() != null && list(devices).getAdapter().getItemCount() == 12);
        // The long click starts selection with row 0 chosen, and rows 1 to 9 bring the count to
        // ten.
        row(list(devices), 0).performLongClick();
        for (int i = 1; i < 10; i++) {
            row(list(devices), i).performClick();
        }
        assertEquals(text(R.string.checked_some_item, 10).replace("%d", "10"), text(devices.getView(), R.id.tvTitle));
        // An eleventh choice is refused with a toast, and row 10 stays unchosen.
        row(list(devices), 10).performClick();
        assertEquals(text(R.string.you_can_not_delete_more_than_10_at_once_time), lastToast());
        // Dropping row 9 and taking row 11 keeps ten chosen (rows 0 to 8 and 11), so rows 9 and 10
        // are what remain after the unbind.
        row(list(devices), 9).performClick();
        row(list(devices), 11).performClick();
        devices.getView().findViewById(R.id.actionRight).performClick();
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Unbind the 10 chosen devices?", text(confirm.getWindow().getDecorView(), R.id.tvContent));
        confirm.findViewById(R.id.tvYes).performClick();
        waitFor(() -> list(devices).getAdapter().getItemCount() == 2);
        // 12 − 10 = 2: the cached total follows the unbind, as does the home tab below.
        assertEquals(2, App.cache.get("totalElements"));
        // With the selection over, the unbind action is hidden again.
        assertEquals(View.INVISIBLE, devices.getView().findViewById(R.id.actionRight).getVisibility());
        HomeFragment home = tab(main, 0);
        assertEquals(2, ((RecyclerView) home.getView().findViewById(R.id.lvDeviceList)).getAdapter().getItemCount());
    }
}
