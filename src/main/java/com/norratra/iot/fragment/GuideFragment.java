/*
 * Shows a connection guide for one device type and lets the user choose between manual entry and
 * QR scanning. newInstance packs the position and type id into the arguments, onCreate reads them
 * back, and initData looks up the type's guide image in the shared App.deviceTypes map. Back goes
 * to the host through GuideListener. The two add choices are instead posted on EventBus addressed
 * to PreBindDeviceActivity, so that activity, not this fragment, acts on them.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ImageUtils;
import com.norratra.iot.R;
import com.norratra.iot.activity.PreBindDeviceActivity;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.entity.MessageEvent;

import org.greenrobot.eventbus.EventBus;

public class GuideFragment extends BaseFragment implements View.OnClickListener {
    private ImageView backButton;
    private ImageView addManualIcon;
    private ImageView addByScanIcon;
    private TextView titleView;
    private TextView stepOneView;
    private TextView stepTwoView;
    private TextView addManualText;
    private TextView addByScanText;
    private ImageView pictureView;

    private String deviceTypeId;
    private int position;
    private GuideListener listener;

    public interface GuideListener {
        void onBack();
    }

    /**
     * The values go into the arguments Bundle, which Android keeps when it recreates the fragment,
     * and onCreate reads them from there.
     */
    public static GuideFragment newInstance(int pos, String deviceTypeId) {
        GuideFragment fragment = new GuideFragment();
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        args.putString("deviceTypeId", deviceTypeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement GuideListener, otherwise attaching throws a
        // RuntimeException.
        if (context instanceof GuideListener) {
            listener = (GuideListener) context;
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
        // Without arguments, position stays 0 and deviceTypeId stays null, and the containsKey
        // check then decides whether any image is shown.
        if (getArguments() != null) {
            position = getArguments().getInt("pos");
            deviceTypeId = getArguments().getString("deviceTypeId");
        }
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        backButton = (ImageView) rootView.findViewById(R.id.back);
        pictureView = (ImageView) rootView.findViewById(R.id.ivGuidePicture);
        titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        stepOneView = (TextView) rootView.findViewById(R.id.tvGuideStepOne);
        stepTwoView = (TextView) rootView.findViewById(R.id.tvGuideStepTwo);
        addManualText = (TextView) rootView.findViewById(R.id.tvAddManual);
        addByScanText = (TextView) rootView.findViewById(R.id.tvAddByScan);
        addManualIcon = (ImageView) rootView.findViewById(R.id.ivAddManual);
        addByScanIcon = (ImageView) rootView.findViewById(R.id.ivAddByScan);
    }

    @Override
    protected void initData() {
        titleView.setText(R.string.device_connection_guide);
        // The image is read only when the map has an entry for this id, so an unknown type keeps
        // the layout's default picture. An entry with a null or empty binDeviceImg is skipped the
        // same way.
        if (App.deviceTypes.containsKey(deviceTypeId)) {
            String base64Img = App.deviceTypes.get(deviceTypeId).getBinDeviceImg();
            if (base64Img != null && !base64Img.isEmpty()) {
                byte[] decodeImg = Base64.decode(base64Img, Base64.DEFAULT);
                Bitmap bitmap = ImageUtils.bytes2Bitmap(decodeImg);
                pictureView.setImageBitmap(bitmap);
            }
        }
        initListeners();
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        // Only the two icons are clickable; their text labels get no listener.
        addManualIcon.setOnClickListener(this);
        addByScanIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            listener.onBack();
        } else if (view == addManualIcon) {
            // The MessageEvent names PreBindDeviceActivity as its target class with operation
            // addManual, and addByQr below follows the same pattern.
            EventBus.getDefault().post(new MessageEvent(PreBindDeviceActivity.class, "addManual"));
        } else if (view == addByScanIcon) {
            EventBus.getDefault().post(new MessageEvent(PreBindDeviceActivity.class, "addByQr"));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bind_qr_device;
    }
}
