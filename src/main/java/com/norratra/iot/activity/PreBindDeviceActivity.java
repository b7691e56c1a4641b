/*
 * Runs the add-device flow in one content frame. The starting fragment depends on the
 * communication type of the device type looked up by deviceTypeId: GSM starts a guide, and WiFi
 * starts Wi-Fi binding and listens for connectivity changes. Later steps arrive as EventBus events
 * addressed to this class, and each pushes a fragment onto the back stack. The QR, manual and
 * Wi-Fi events also record addMode. Fragments call back through onDevicesSelected and onBack. The
 * recorded addMode decides where a successful bind returns. ssid is refreshed from the system on
 * each Wi-Fi change and broadcast as "changeNetworkState", and the cached "bssid" is updated as a
 * side effect.
 */
package com.norratra.iot.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.norratra.iot.R;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.dao.WifiDao;
import com.norratra.iot.entity.DeviceType;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.entity.Wifi;
import com.norratra.iot.fragment.BindWifiDeviceFragment;
import com.norratra.iot.fragment.ConfirmFragment;
import com.norratra.iot.fragment.ConnectWifiFragment;
import com.norratra.iot.fragment.GuideFragment;
import com.norratra.iot.fragment.ManualAddFragment;
import com.norratra.iot.fragment.WifiConnectFragment;

