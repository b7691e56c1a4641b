/*
 * Runs on the IntentService worker thread. It fetches the device-type list synchronously, swaps
 * the stored rows in one transaction, then hands the list to the main thread, which refills
 * App.deviceTypes and posts the refresh event. When the fetch or the store fails, the database and
 * the in-memory map stay as they were, but the event is still posted so a waiting screen can stop
 * its loading.
 */
package com.norratra.iot.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.LogUtils;
import com.norratra.iot.base.App;
import com.norratra.iot.dao.EntityDao;
import com.norratra.iot.entity.DeviceType;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.fragment.HomeFragment;
import com.norratra.iot.network.api.ApiClient;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Fetches all device types, replaces the stored ones and App.deviceTypes with them, then tells
 * HomeFragment (which waits with its loading shown) by "refreshUserDevices", also when the fetch
 * failed.
 */
public class GetDeviceTypesService extends IntentService {

    public GetDeviceTypesService() {
        super("GetDeviceTypesService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<DeviceType> fetched = null;
        try {
            // blockingFirst holds this worker thread until the first emission; an error comes out
            // as a RuntimeException and is caught below.
            final List<DeviceType> types = ApiClient.getInstance().deviceService
                    .findAllDeviceTypes().blockingFirst();
            final EntityDao<DeviceType> dao = new EntityDao<>(DeviceType.class);
            // Server objects all have did 0, so old rows are removed rather than overwritten.
            App.boxStore.runInTx(new Runnable() {
                @Override
                public void run() {
                    dao.getBox().removeAll();
                    dao.putAll(types);
                }
            });
            // Set only after the store has succeeded, so a storage failure also skips refilling
            // the map.
            fetched = types;
        } catch (RuntimeException e) {
            LogUtils.e(e);
        }
        final List<DeviceType> result = fetched;
        // App.deviceTypes is read on the main thread, so it is refilled there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    App.deviceTypes.clear();
                    for (DeviceType item : result) {
                        // Keyed by device type id; when an id repeats, the last item wins.
                        App.deviceTypes.put(item.getDeviceTypeId(), item);
                    }
                }
                EventBus.getDefault().post(new MessageEvent(HomeFragment.class, "refreshUserDevices"));
            }
        });
    }
}
