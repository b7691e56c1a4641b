/*
 * Confirms adding one device: it reads the device's mac, type id and Base64 image from the
 * launching intent, shows the type id and picture, and on the add button binds that mac to the
 * account through the cloud API. On success it drops the cached "refreshUserDeviceList" entry and
 * posts a refresh event aimed at HomeFragment before closing, so the home list reloads. On failure
 * the screen stays open with a toast.
 */
package com.norratra.iot.activity;

import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.fragment.HomeFragment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class AddDeviceConfirmActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private ImageView pictureView;
    private TextView titleView;
    private TextView nameView;
    private Button addButton;

    private CloudApi deviceRepository = ApiService.getInstance();

    private String mac;
    private String deviceTypeId;
    private String imageBase64;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_device_confirm;
    }

    @Override
    protected void initView() {
        backButton = findViewById(R.id.back);
        pictureView = findViewById(R.id.ivDevicePicture);
        titleView = findViewById(R.id.tvTitle);
        nameView = findViewById(R.id.tvDeviceName);
        addButton = findViewById(R.id.btnAddNow);

        // initData and the bind request rely on these three fields; any missing extra stays null.
        mac = getIntent().getStringExtra("mac");
        deviceTypeId = getIntent().getStringExtra("deviceTypeId");
        imageBase64 = getIntent().getStringExtra("image");
    }

    @Override
    protected void initData() {
        titleView.setText(R.string.add_device);
        // The type id itself is shown as the device name.
        nameView.setText(deviceTypeId);
        // A null or empty image leaves the layout's default picture; otherwise the Base64 text is
        // decoded with DEFAULT flags and turned into a bitmap.
        if (imageBase64 != null && !imageBase64.isEmpty()) {
            byte[] data = Base64.decode(imageBase64, Base64.DEFAULT);
            pictureView.setImageBitmap(ImageUtils.bytes2Bitmap(data));
        }

        initListeners();
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == addButton) {
            // bindDevices takes a set, so the single mac is wrapped in a one-element set.
            Set<String> macSet = new HashSet<>();
            macSet.add(mac);
            addDestroyDisposable(deviceRepository.bindDevices(macSet, new ResultCallbackAdapter<List<String>, Throwable>() {
                @Override
                public void onSuccess(List<String> data) {
                    // Removing the cache entry and posting the event addressed to HomeFragment
                    // make the home screen reload its device list when the user returns there.
                    App.cache.remove("refreshUserDeviceList");

                    // 发个刷新消息，返回到首页后刷新
                    MessageEvent<Class<?>> messageEvent = new MessageEvent<>(HomeFragment.class, "refreshUserDeviceListInHome");
                    EventBus.getDefault().post(messageEvent);

                    finish();
                }

                @Override
                public void onError(Throwable t) {
                    // The base error handling runs before the bind_fail toast, and the screen
                    // stays open so the user can try again.
                    super.onError(t);
                    ToastUtils.showLong(R.string.bind_fail);
                }
            }));
        }
    }

}
