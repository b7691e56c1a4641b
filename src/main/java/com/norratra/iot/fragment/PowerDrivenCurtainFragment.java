/*
 * Draws a two-panel curtain whose panels slide by changing their facing margins, and turns button
 * taps into open, close and stop commands that go out through the host's CurtainOperationListener.
 * The starting close percentage, the animation length and the share flag come from the newInstance
 * arguments. Later positions arrive as "refreshCurtainState" EventBus events for the matching
 * device name. lastCommand records the last command button pressed, and updateCurtainAnimation,
 * called from outside, uses it to animate toward fully open or fully closed, or to stop the
 * running animation.
 */
package com.norratra.iot.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.norratra.iot.R;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.entity.DeviceCommand;
import com.norratra.iot.entity.DeviceInfos;
import com.norratra.iot.entity.MessageEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 电动窗帘操作界面
 */
public class PowerDrivenCurtainFragment extends BaseFragment implements View.OnClickListener {

    private ImageView
            leftCurtain,
            rightCurtain;
    private ImageView
            windowView,
            timingButton,
            stopButton,
            countDownButton;
    private TextView
            timingLabel,
            stopLabel,
            countDownLabel;
    private Button
            openButton,
            closeButton;
    private TextView connectionStateView;
    private DeviceInfos deviceInfos;
    private CurtainOperationListener listener;
    private ValueAnimator curtainAnimator;
    private boolean canShare;
    /**
     * Range 0 to 100, where 100 is fully closed; it is 100 when the arguments lack it.
     */
    int closePercentage;
    /**
     * Time in milliseconds for a full open or close run, 4000 by default; animateCurtain scales it
     * by the distance left to travel.
     */
    int animMillis;
    /**
     * 1 means open, -1 close and 2 stop; it is 0 before any command tap, and animateCurtain treats
     * 0 like close.
     */
    private int lastCommand;

