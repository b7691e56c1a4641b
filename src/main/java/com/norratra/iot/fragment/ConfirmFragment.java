/*
 * Shows a confirmation screen for adding one device and hands the result to its host activity.
 * onCreate reads the device address, type id and Base64 image from the arguments, initView looks
 * the views up in rootView, and initData fills them and wires the clicks. Pressing add sends the
 * single address to the host as a one-element set, while back only asks the host to leave.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.norratra.iot.R;
import com.norratra.iot.base.BaseFragment;

import java.util.HashSet;
import java.util.Set;

public class ConfirmFragment extends BaseFragment implements View.OnClickListener {
    private ImageView backButton;
    private ImageView pictureView;
    private TextView titleView;
    private TextView deviceNameView;
    private Button addButton;

    private String mac;
    private String deviceTypeId;

    private ConfirmListener listener;
    private String picture;

    public interface ConfirmListener {
        void onDevicesSelected(Set<String> devices);

        void onBack();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ConfirmListener; any other context fails at attach time
        // with a RuntimeException rather than on the first click.
        if (context instanceof ConfirmListener) {
            listener = (ConfirmListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity.
        listener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments, mac, deviceTypeId and picture stay null; the image is then skipped
        // and the type text shows empty.
        if (arguments != null) {
            mac = arguments.getString("mac");
            deviceTypeId = arguments.getString("deviceTypeId");
            picture = arguments.getString("image");
        }
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        backButton = (ImageView) rootView.findViewById(R.id.back);
        pictureView = (ImageView) rootView.findViewById(R.id.ivDevicePicture);
        titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        deviceNameView = (TextView) rootView.findViewById(R.id.tvDeviceName);
        addButton = (Button) rootView.findViewById(R.id.btnAddNow);
    }

    @Override
    protected void initData() {
        titleView.setText(R.string.add_device);
        // The device type id, not a separate name, is what fills the device name view.
        deviceNameView.setText(deviceTypeId);

        // Only a non-empty image string is decoded; otherwise the layout's default picture stays.
        if (picture != null && !picture.isEmpty()) {
            byte[] decodeImg = Base64.decode(picture, Base64.DEFAULT);
            Bitmap bitmap = ImageUtils.bytes2Bitmap(decodeImg);
            pictureView.setImageBitmap(bitmap);
        }

        initListeners();
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            listener.onBack();
        } else if (view == addButton) {
            // A set is used so this screen reports through the same onDevicesSelected(Set) shape
            // as the manual and Wi-Fi listeners.
            Set<String> macs = new HashSet<>();
            macs.add(mac);
            listener.onDevicesSelected(macs);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_add_device_confirm;
    }
}
