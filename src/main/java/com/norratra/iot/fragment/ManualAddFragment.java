/*
 * Lets the user type a device IMEI and passes it to the host activity once it has exactly 15
 * characters. initData recolours the input label so the word IMEI stands out, then wires the add
 * and back buttons. A valid entry reaches the host as a one-element set through ManualListener;
 * anything else only shows a toast.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.SpanUtils;
import com.norratra.iot.R;
import com.norratra.iot.base.BaseFragment;

import java.util.HashSet;
import java.util.Set;

public class ManualAddFragment extends BaseFragment implements View.OnClickListener {
    private TextView labelView;
    private EditText imeiInput;
    private Button addButton;
    private ImageView backButton;
    private TextView titleView;

    private int position;
    private ManualListener listener;

    public interface ManualListener {
        void onDevicesSelected(Set<String> devices);

        void onBack();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ManualListener, otherwise attaching throws a
        // RuntimeException.
        if (context instanceof ManualListener) {
            listener = (ManualListener) context;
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
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        labelView = (TextView) rootView.findViewById(R.id.tvInputLabel);
        imeiInput = (EditText) rootView.findViewById(R.id.edtIMEI);
        addButton = (Button) rootView.findViewById(R.id.btnAddNow);
        backButton = (ImageView) rootView.findViewById(R.id.back);
        titleView = (TextView) rootView.findViewById(R.id.tvTitle);
    }

    @Override
    protected void initData() {
        titleView.setText(R.string.add_manual);

        // The label text from the layout must contain IMEI. indexOf gives its start, and the text
        // is rebuilt as the prefix in black07, the four characters of IMEI in cyan16 and the rest
        // in black07. For example, "Enter IMEI" gives index 6 and the parts "Enter ", "IMEI" and
        // "". If IMEI were absent, index would be -1 and substring would throw.
        String text = labelView.getText().toString();
        int index = text.indexOf("IMEI");
        SpanUtils builder = new SpanUtils().append(text.substring(0, index))
                .setForegroundColor(ContextCompat.getColor(context, R.color.black07));
        labelView.setText(builder.append(text.substring(index, index + 4))
                .setForegroundColor(ContextCompat.getColor(context, R.color.cyan16))
                .append(text.substring(index + 4))
                .setForegroundColor(ContextCompat.getColor(context, R.color.black07))
                .create());

        initListeners();
    }

    @Override
    protected void initListeners() {
        addButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == addButton) {
            // Surrounding spaces are trimmed before the check, so " 123456789012345 " is accepted
            // as 15 characters, while 14 or 16 characters show the imei_invalid toast. Only the
            // length is checked, not whether the characters are digits.
            String imei = imeiInput.getText().toString().trim();
            if (!imei.isEmpty() && imei.length() == 15) {
                Set<String> macs = new HashSet<>();
                macs.add(imei);
                listener.onDevicesSelected(macs);
            } else {
                showToast(R.string.imei_invalid);
            }
        } else if (view == backButton) {
            listener.onBack();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_add_device_manual;
    }
}