    public static PowerDrivenCurtainFragment newInstance(DeviceInfos deviceInfos,
                                                         int closePercentage,
                                                         int animMillis,
                                                         boolean canShare) {
        PowerDrivenCurtainFragment fragment = new PowerDrivenCurtainFragment();
        Bundle args = new Bundle();
        args.putParcelable("deviceInfos", deviceInfos);
        args.putInt("closePercentage", closePercentage);
        args.putInt("animMillis", animMillis);
        args.putBoolean("canShare", canShare);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CurtainOperationListener) {
            listener = (CurtainOperationListener) context;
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
        Bundle args = getArguments();
        if (args != null) {
            deviceInfos = args.getParcelable("deviceInfos");
            closePercentage = args.getInt("closePercentage", 100);
            animMillis = args.getInt("animMillis", 4000);
            canShare = args.getBoolean("canShare");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventReceived(MessageEvent event) {
        if (MessageEvent.isMatchCls(getClass(), event) &&
                MessageEvent.isMatchOp("refreshCurtainState", event)) {
            // deviceInfos must be set here; events for other devices are dropped by comparing
            // device names.
            if (event.getStrVal() != null &&
                    event.getStrVal().equals(deviceInfos.getDeviceName())) {
                // A running animation is cancelled so that its next frame cannot overwrite the
                // reported position.
                cancelAnimation();
                closePercentage = event.getIntVal();
                applyClosePercentage(closePercentage);
            }
        }
    }

    // 按关闭百分比设置两侧窗帘的边距
    private void applyClosePercentage(int closePercentage) {
        // Above 100 the margins are left as they are; 100 (fully closed) gives margins of 0.
        if (closePercentage > 100) return;
        // The margin comes from the screen width: with 1080 px and 108 dp equal to 324 px, (1080 -
        // 324) / 2 = 378, removing 30% gives 378 - 113 = 265, and 40% closed gives 265 * 60 / 100
        // = 159 px on each side.
        int windowWidth = ScreenUtils.getScreenWidth();
        windowWidth -= ConvertUtils.dp2px(108);
        windowWidth /= 2;
        ConstraintLayout.LayoutParams leftLayoutParams = (ConstraintLayout.LayoutParams) leftCurtain.getLayoutParams();
        ConstraintLayout.LayoutParams rightLayoutParams = (ConstraintLayout.LayoutParams) rightCurtain.getLayoutParams();
        windowWidth -= windowWidth * 30 / 100;
        windowWidth = windowWidth * (100 - closePercentage) / 100;
        // A larger margin opens a wider gap between the panels, and 0 leaves them touching.
        leftLayoutParams.rightMargin = rightLayoutParams.leftMargin = windowWidth;
        LogUtils.e(leftCurtain);
        LogUtils.e(rightCurtain);
        leftCurtain.setLayoutParams(leftLayoutParams);
        rightCurtain.setLayoutParams(rightLayoutParams);
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        leftCurtain = rootView.findViewById(R.id.ivLeftCurtain);
        rightCurtain = rootView.findViewById(R.id.ivRightCurtain);
        openButton = rootView.findViewById(R.id.btnOpen);
        closeButton = rootView.findViewById(R.id.btnClose);
        connectionStateView = rootView.findViewById(R.id.connectionState);
        ConstraintLayout top = rootView.findViewById(R.id.top);
        windowView = rootView.findViewById(R.id.ivWindow);
        timingButton = rootView.findViewById(R.id.timing);
        stopButton = rootView.findViewById(R.id.stop);
        countDownButton = rootView.findViewById(R.id.countDown);
        timingLabel = rootView.findViewById(R.id.timingLabel);
        stopLabel = rootView.findViewById(R.id.stopLabel);
        countDownLabel = rootView.findViewById(R.id.countDownLabel);
        clearContentPadding();
        // Pads the top bar by the status bar height so its content starts below the status bar.
        top.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0);
        // Subscribes to EventBus so that onEventReceived gets refresh events.
        enableEventBusOnCreate();
        setTitle(deviceInfos.getCustomName());
        // The share icon is set only when canShare is true; otherwise 0 is passed.
        setRightTopImage(canShare ? R.mipmap.ic_spread : 0);
    }

    @Override
    protected void initData() {
        // getStatus must return a non-null value; anything other than "ONLINE" shows the offline
        // text.
        connectionStateView.setText(deviceInfos.getStatus().equals("ONLINE") ?
                R.string.the_device_has_connected :
                R.string.the_device_has_offline);
        applyClosePercentage(closePercentage);
        initListeners();
    }

    @Override
    protected void initListeners() {
        openButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        timingButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        countDownButton.setOnClickListener(this);
        stopLabel.setOnClickListener(this);
        timingLabel.setOnClickListener(this);
        countDownLabel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Open, close and stop only record the command and send it; the panels start moving only
        // when updateCurtainAnimation is called.
        if (v == openButton) {
            // 开指令
            lastCommand = 1;
            listener.sendCommand(DeviceCommand.openCurtain());
        } else if (v == closeButton) {
            // 关指令
            lastCommand = -1;
            listener.sendCommand(DeviceCommand.closeCurtain());
        } else if (v == stopButton || v == stopLabel) {
            // 停指令
            lastCommand = 2;
            listener.sendCommand(DeviceCommand.stopCurtain());
        } else if (v == timingButton || v == timingLabel) {
            // 定时功能
            listener.showTimerList();
        } else if (v == countDownButton || v == countDownLabel) {
            // 倒计时功能
            listener.showDelaySetting();
        }
    }

    public void updateCurtainAnimation() {
        if (lastCommand == 2) { //手动指令【停】
            cancelAnimation();//停止动画
        } else { //手动指令【开、关】
            animateCurtain();
        }
    }

    private void animateCurtain() {
        // Uses the on-screen window view rather than the screen width, and halves it with integer
        // division first: a 600 px view gives 300, and 70% of that, 210, is the fully open margin.
        float windowWidth = windowView.getWidth() / 2;
        windowWidth = windowWidth * 70 / 100;
        int currWidth = ((ConstraintLayout.LayoutParams) leftCurtain.getLayoutParams()).rightMargin;
        float targetWidth = lastCommand == 1 ? windowWidth : 0;
        // 计算动画移动的时间(毫秒)
        int animMillis;
        // Cancelling before building a new animator means only one animator drives the margins.
        cancelAnimation();
        if (lastCommand == 1) {
            // The duration scales with the distance left: opening from a margin of 105 toward 210
            // with 4000 ms gives (210 - 105) * 4000 / 210 = 2000 ms, and closing from 105 gives
            // 4000 * 105 / 210 = 2000 ms.
            animMillis = (int) ((windowWidth - currWidth) * this.animMillis / windowWidth);
        } else {
            animMillis = (int) (this.animMillis * currWidth / windowWidth);
        }
        // A duration of zero or less means the panels are already at or past the target, so no
        // animation starts.
        if (animMillis <= 0) {
            return;
        }
        curtainAnimator = null;
        curtainAnimator = ValueAnimator.ofFloat(currWidth, targetWidth);
        curtainAnimator.setDuration(animMillis).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Each frame writes the animated value into both facing margins, giving the same
                // layout shape that applyClosePercentage produces.
                float currWidth = (float) animator.getAnimatedValue();
                ConstraintLayout.LayoutParams leftLayoutParams = (ConstraintLayout.LayoutParams) leftCurtain.getLayoutParams();
                ConstraintLayout.LayoutParams rightLayoutParams = (ConstraintLayout.LayoutParams) rightCurtain.getLayoutParams();
                leftLayoutParams.rightMargin = rightLayoutParams.leftMargin = (int) currWidth;
                leftCurtain.setLayoutParams(leftLayoutParams);
                rightCurtain.setLayoutParams(rightLayoutParams);
            }
        });
        curtainAnimator.start();
    }

    private void cancelAnimation() {
        // Only a running animator is cancelled; a finished animator, or none at all, is left
        // alone.
        if (curtainAnimator != null && curtainAnimator.isRunning()) {
            curtainAnimator.cancel();
        }
    }

    @Override
    public void onLeftTopClick(View v) {
        super.onLeftTopClick(v);
        listener.onBack();
    }

    @Override
    public void onRightTopClick(View v) {
        super.onRightTopClick(v);
        listener.onActionClicked();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_power_driven_curtain_operation;
    }

    public interface CurtainOperationListener {
        /**
         * 发送指令
         */
        void sendCommand(String command);

        /**
         * 返回
         */
        void onBack();

        /**
         * Called from onRightTopClick, which is reached through the top-right icon set in
         * initView.
         */
        void onActionClicked();

        /**
         * 开始定时
         */
        void showTimerList();

        /**
         * 开始倒计时
         */
        void showDelaySetting();
    }
}
