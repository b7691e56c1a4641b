/*
 * Shows a fixed at-home scene screen: a header placed below the status bar and a list of three
 * preset devices, a gateway and two detectors, drawn by DeviceListAdapter2. The list is built once
 * in initData from string and image resources; nothing is loaded from the network or database.
 */
package com.norratra.iot.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.norratra.iot.R;
import com.norratra.iot.adapter.DeviceListAdapter2;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.entity.WifiDevice;

import java.util.ArrayList;
import java.util.List;

public class AtHomeSceneActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private TextView titleView;
    private TextView tipsView;
    private Button startButton;
    private ListView deviceListView;

    private List<WifiDevice> deviceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_at_home_scene;
    }

    @Override
    protected void initView() {
        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.tvTitle);
        tipsView = findViewById(R.id.tvTips);
        startButton = findViewById(R.id.btnStart);
        deviceListView = findViewById(R.id.lvDeviceList);
    }

    @Override
    protected void initData() {
        // Content padding is cleared and the header gets a top margin equal to the status bar
        // height, so the header starts below the status bar rather than behind it.
        clearContentPadding();
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.flHead));

        // The gateway row passes 1 and an empty hint; both detector rows pass 2 and the
        // lack_device_and_click_to_view hint.
        deviceList.add(new WifiDevice(getString(R.string.gateway), R.mipmap.pic_device_wg, 1, ""));
        deviceList.add(new WifiDevice(getString(R.string.co_detector), R.mipmap.pic_device_co701, 2, getString(R.string.lack_device_and_click_to_view)));
        deviceList.add(new WifiDevice(getString(R.string.combustible_gas_detector), R.mipmap.pic_device_rq706, 2, getString(R.string.lack_device_and_click_to_view)));

        DeviceListAdapter2 deviceListAdapter = new DeviceListAdapter2(this, deviceList);
        deviceListView.setAdapter(deviceListAdapter);
        initListeners();
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            // The back button closes the screen.
            finish();
        } else if (v == startButton) {
        }
    }
}
