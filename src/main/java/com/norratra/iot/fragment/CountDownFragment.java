/*
 * Lets the user choose a delay on a circular seek bar and start or stop a timer that will switch a
 * device on or off. Six degrees of sweep equal one minute. The arguments supply the initial delay,
 * whether the on/off switches are hidden, and the initial on/off state; a positive initial delay
 * means a timer is already running. Dragging, the preset buttons and every click all pass through
 * updateMinutes, which keeps delayMinutes and the label matched to the bar's angle. The host must
 * implement CountDownListener: start and stop requests go to it, and setRunning and setMinutes let
 * it push state back.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.customView.CircleSeekBar;

public class CountDownFragment extends BaseFragment implements View.OnClickListener, CircleSeekBar.OnDraggingListener {

    /**
     * Starts as the argument value, then is overwritten from the bar's sweep angle on every drag
     * step and click.
     */
    private int delayMinutes;
    /**
     * "1" preselects the open switch; any other value, or null, leaves both switches unchecked.
     */
    private String onOffState;
    /**
     * Decides whether the start button stops the current timer or starts a new one.
     */
    private boolean running;
    /**
     * When true, both switches are hidden and the start button no longer requires one of them to
     * be checked.
     */
    private boolean hideSwitch;
    private TextView thirtyMinuteText;
    private TextView sixtyMinuteText;
    private TextView oneHundredTwentyMinuteText;
    private TextView minutesLeftText;
    private Button startButton;
    private CheckBox openCheck;
    private CheckBox closeCheck;

    private CircleSeekBar seekBar;
    private CountDownListener listener;

    public static CountDownFragment newInstance(
            int delayMinutes, boolean hideSwitch, String onOffState) {
        CountDownFragment fragment = new CountDownFragment();
        Bundle args = new Bundle();
        args.putInt("delayTime", delayMinutes);
        args.putBoolean("hideSwitch", hideSwitch);
        args.putString("onOff", onOffState);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            delayMinutes = getArguments().getInt("delayTime");
            hideSwitch = getArguments().getBoolean("hideSwitch");
            onOffState = getArguments().getString("onOff");
        }
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ConstraintLayout topLayout = rootView.findViewById(R.id.top);
        thirtyMinuteText = rootView.findViewById(R.id.thirtyMinuteLater);
        sixtyMinuteText = rootView.findViewById(R.id.sixtyMinuteLater);
        oneHundredTwentyMinuteText = rootView.findViewById(R.id.oneHundredTweentyMinuteLater);
        minutesLeftText = rootView.findViewById(R.id.minutesLeft);
        startButton = rootView.findViewById(R.id.start);
        seekBar = rootView.findViewById(R.id.circleSeekBar);
        openCheck = rootView.findViewById(R.id.btnOpen);
        closeCheck = rootView.findViewById(R.id.btnClose);

        setTitleById(R.string.count_down);
        clearContentPadding();
        // The top padding keeps the header below the status bar.
        topLayout.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0);

        if (hideSwitch) {
            openCheck.setVisibility(View.GONE);
            closeCheck.setVisibility(View.GONE);
        }
        // A positive delay is treated as a timer already running, so the button shows its disable
        // text.
        if (delayMinutes > 0) {
            setRunning(true);
        }
    }

    @Override
    protected void initData() {
        if (delayMinutes > 0) {
            // The angle is minutes times 6; for example, 30 minutes gives 180 degrees.
            seekBar.setSweepAngle(delayMinutes * 6);
        }
        // With no delay given, the label is taken from whatever angle the bar starts at.
        updateMinutes(seekBar.getSweepAngle());  // init minutes text
        initListeners();

        // This must come after initListeners: performClick toggles the checkbox and runs onClick,
        // which sets the text color.
        if (onOffState != null && onOffState.equals("1")) {
            openCheck.performClick();
        }
    }

    @Override
    protected void initListeners() {
        thirtyMinuteText.setOnClickListener(this);
        sixtyMinuteText.setOnClickListener(this);
        oneHundredTwentyMinuteText.setOnClickListener(this);
        startButton.setOnClickListener(this);
        seekBar.setOnDraggingListener(this);
        openCheck.setOnClickListener(this);
        closeCheck.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CountDownListener) {
            listener = (CountDownListener) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface CountDownListener {
        void startTimer(int minutes, boolean open);
        void stopTimer();
        void onDragStarted();

        void onBack();
    }

    @Override
    public void onClick(View v) {
        if (v == startButton) {
            // One switch must be chosen even when the press stops a running timer, unless the
            // switches are hidden (scene delays).
            if (!hideSwitch && !openCheck.isChecked() && !closeCheck.isChecked()) {
                ToastUtils.showLong(R.string.please_set_switch_you_want_device_to_execute);
                return;
            }

            // When the switches are hidden, both stay unchecked, so startTimer always receives
            // open = false.
            if (running) {
                listener.stopTimer();
            } else {
                listener.startTimer(delayMinutes, openCheck.isChecked());
            }
        } else if (v == thirtyMinuteText) {
            // The presets 180, 360 and 720 degrees correspond to 30, 60 and 120 minutes.
            seekBar.setSweepAngle(180);
        } else if (v == sixtyMinuteText) {
            seekBar.setSweepAngle(360);
        } else if (v == oneHundredTwentyMinuteText) {
            seekBar.setSweepAngle(720);
        } else if (v == openCheck) {
            // Checking one box while the other is checked clicks the other one. That unchecks it
            // and re-enters onClick to reset its color, so at most one switch is ever checked.
            int color = openCheck.isChecked() ? R.color.white : R.color.gray99;
            openCheck.setTextColor(ContextCompat.getColor(context, color));
            if (closeCheck.isChecked() && openCheck.isChecked()) {
                closeCheck.performClick();
            }
        } else if (v == closeCheck) {
            int color = closeCheck.isChecked() ? R.color.white : R.color.gray99;
            closeCheck.setTextColor(ContextCompat.getColor(context, color));
            if (closeCheck.isChecked() && openCheck.isChecked()) {
                openCheck.performClick();
            }
        }
        // A preset moves the bar without a drag, so the minutes follow it here.
        updateMinutes(seekBar.getSweepAngle());
    }

    /**
     * Ignored before the view exists, because seekBar is still null then.
     */
    public void setMinutes(int minutes) {
        if (seekBar != null) {
            seekBar.setSweepAngle(minutes * 6);
        }
    }

    /**
     * Needs startButton, so it may only be called after initView.
     */
    public void setRunning(boolean running) {
        this.running = running;
        startButton.setText(running ? R.string.disable_mode : R.string.enable_mode);
    }

    @Override
    public void onDragStart() {
        // Tells the host that the user has started adjusting the time.
        listener.onDragStarted();
    }

    @Override
    public void onDragProgress(float sweepAngle) {
        updateMinutes(sweepAngle);
    }

    private void updateMinutes(float sweepAngle) {
        // Any partial minute rounds up. For example, 181 degrees gives 30 plus 1, which is 31
        // minutes, while exactly 180 degrees stays at 30.
        delayMinutes = (int) (sweepAngle / 6);
        if (sweepAngle % 6 > 0) {
            delayMinutes += 1;
        }
        minutesLeftText.setText(getString(R.string.execute_after_minutes, delayMinutes));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_count_down;
    }

    @Override
    public void onLeftTopClick(View v) {
        super.onLeftTopClick(v);
        // Back is handled by the base class first, then reported to the host.
        listener.onBack();
    }
}
