/*
 * Shows a smoke detector's battery or smoke alert state for the DeviceInfos given in the arguments
 * and reports the back button to the host activity through OperationListener. The state is a code
 * from 0 to 2: onCreate derives it from the device status value, and initView draws it when it is
 * not 0. Taps on the wave view then cycle the code and redraw it through showDeviceState.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.norratra.iot.R;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.entity.DeviceInfos;

import me.itangqi.waveloadingview.WaveLoadingView;

public class SmokeDetectorFragment extends BaseFragment
        implements View.OnClickListener {

    private ImageView backButton, powerBg;
    private WaveLoadingView waveView;
    private TextView eventText, eventStateText, bindStateText,
            areaText, temperatureText, wetText, titleText;
    /**
     * Host activity, set in onAttach and cleared in onDetach; onClick calls it, so clicks rely on
     * the fragment being attached.
     */
    private OperationListener listener;
    private DeviceInfos deviceInfos;
    /**
     * 0 is battery enough, 1 battery low, 2 smoke above standard; the same codes select the branch
     * in showDeviceState.
     */
    private int powerState = 0;
    private ConstraintLayout topBar;

    public static SmokeDetectorFragment newInstance(DeviceInfos deviceInfos) {
        SmokeDetectorFragment fragment = new SmokeDetectorFragment();
        Bundle args = new Bundle();
        args.putParcelable("deviceInfos", deviceInfos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement OperationListener fails at once with a
        // RuntimeException.
        if (context instanceof OperationListener) {
            listener = (OperationListener) context;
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
    protected int getLayoutId() {
        return R.layout.fragment_smoke_detector_operation;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args!=null){
            deviceInfos = args.getParcelable("deviceInfos");
            if (deviceInfos!=null){
                String deviceStatusValue = deviceInfos.getDeviceStatusValue();
                // A missing status value or exactly "0%" means low battery (1); any other value,
                // or no device at all, keeps the default 0.
                if (deviceStatusValue == null){
                    powerState = 1;
                }else if ("0%".equals(deviceStatusValue)) {
                    powerState = 1;
                }
            }
        }
    }

    @Override
    protected void initView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        powerBg = (ImageView) rootView.findViewById(R.id.ivPowerStateBg);
        backButton = (ImageView) rootView.findViewById(R.id.back);
        waveView = (WaveLoadingView) rootView.findViewById(R.id.waveView);
        bindStateText = (TextView) rootView.findViewById(R.id.tvDeviceBindState);
        areaText = (TextView) rootView.findViewById(R.id.tvUsageArea);
        eventText = (TextView) rootView.findViewById(R.id.tvEvent);
        eventStateText = (TextView) rootView.findViewById(R.id.tvEventState);
        temperatureText = (TextView) rootView.findViewById(R.id.tvWorkTemperate);
        wetText = (TextView) rootView.findViewById(R.id.tvWorkWet);
        titleText = (TextView) rootView.findViewById(R.id.tvTitle);
        topBar = (ConstraintLayout) rootView.findViewById(R.id.top);
        clearContentPadding();
        // Pads the top bar by the status bar height so its content sits below the status bar.
        topBar.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0);
        // State 0 keeps the texts and image from the inflated layout, so only state 1, the one
        // onCreate can set, is drawn here.
        if (powerState!=0){//默认是电量充足
            showDeviceState();
        }
    }

    @Override
    protected void initData() {
        titleText.setText(deviceInfos.getCustomName());
        initListeners();
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        waveView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v==backButton){
            listener.onBack();
        }
        else if (v==waveView){
            // Advances modulo 3, so taps go 0, 1, 2, and then 3 % 3 = 0 wraps back.
            powerState = (++powerState)%3;
            showDeviceState();
        }
    }

    /**
     * Sets the event label, its state, the hint and the background image together for the current
     * code; a code outside 0 to 2 changes nothing.
     */
    private void showDeviceState() {
        switch (powerState){
            case 0:
                eventText.setText(R.string.battery_power);
                eventStateText.setText(R.string.enough);
                bindStateText.setText(R.string.the_device_has_bound);
                powerBg.setImageResource(R.mipmap.bg_power_enough);
                break;
            case 1:
                eventText.setText(R.string.battery_power);
                eventStateText.setText(R.string.low);
                bindStateText.setText(R.string.please_change_battery_power_in_time);
                powerBg.setImageResource(R.mipmap.bg_power_low);
                break;
            case 2:
                eventText.setText(R.string.smoke_concentration);
                eventStateText.setText(R.string.exceed_standard);
                bindStateText.setText(R.string.please_handle_in_time_to_reduce_smoke_concentration);
                powerBg.setImageResource(R.mipmap.bg_smoke_exceed_standard);
                break;
        }
    }

    /**
     * Implemented by the host activity; onBack is called when the back image is tapped.
     */
    public interface OperationListener {
        void onBack();
    }
}
