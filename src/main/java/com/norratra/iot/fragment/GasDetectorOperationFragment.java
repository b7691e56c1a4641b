/*
 * Operation screen for one device, built by newInstance from a DeviceInfos and a canShare flag
 * passed in the arguments bundle. Button clicks pick a command frame from DeviceCommand, remember
 * it in lastCommand and hand it to the host activity, which must implement GasDetectorListener.
 * The host reports back through setButtonEnabled and onCommandExecuted. Pushes arrive as
 * MessageEvent on the main thread: executeCallback frames set the status text, and lightFlash
 * messages for this device's name show the message and start the alarm flash. showStatus maps
 * status numbers to texts and starts or stops that flash.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.entity.DeviceCommand;
import com.norratra.iot.entity.DeviceInfos;
import com.norratra.iot.entity.MessageEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 燃气探测器 / 智能遥控器操作界面: silence, test, open and close the valve, and the device state
 * reported by push (status frames) or alarms.
 */
public class GasDetectorOperationFragment extends BaseFragment implements View.OnClickListener {

    private TextView connectionStateView;
    private TextView deviceStateView;
    private TextView messageView;
    private Button silenceButton;
    private Button testButton;
    private Button openValveButton;
    private Button closeValveButton;
    /**
     * Read from the arguments in onCreate; initView and initData dereference it, so the fragment
     * must be made through newInstance.
     */
    private DeviceInfos deviceInfos;
    /**
     * When false, initView passes 0 as the top-right image, so no share icon is set.
     */
    private boolean canShare;
    /**
     * Holds the last value given to setButtonEnabled, so initData can apply it once the buttons
     * exist; the screen starts enabled.
     */
    private boolean buttonEnabled = true;
    /**
     * The frame of the last command sent, so its success can be shown.
     */
    private String lastCommand;
    /**
     * The attached host; null after onDetach.
     */
    private GasDetectorListener listener;

