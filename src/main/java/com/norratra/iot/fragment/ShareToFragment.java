/*
 * Lets the user share one device with another account by entering that account's mobile number.
 * The device comes from the newInstance arguments. Tapping send checks the number locally, builds
 * a ShareDeviceParams request holding the current user and the single device, and passes it to the
 * cloud API. The callback clears the input on success or turns the server's error code into a
 * toast. The host must implement ShareToListener, which onAttach checks, and it handles going
 * back.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.entity.DeviceInfos;
import com.norratra.iot.entity.ShareDeviceParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享给好友fragment
 */
public class ShareToFragment extends BaseFragment implements View.OnClickListener {

    private EditText accountInput;
    private Button sendButton;
    private DeviceInfos deviceInfo;
    private ShareToListener listener;
    private CloudApi shareService = ApiService.getInstance();

    public static ShareToFragment newInstance(DeviceInfos deviceInfo) {
        ShareToFragment fragment = new ShareToFragment();
        Bundle args = new Bundle();
        args.putParcelable("deviceInfo", deviceInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceInfo = getArguments().getParcelable("deviceInfo");
        }
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleById(R.string.share_to_friend);
        adjustHeadPadding();
        accountInput = rootView.findViewById(R.id.accout);
        sendButton = rootView.findViewById(R.id.send);
    }

    @Override
    protected void initData() {
        // Listeners are attached only here, because sendButton is found in initView.
        initListeners();
    }

    @Override
    protected void initListeners() {
        sendButton.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_share_to;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host has to handle back navigation, so a context without ShareToListener fails as
        // soon as the fragment attaches.
        if (context instanceof ShareToListener) {
            listener = (ShareToListener) context;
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
        if (v == sendButton) {
            // Ignores taps that come in quick succession, so one press sends at most one request.
            if (App.isRapidClick()) {
                return;
            }
            // Trimmed so that leading or trailing spaces do not fail the exact mobile-number
            // check.
            String account = accountInput.getText().toString().trim();
            if (RegexUtils.isMobileExact(account)) {
                // Compared with the number stored under "phoneNumber"; a match is rejected before
                // any network call.
                if (account.equals(App.prefs.getString("phoneNumber"))) {
                    // 不能分享设备给自己
                    ToastUtils.showLong(R.string.can_not_share_device_to_yourself);
                    return;
                }
                // App.currentUser and deviceInfo must be non-null here. The request always carries
                // exactly one device.
                ShareDeviceParams params = new ShareDeviceParams();
                params.setMobileCode(account);
                params.setShareUserId(App.currentUser.getUserId());
                params.setShareNickname(App.currentUser.getNickName());
                List<ShareDeviceParams.DeviceNamesBean> deviceNamesList = new ArrayList<>(1);
                ShareDeviceParams.DeviceNamesBean deviceNamesBean = new ShareDeviceParams.DeviceNamesBean();
                deviceNamesBean.setCustomName(deviceInfo.getCustomName());
                deviceNamesBean.setDeviceName(deviceInfo.getDeviceName());
                deviceNamesBean.setDeviceTypeId(deviceInfo.getDeviceTypeId());
                deviceNamesList.add(deviceNamesBean);
                params.setParams(deviceNamesList);
                shareDevice(params);
            } else {
                // Any text that is not an exact mobile number, including an empty field, gets this
                // toast and sends no request.
                ToastUtils.showLong(R.string.mobile_phone_number_invalid);
            }
        }
    }

    private void shareDevice(ShareDeviceParams params) {
        // Sends the request through shareService and passes the returned handle to BaseFragment's
        // addDestroyDisposable.
        addDestroyDisposable(shareService.shareDevice(params, new ResultCallbackAdapter<String, Throwable>() {
            @Override
            public void onSuccess(String response) {
                // Clears the field so the next share starts empty; as the toast says, the share
                // still waits for the other side to confirm it.
                accountInput.setText("");
                ToastUtils.showLong(R.string.share_request_sent_and_wait_for_confirmation);
            }

            @Override
            public void onError(Throwable throwable) {
                // The base error handling runs first, and the code mapping below then picks the
                // toast.
                super.onError(throwable);
                // The error message is read as the server's code. Any code not listed, or no
                // message at all ("null"), falls back to the generic send-failure text.
                String code = String.valueOf(throwable.getMessage());
                int messageId;
                // For example, a message of "104" shows the already-owns-the-device text, while
                // "500" falls through to the default.
                switch (code) {
                    case "404":
                        // 用户不存在
                        messageId = R.string.user_not_exists;
                        break;
                    case "103":
                        // 不能共享设备给自己
                        messageId = R.string.can_not_share_device_to_yourself;
                        break;
                    case "104":
                        // 对方已经拥有设备，无需共享
                        messageId = R.string.the_other_party_already_owns_the_device_and_does_not_need_to_share_it;
                        break;
                    case "105":
                        // 你不能对别人共享给你的的设备再次共享
                        messageId = R.string.you_cant_share_devices_that_others_share_to_you;
                        break;
                    default:
                        // 分享请求发送失败
                        messageId = R.string.shared_request_send_fail;
                        break;
                }
                ToastUtils.showLong(messageId);
            }
        }));
    }

    @Override
    public void onLeftTopClick(View v) {
        super.onLeftTopClick(v);
        listener.onBack();
    }

    public interface ShareToListener {
        void onBack();
    }
}