import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PreBindDeviceActivity extends BaseActivity implements ConfirmFragment.ConfirmListener, ManualAddFragment.ManualListener, GuideFragment.GuideListener, WifiConnectFragment.WifiListener, BindWifiDeviceFragment.OnBindWifiListener, ConnectWifiFragment.ConnectWifiListener {
    /**
     * List position from the intent, -1 when absent. It is passed on to GuideFragment and
     * ManualAddFragment.
     */
    private int pos;
    private String deviceTypeId;
    private int contentId = R.id.flContent;
    private String ssid;
    /**
     * Set by the addByQr, addManual and startBindByWifi events, and read when a bind succeeds to
     * choose where to go next.
     */
    private String addMode;
    /**
     * True only on the WiFi path, so onDestroy unregisters only a receiver that was registered.
     * Unregistering an unknown receiver throws IllegalArgumentException.
     */
    private boolean receiverRegistered;
    private CloudApi repository = ApiService.getInstance();

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A dropped Wi-Fi connection and a connected Wi-Fi both lead to postNetworkState, so
            // listeners get whatever SSID getCurrentSsid reads after the change.
            if (intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (manager != null) {
                    NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (networkInfo == null || !networkInfo.isConnected()) {
                        postNetworkState();
                    } else {
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            postNetworkState();
                        }
                    }
                }
            }
        }
    };

    private void postNetworkState() {
        ssid = getCurrentSsid();
        // The event carries the freshly read SSID as its string value.
        MessageEvent event = new MessageEvent<>("changeNetworkState");
        event.setStrVal(ssid);
        EventBus.getDefault().post(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pre_bind_device;
    }

    @Override
    protected void initView() {
        pos = getIntent().getIntExtra("pos", -1);
        deviceTypeId = getIntent().getStringExtra("deviceTypeId");
        registerEventBusOnCreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) unregisterReceiver(networkReceiver);
        // Drops the BSSID that getCurrentSsid cached.
        if (App.cache.containsKey("bssid")) {
            App.cache.remove("bssid");
        }
    }

    @Override
    protected void initData() {
        clearContentPadding();
        DeviceType deviceType = App.deviceTypes.get(deviceTypeId);
        // Expects deviceTypeId to be present in App.deviceTypes. A missing communication type ends
        // the screen with a toast. Values other than GSM and WiFi add no fragment.
        if (deviceType.getCommunicationType() == null) {
            ToastUtils.showLong(R.string.return_data_error);
            finish();
            return;
        }
        switch (deviceType.getCommunicationType()) {
            case "GSM":
                addFragment(contentId, GuideFragment.newInstance(pos, deviceTypeId));
                break;
            case "WiFi":
                // The receiver is registered before the first SSID read, so later changes are also
                // delivered to the fragment.
                registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                receiverRegistered = true;
                ssid = getCurrentSsid();
                addFragment(contentId, BindWifiDeviceFragment.newInstance(ssid, deviceTypeId));
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Ignores events not addressed to this activity class.
        if (!MessageEvent.isMatchCls(getClass(), event)) return;
        switch (event.getOperation()) {
            case "addByQr":
                // Without camera permission the flow stops with a toast; no permission request is
                // made here.
                if (!PermissionUtils.isGranted(Manifest.permission.CAMERA)) {
                    ToastUtils.showLong(R.string.need_permission, getString(R.string.permission_name_camera));
                    return;
                }
                addMode = "addByQr";
                CaptureFragment scannerFragment = new CaptureFragment();
                CodeUtils.setFragmentArgs(scannerFragment, R.layout.fragment_scanner);
                scannerFragment.setAnalyzeCallback(new CodeUtils.AnalyzeCallback() {
                    @Override
                    public void onAnalyzeSuccess(Bitmap bitmap, String result) {
                        LogUtils.d(result);
                        // Pops the scanner off the back stack before the scanned text is checked.
                        onBack();
                        // a valid IMEI has 15 digits
                        if (result.length() != 15) {
                            showToast(R.string.qr_content_is_not_a_valid_imei);
                            return;
                        }
                        // The scanned code is sent to getDeviceImage. The returned map's
                        // deviceName, deviceTypeId and addDeviceImg values become
                        // ConfirmFragment's mac, deviceTypeId and image arguments.
                        showLoading();
                        Disposable disposable = repository.getDeviceImage(result, new ResultCallbackAdapter<Map<String, String>, Throwable>() {
                            @Override
                            public void onSuccess(Map<String, String> result) {
                                hideLoading();
                                ConfirmFragment fragment = new ConfirmFragment();
                                Bundle args = new Bundle();
                                args.putString("mac", result.get("deviceName"));
                                args.putString("deviceTypeId", result.get("deviceTypeId"));
                                args.putString("image", result.get("addDeviceImg"));
                                fragment.setArguments(args);
                                addFragmentToBackStack(contentId, fragment);
                            }

                            @Override
                            public void onError(Throwable exception) {
                                super.onError(exception);
                                // On failure only the spinner is hidden, leaving the user on the
                                // fragment below the scanner.
                                hideLoading();
                            }
                        });
                        addDestroyDisposable(disposable);
                    }

                    @Override
                    public void onAnalyzeFailed() {
                        showToast("扫码失败");
                        onBack();
                    }
                });
                addFragmentToBackStack(contentId, scannerFragment);
                break;
            case "addManual":
                addMode = "addManual";
                ManualAddFragment fragment = new ManualAddFragment();
                fragment.setPosition(pos);
                addFragmentToBackStack(contentId, fragment);
                break;
            case "configWifi":
                // Starts Wi-Fi configuration with the SSID most recently read or received.
                ConnectWifiFragment configWifiFragment = ConnectWifiFragment.newInstance(ssid);
                addFragmentToBackStack(contentId, configWifiFragment);
                break;
            case "startBindByWifi":
                // An SSID in the event overrides the stored one. The flow continues only when
                // WifiDao has a saved entry for that SSID, because its password is passed on.
                // Without one, nothing happens.
                if (event.getStrVal() != null) {
                    ssid = event.getStrVal();
                }
                Wifi wifi = WifiDao.getInstance().findBySsid(ssid);
                if (wifi != null) {
                    addMode = "addByWifi";
                    WifiConnectFragment wifiConnectFragment = WifiConnectFragment.newInstance(ssid, wifi.getPassword(), deviceTypeId, PreBindDeviceActivity.this);
                    addFragmentToBackStack(contentId, wifiConnectFragment);
                }
                break;
        }
    }

    /**
     * Returns "" when no Wi-Fi service, connection info or known SSID is available. It also caches
     * the BSSID under "bssid" whenever connection info exists.
     */
    private String getCurrentSsid() {
        String ssid = "";
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return ssid;
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null) {
            ssid = connectionInfo.getSSID();
            String bssid = connectionInfo.getBSSID();
            App.cache.put("bssid", bssid);
            // WifiInfo reports UTF-8 SSIDs in quotes, so "\"Home\"" becomes "Home". The length
            // check keeps a lone "\"" or "\"\"" from being cut.
            if (ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }
        // The platform reports "<unknown ssid>" when the SSID cannot be read, and it is treated as
        // no SSID.
        if (ssid.equals("<unknown ssid>")) {
            ssid = "";
        }
        return ssid;
    }

    @Override
    public void onDevicesSelected(Set<String> deviceNames) {
        // An empty selection just returns to the previous fragment without a request.
        if (deviceNames.size() == 0) {
            onBack();
            return;
        }
        showLoading();
        Disposable disposable = repository.bindDevices(deviceNames, new ResultCallbackAdapter<List<String>, Throwable>() {
            @Override
            public void onSuccess(List<String> result) {
                hideLoading();
                // QR and manual adds flag the device list for refresh and pop one fragment. A
                // Wi-Fi add flags the same refresh and unwinds to MainActivity.
                switch (addMode) {
                    case "addByQr":
                    case "addManual":
                        App.cache.put("refreshUserDeviceList", true);
                        onBack();
                        break;
                    case "addByWifi":
                        App.cache.put("refreshUserDeviceList", true);
                        // With false, MainActivity itself stays open and every activity above it
                        // is finished.
                        ActivityUtils.finishToActivity(MainActivity.class, false);
                        break;
                }
            }

            @Override
            public void onError(Throwable exception) {
                super.onError(exception);
                hideLoading();
                // A failed bind shows a toast and pops back one fragment, the same step as a QR or
                // manual success.
                ToastUtils.showLong(R.string.bind_fail);
                onBack();
            }
        });
        addDestroyDisposable(disposable);
    }

    @Override
    public void onBack() {
        // Shared by all hosted fragments: it pops one entry off the fragment back stack.
        backToPreviousFragment();
    }

    @Override
    protected void initListeners() {}
}