    public static GasDetectorOperationFragment newInstance(DeviceInfos deviceInfos, boolean canShare) {
        GasDetectorOperationFragment fragment = new GasDetectorOperationFragment();
        Bundle args = new Bundle();
        // Arguments survive fragment recreation, so the device and flag are read back from them in
        // onCreate rather than kept in fields set here.
        args.putParcelable("deviceInfos", deviceInfos);
        args.putBoolean("canShare", canShare);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach if the host can't take commands, instead of failing at the first click.
        if (context instanceof GasDetectorListener) {
            listener = (GasDetectorListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement GasDetectorListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached fragment keeps no reference to the activity.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            deviceInfos = args.getParcelable("deviceInfos");
            canShare = args.getBoolean("canShare");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gas_detector_operation;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        connectionStateView = rootView.findViewById(R.id.connectionState);
        deviceStateView = rootView.findViewById(R.id.tvDeviceState);
        messageView = rootView.findViewById(R.id.tvMessage);
        silenceButton = rootView.findViewById(R.id.btnSilence);
        testButton = rootView.findViewById(R.id.btnTest);
        openValveButton = rootView.findViewById(R.id.btnOpenValve);
        closeValveButton = rootView.findViewById(R.id.btnCloseValve);
        // Placed after the views are found, since onMessageEvent writes to them.
        enableEventBusOnCreate();
        setTitle(deviceInfos.getCustomName());
        setRightTopImage(canShare ? R.mipmap.ic_spread : 0);
    }

    @Override
    protected void initData() {
        // Only the exact string ONLINE counts as connected; any other status, or null, shows
        // offline.
        connectionStateView.setText("ONLINE".equals(deviceInfos.getStatus()) ?
                R.string.the_device_has_connected :
                R.string.the_device_has_offline);
        // Applies a value that setButtonEnabled stored before the view existed.
        setButtonEnabled(buttonEnabled);
        initListeners();
    }

    @Override
    protected void initListeners() {
        silenceButton.setOnClickListener(this);
        testButton.setOnClickListener(this);
        openValveButton.setOnClickListener(this);
        closeValveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity; the frame is stored before sending so onCommandExecuted
        // can tell which command succeeded.
        if (v == silenceButton) {
            lastCommand = DeviceCommand.silence();
        } else if (v == testButton) {
            lastCommand = DeviceCommand.test();
        } else if (v == openValveButton) {
            lastCommand = DeviceCommand.openValve();
        } else if (v == closeValveButton) {
            lastCommand = DeviceCommand.closeValve();
        } else {
            // Any other view sends nothing and leaves lastCommand unchanged.
            return;
        }
        listener.sendCommand(lastCommand);
    }

    /**
     * May come before the view exists (the host calls it right after adding the fragment); the
     * value is then applied in initData.
     */
    public void setButtonEnabled(boolean enabled) {
        buttonEnabled = enabled;
        // silenceButton stands for all four buttons, since initView finds them together.
        if (silenceButton != null) {
            silenceButton.setEnabled(enabled);
            testButton.setEnabled(enabled);
            openValveButton.setEnabled(enabled);
            closeValveButton.setEnabled(enabled);
        }
    }

    /**
     * The last command was executed by the device.
     */
    public void onCommandExecuted() {
        ToastUtils.showShort(R.string.executed);
        // Compares against freshly built frames: a silence stops the alarm flash, a test shows the
        // testing status, and the valve commands only show the toast.
        if (DeviceCommand.silence().equals(lastCommand)) {
            deviceStateView.clearAnimation();
        } else if (DeviceCommand.test().equals(lastCommand)) {
            // STATUS_TEST is a numeric string, parsed here to the number showStatus takes.
            showStatus(Integer.parseInt(DeviceCommand.STATUS_TEST));
        }
    }

    /**
     * Shows a device status, the number of a DeviceCommand.STATUS_* code (1 preheat, 2 ready,
     * 3 alarm, 4 fault, 5 testing, 6 calibration). The alarm flashes until another status or a
     * silence.
     */
    public void showStatus(int status) {
        // Index status-1 picks the text, so status 3 shows your_device_is_alarming and starts the
        // flash; 0, or 7 and above, return early and leave the display as it was.
        int[] texts = {R.string.preheating, R.string.ready, R.string.your_device_is_alarming,
                R.string.equipment_failure, R.string.testing, R.string.calibrating};
        if (status < 1 || status > texts.length) {
            return;
        }
        deviceStateView.setText(texts[status - 1]);
        if (status == Integer.parseInt(DeviceCommand.STATUS_ALARM)) {
            // Fades between full and 0.2 alpha every 500 ms, back and forth without end, until
            // clearAnimation is called.
            Animation flash = new AlphaAnimation(1f, 0.2f);
            flash.setDuration(500);
            flash.setRepeatMode(Animation.REVERSE);
            flash.setRepeatCount(Animation.INFINITE);
            deviceStateView.startAnimation(flash);
        } else {
            // Any other valid status stops a running flash.
            deviceStateView.clearAnimation();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Skips events that MessageEvent.isMatchCls does not match to this class.
        if (!MessageEvent.isMatchCls(getClass(), event)) {
            return;
        }
        if (MessageEvent.isMatchOp("executeCallback", event)) {
            // A status frame from the device, e.g. FAFA010103AFAF = alarm; others are ignored.
            String status = DeviceCommand.judgeResultStatus(event.getStrVal());
            // A non-empty result is parsed to a number, and showStatus ignores numbers outside
            // 1..6.
            if (!status.isEmpty()) {
                showStatus(Integer.parseInt(status));
            }
        } else if (MessageEvent.isMatchOp("lightFlash", event)
                && deviceInfos.getDeviceName().equals(event.getStrVal2())) {
            // Reached only when strVal2 names this device, so alarms from other devices leave this
            // screen alone; the text shown is the alarm's own message.
            messageView.setText(event.getStrVal());
            showStatus(Integer.parseInt(DeviceCommand.STATUS_ALARM));
        }
    }

    @Override
    public void onLeftTopClick(View v) {
        super.onLeftTopClick(v);
        // The base class handles the click first, then the host decides how to leave.
        listener.onBack();
    }

    @Override
    public void onRightTopClick(View v) {
        super.onRightTopClick(v);
        // The host decides what the share icon does.
        listener.onActionClicked();
    }

    /**
     * Implemented by the host activity; onAttach refuses any host that does not implement it.
     */
    public interface GasDetectorListener {
        /**
         * 发送指令
         */
        void sendCommand(String command);

        void onBack();

        /**
         * The share icon (top right).
         */
        void onActionClicked();

        /**
         * Open the device's timer list.
         */
        void showTimerList();

        /**
         * Open the device's countdown setting.
         */
        void showDelaySetting();
    }
}
