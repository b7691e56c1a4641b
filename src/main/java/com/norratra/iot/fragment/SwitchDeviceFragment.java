/*
 * Lets the user pick enable or disable for a device and reports each pick to the host through
 * SwitchDeviceListener. The initial state and whether to pre-check it come from the arguments.
 * selectState keeps the two check marks and the state string in step, and each tap on an option
 * sends the new string at once.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratra.iot.R;
import com.norratra.iot.base.BaseFragment;

public class SwitchDeviceFragment extends BaseFragment
        implements View.OnClickListener {

    private FrameLayout spaceLayout;
    private TextView enableText, disableText, titleText;
    private ImageView backButton, enableCheck, disableCheck;
    private String state;//用于返回客户端的表示 enable, disable
    private SwitchDeviceListener listener;
    /**
     * When false, no option is checked at start and state keeps the passed value until a tap.
     */
    private boolean defaultChecked;

    public static SwitchDeviceFragment newInstance(String state, boolean defaultChecked) {
        SwitchDeviceFragment fragment = new SwitchDeviceFragment();
        Bundle args = new Bundle();
        args.putString("enable_disable", state);
        args.putBoolean("check_default", defaultChecked);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_switch_device;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            state = getArguments().getString("enable_disable");
            defaultChecked = getArguments().getBoolean("check_default");
        }
    }

    @Override
    protected void initView(LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
        backButton = (ImageView) rootView.findViewById(R.id.back);
        spaceLayout = (FrameLayout) rootView.findViewById(R.id.space);
        titleText = (TextView) rootView.findViewById(R.id.tvTitle);
        enableText = (TextView) rootView.findViewById(R.id.enable);
        disableText = (TextView) rootView.findViewById(R.id.disable);
        enableCheck = (ImageView) rootView.findViewById(R.id.enableChecked);
        disableCheck = (ImageView) rootView.findViewById(R.id.disableChecked);
    }

    @Override
    protected void initData() {
        if (defaultChecked) {
            // Any state other than "enable", including null, pre-checks disable.
            selectState("enable".equals(state));
        }
        initListeners();
    }

    private void selectState(boolean enable) {
        // The two check marks are always opposite, and state is rewritten to exactly "enable" or
        // "disable".
        enableCheck.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        disableCheck.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        state = (enable ? "enable" : "disable");
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        enableText.setOnClickListener(this);
        disableText.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement SwitchDeviceListener, or attaching throws a RuntimeException.
        if (context instanceof SwitchDeviceListener) {
            listener = (SwitchDeviceListener) context;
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
    public void onClick(View v) {
        if (v == backButton) {
            listener.onBack();
        } else if (v == enableText) {
            // The choice is applied and sent in one step; there is no separate save.
            selectState(true);
            listener.onStateChanged(state);
        } else if (v == disableText) {
            selectState(false);
            listener.onStateChanged(state);
        }
    }

    /**
     * onStateChanged receives "enable" or "disable"; onBack is sent when the back image is tapped.
     */
    public interface SwitchDeviceListener {
        void onStateChanged(String state);

        void onBack();
    }
}
