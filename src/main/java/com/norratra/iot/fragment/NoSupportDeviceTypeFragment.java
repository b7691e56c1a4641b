/*
 * Shows a tips screen saying that a given device type is not supported, with the type filled into
 * a localized message. newInstance stores the type in the arguments, onCreate reads it back and
 * initData formats it into the error text. The top-left button hands navigation back to the host,
 * which must implement NoSupportDeviceTypeListener or onAttach throws.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norratra.iot.R;
import com.norratra.iot.base.BaseFragment;

/**
 * 设备不支持
 */
public class NoSupportDeviceTypeFragment extends BaseFragment {

    private TextView errorMsgView;
    private String deviceType;
    private NoSupportDeviceTypeListener listener;

    public static NoSupportDeviceTypeFragment newInstance(String deviceType) {
        NoSupportDeviceTypeFragment fragment = new NoSupportDeviceTypeFragment();
        Bundle args = new Bundle();
        args.putString("deviceType", deviceType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Stays null when no arguments were set.
            deviceType = getArguments().getString("deviceType");
        }
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        errorMsgView = rootView.findViewById(R.id.errorMsg);
        // Puts the tips string in the header, then applies BaseFragment's head padding.
        setTitleById(R.string.tips);
        adjustHeadPadding();
    }

    @Override
    protected void initData() {
        // The type string is passed as the format argument of the localized message.
        errorMsgView.setText(getString(R.string.no_support_the_device_operation_of_this_type, deviceType));
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_no_support_device_type;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is required to handle back navigation, so a context without the interface fails
        // as soon as the fragment attaches.
        if (context instanceof NoSupportDeviceTypeListener) {
            listener = (NoSupportDeviceTypeListener) context;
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
    public void onLeftTopClick(View v) {
        super.onLeftTopClick(v);
        // The host is called only while the fragment is attached, because onDetach clears the
        // listener.
        if (listener != null) listener.onBack();
    }

    public interface NoSupportDeviceTypeListener {
        void onBack();
    }
}
