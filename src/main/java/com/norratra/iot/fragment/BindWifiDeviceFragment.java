/*
 * Shows the guide screen for putting a device on Wi-Fi. The SSID and the device type id come in as
 * fragment arguments. The type id selects a Base64 guide image from App.deviceTypes, and the SSID
 * decides whether the not-connected text shows. From onCreate to onDestroy the fragment listens on
 * the default EventBus for "changeNetworkState" events, whose string value replaces the SSID and
 * refreshes that state. Next posts a "configWifi" MessageEvent addressed to PreBindDeviceActivity
 * only while connected, otherwise it shows a toast, and Back is handed to the host activity, which
 * must implement OnBindWifiListener.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;
import com.norratra.iot.activity.PreBindDeviceActivity;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.entity.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设备连接wifi引导
 */

public class BindWifiDeviceFragment extends BaseFragment implements View.OnClickListener {
    private ImageView backButton;
    private ImageView guidePicture;
    private TextView wifiStateText;
    private String ssid;
    /**
     * Set only by updateConnectState: true when the last known SSID is non-empty. The Next button
     * checks it.
     */
    private boolean connected;
    private Button nextButton;
    private TextView titleText;
    private String deviceTypeId;
    /**
     * The host activity, cast in onAttach and cleared in onDetach.
     */
    private BindWifiDeviceFragment.OnBindWifiListener listener;

    /**
     * 启动方式
     *
     * @param ssid         wifi ssid
     * @param deviceTypeId 设备类型id
     */
    public static BindWifiDeviceFragment newInstance(String ssid, String deviceTypeId) {
        // Both values travel in the arguments Bundle and are read back in onCreate.
        BindWifiDeviceFragment fragment = new BindWifiDeviceFragment();
        Bundle args = new Bundle();
        args.putString("ssid", ssid);
        args.putString("deviceTypeId", deviceTypeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bind_wifi_device;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnBindWifiListener fails here with a RuntimeException at
        // attach time, not later on the first Back press.
        if (context instanceof BindWifiDeviceFragment.OnBindWifiListener) {
            listener = (BindWifiDeviceFragment.OnBindWifiListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceTypeId = getArguments().getString("deviceTypeId");
            ssid = getArguments().getString("ssid");
        }
        // Registration lasts from onCreate to onDestroy, so network events update the state for
        // the whole life of the fragment instance.
        EventBus.getDefault().register(this);//注册
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so the state text can be changed here. An event carrying an
     * empty string marks the device as disconnected.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        if ("changeNetworkState".equals(messageEvent.getOperation())) {
            ssid = messageEvent.getStrVal();
            updateConnectState();
        }
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        guidePicture = rootView.findViewById(R.id.ivGuidePicture);
        wifiStateText = rootView.findViewById(R.id.tvWifiConnectState);
        nextButton = rootView.findViewById(R.id.btnNext);
        backButton = rootView.findViewById(R.id.back);
        titleText = rootView.findViewById(R.id.tvTitle);
    }

    /**
     * Connection is judged only by SSID length. For example "" shows the warning and blocks Next,
     * while "Home" hides the warning and allows it.
     */
    private void updateConnectState() {
        if (ssid.length() > 0) {
            connected = true;
            wifiStateText.setVisibility(View.INVISIBLE);
        } else {
            connected = false;
            wifiStateText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initData() {
        titleText.setText(R.string.device_connection_guide);
        // The device type id must map to an entry in App.deviceTypes. A null or empty image string
        // leaves the guide picture unset; otherwise the string is Base64-decoded to bytes and then
        // to a bitmap.
        String bindDeviceImg = App.deviceTypes.get(deviceTypeId).getBinDeviceImg();
        if (bindDeviceImg != null && !bindDeviceImg.isEmpty()) {
            byte[] decode = Base64.decode(bindDeviceImg, Base64.DEFAULT);
            guidePicture.setImageBitmap(ImageUtils.bytes2Bitmap(decode));
        }
        // Sets the first state from the SSID passed in the arguments, before any network event
        // arrives.
        updateConnectState();
        initListeners();
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == this.backButton) {
            listener.onBack();
        } else if (view == this.nextButton) { //提交信息
            // The fragment only signals through the bus; the event names PreBindDeviceActivity as
            // its target.
            if (connected) {
                EventBus.getDefault().post(new MessageEvent<>(PreBindDeviceActivity.class,
                        "configWifi"));
            } else {
                ToastUtils.showShort(R.string.has_not_connected_to_wifi);
            }
        }
    }

    /**
     * Implemented by the host activity to handle going back.
     */
    public interface OnBindWifiListener {
        /**
         * 返回上一页
         */
        void onBack();

    }
}
