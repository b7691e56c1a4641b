/*
 * Upgrades the firmware of the devices in the list stored under "firmwareInfos", one device at a
 * time. Devices enter pendingQueue from the upgrade-all button or a row's child click.
 * upgradeTicker, run on the main Handler every second, starts the head device when the countdown
 * is full, counts down, and reports a failure when it reaches zero. Results arrive from the
 * request's error callback, from the "upgradeFirmwareCallback" EventBus event, or from that
 * timeout. All of them go through onUpgradeResult, which updates the row and, for the queue head,
 * dequeues it and resets the countdown.
 */
package com.norratra.iot.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.norratra.iot.R;
import com.norratra.iot.adapter.FirmwareListAdapter;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.callback.NetworkErrorCallback;
import com.norratra.iot.callback.RetryableCallback;
import com.norratra.iot.entity.FirmwareInfo;
import com.norratra.iot.entity.MessageEvent;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class FirmwareUpgradeActivity extends BaseActivity implements View.OnClickListener,
        BaseQuickAdapter.OnItemChildClickListener, RetryableCallback {

    private RelativeLayout contentLayout;
    private Button upgradeAllButton;
    private RecyclerView deviceRecycler;
    private ImageView backButton;
    private TextView titleText, emptyView;

    private List<FirmwareInfo> firmwareList;
    private FirmwareListAdapter firmwareAdapter;
    /**
     * Set by the button or item click when they start the ticker; cleared only by the ticker when
     * it finds the queue empty. This keeps a second loop from being posted.
     */
    private boolean upgrading;
    /**
     * The device whose request was sent last; the timeout and the request's error callback report
     * under its name.
     */
    private FirmwareInfo currentFirmware;
    private CloudApi deviceApi = ApiService.getInstance();
    private Handler handler = new Handler();
    /**
     * remainingSeconds equal to timeoutSeconds marks that the head device has not been started
     * yet.
     */
    private int timeoutSeconds = 180;
    private int remainingSeconds = timeoutSeconds;
    /**
     * The head is the device being upgraded; the entries behind it are waiting.
     */
    private List<FirmwareInfo> pendingQueue = new ArrayList<>();
    private Runnable upgradeTicker = new Runnable() {
        @Override
        public void run() {
            //待升级队列为空时停止升级
            if (pendingQueue.isEmpty()) {
                upgrading = false;
                return;
            }

            //倒计时刚开始时，开始升级队列中的第一个设备
            if (remainingSeconds == timeoutSeconds) {
                currentFirmware = pendingQueue.get(0);
                int position = indexOfDevice(currentFirmware.getDeviceName());
                currentFirmware.setUpgradeStatus(getString(R.string.upgrading));
                firmwareAdapter.notifyItemChanged(position);
                Disposable disposable = deviceApi.upgradeFirmware(currentFirmware.getDeviceName(), currentFirmware.getIotVersion(), new NetworkErrorCallback() {
                    @Override
                    public void onError(Object param) {
                        handleError((Throwable) param);
                    }

                    @Override
                    public void onSuccess(Object param) {
                        handleSuccess((Void) param);
                    }

                    // A successful request changes nothing here; the row changes only through the
                    // event in onMessageEvent, an error, or the timeout.
                    public void handleSuccess(Void result) {
                    }

                    public void handleError(Throwable e) {
                        onUpgradeResult(currentFirmware.getDeviceName(), false);
                    }
                });

                addDestroyDisposable(disposable);
            }
            if (remainingSeconds > 0) {
                remainingSeconds--;
            } else {
                onUpgradeResult(currentFirmware.getDeviceName(), false);
            }
            // The ticker reposts itself even after a timeout, so the next tick sees the reset
            // count and either starts the next device or stops on an empty queue.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ticker would otherwise keep running and upgrading for a screen that is gone.
        handler.removeCallbacks(upgradeTicker);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_firmware_upgrade;
    }

    @Override
    protected void initView() {
        emptyView = (TextView) findViewById(R.id.emptyView);
        contentLayout = (RelativeLayout) findViewById(R.id.rlContent);
        upgradeAllButton = (Button) findViewById(R.id.btnUpgradeAll);
        deviceRecycler = (RecyclerView) findViewById(R.id.deviceRcv);
        backButton = (ImageView) findViewById(R.id.back);
        titleText = (TextView) findViewById(R.id.tvTitle);
        registerEventBusOnCreate();

        deviceRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The list comes from App storage and may be null or empty, which shows the empty view
        // instead.
        firmwareList = App.get("firmwareInfos");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent<Map<String, String>> event) {
        if (MessageEvent.isMatch(getClass(), "upgradeFirmwareCallback", event)) {
            // strVal names the device and strVal2 carries the status. Only "UpdateSuccess" counts
            // as success; any other value counts as failure.
            onUpgradeResult(event.getStrVal(), "UpdateSuccess".equals(event.getStrVal2()));
        }
    }

    @Override
    protected void initData() {
        titleText.setText(R.string.firmware_upgrade);
        emptyView.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        showFirmwareList(firmwareList);
        initListeners();
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        upgradeAllButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == upgradeAllButton) {
            String waiting = getString(R.string.waiting);
            // The first press queues every listed device and starts the ticker. While running,
            // another press re-queues only rows showing the upgrade label or the failure label, so
            // waiting and in-progress devices are not added twice.
            if (!upgrading) {
                upgrading = true;
                pendingQueue.addAll(firmwareList);
                for (FirmwareInfo update : firmwareList) {
                    update.setUpgradeStatus(waiting);
                }
                handler.post(upgradeTicker);
            } else {
                for (FirmwareInfo info : firmwareList) {
                    if (info.getUpgradeStatus().equals(getString(R.string.upgrade)) ||
                            info.getUpgradeStatus().equals(getString(R.string.upgrade_firmware_fail))) {
                        info.setUpgradeStatus(waiting);
                        pendingQueue.add(info);
                    }
                }
            }
            firmwareAdapter.notifyDataSetChanged();
        }
    }

    public void showFirmwareList(List<FirmwareInfo> firmware) {
        if (firmware != null && !firmware.isEmpty()) {
            // The adapter is built on the field firmwareList, which is the list passed in from
            // initData. The warning dialog is shown once, when there is something to upgrade.
            firmwareAdapter = new FirmwareListAdapter(firmwareList);
            deviceRecycler.setAdapter(firmwareAdapter);
            firmwareAdapter.setOnItemChildClickListener(this);
            contentLayout.setVisibility(View.VISIBLE);
            new MaterialDialog.Builder(this).title(R.string.tips)
                    .content(R.string.on_upgrade_process_please_keep_power_and_network_stable)
                    .positiveText(R.string.ok_i_known)
                    .positiveColor(ContextCompat.getColor(this, R.color.blue16))
                    .show();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On success the device is removed from the list. On failure it stays with the failure status
     * so it can be queued again. Only a result for the queue head drops the head and resets the
     * countdown, so the next tick starts the next device; a late result for another device leaves
     * the queue alone.
     */
    public void onUpgradeResult(String deviceName, boolean success) {
        int position = indexOfDevice(deviceName);
        // A position equal to the list size is indexOfDevice's not-found result.
        if (position == firmwareList.size()) {
            // No row to change, e.g. the device was upgraded and removed already.
        } else if (success) {
            firmwareList.remove(position);
            firmwareAdapter.notifyItemRemoved(position);
            ToastUtils.showShort(R.string.upgrade_success);
        } else {
            String firmwareFail = getString(R.string.upgrade_firmware_fail);
            firmwareList.get(position).setUpgradeStatus(firmwareFail);
            firmwareAdapter.notifyItemChanged(position);
        }
        if (pendingQueue.size() > 0 && pendingQueue.get(0).getDeviceName().equals(deviceName)) {
            pendingQueue.remove(0);
            remainingSeconds = timeoutSeconds;
        }
    }

    private int indexOfDevice(String deviceName) {
        // The list size is the not-found result: three rows with no match return 3.
        int position = firmwareList.size();
        for (int i = 0; i < firmwareList.size(); i++) {
            if (firmwareList.get(i).getDeviceName().equals(deviceName)) {
                position = i;
                break;
            }
        }
        return position;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        FirmwareInfo firmware = firmwareList.get(position);
        // A device already waiting or being upgraded is not queued again.
        if (pendingQueue.contains(firmware)) return;
        firmware.setUpgradeStatus(getString(R.string.waiting));
        pendingQueue.add(firmware);
        // A running ticker picks up the new entry when it reaches it, so the loop is only started
        // when idle.
        if (!upgrading) {
            upgrading = true;
            handler.post(upgradeTicker);
        }
    }
}
