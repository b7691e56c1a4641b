/*
 * Lets the user enter the password for the Wi-Fi network the phone is currently on, then starts
 * binding a device over that network. The SSID first comes from the fragment arguments and later
 * from "changeNetworkState" events on the EventBus. Each time it changes, showSsid fills the
 * read-only SSID field, loads any password saved for it in WifiDao, and sets the connected flag
 * that the start button checks. On start, a password of at least 8 characters is saved in WifiDao,
 * and a "startBindByWifi" event carrying the SSID and tagged with PreBindDeviceActivity is posted.
 * The host activity must implement ConnectWifiListener to receive back presses.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;
import com.norratra.iot.activity.PreBindDeviceActivity;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.dao.WifiDao;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.entity.Wifi;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectWifiFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach, so the back button only reaches the host while the
     * fragment is attached.
     */
    private ConnectWifiListener listener;
    private EditText edtSsid;
    private EditText edtPassword;
    private ImageView ivShowBack;
    private ImageView ivShowMore;
    private ImageView ivWatchPassword;
    private Button btnStart;
    private TextView tvTitle;
    private TextView tvOtherWifi;

    private String ssid;
    private boolean passwordVisible;
    /**
     * True only while the last SSID shown was non-empty; the start button refuses to proceed when
     * it is false.
     */
    private boolean connected;

    public interface ConnectWifiListener {
        void onBack();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is checked when the fragment attaches, so a host without ConnectWifiListener
        // fails immediately instead of at the first back press.
        if (context instanceof ConnectWifiListener) {
            listener = (ConnectWifiListener) context;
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

    public ConnectWifiFragment() {
        // Required empty public constructor
    }

    public static ConnectWifiFragment newInstance(String ssid) {
        ConnectWifiFragment fragment = new ConnectWifiFragment();
        Bundle args = new Bundle();
        args.putString("ssid", ssid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, matching the unregister call there.
        EventBus.getDefault().register(this);
        if (getArguments() != null) {
            ssid = getArguments().getString("ssid");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void showSsid() {
        // A null or empty SSID means no current network: a placeholder is shown and the password
        // is cleared and focused for input.
        if (ssid == null || ssid.isEmpty()) {
            connected = false;
            edtSsid.setText("<unknown ssid>");
            edtPassword.setText("");
            edtPassword.requestFocus();
        } else {
            connected = true;
            edtSsid.setText(ssid);
            // Saved passwords are keyed by SSID, so a network used before gets its password
            // pre-filled.
            Wifi wifi = WifiDao.getInstance().findBySsid(ssid);
            if (wifi != null) {
                String password = wifi.getPassword();
                edtPassword.setText(password);
                // Puts the cursor after the pre-filled password.
                edtPassword.setSelection(password.length());
            } else {
                edtPassword.setText("");
                edtPassword.requestFocus();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        String op = messageEvent.getOperation();
        // This is the only operation handled; the event's string value carries the new SSID, which
        // may be empty.
        if ("changeNetworkState".equals(op)) {
            ssid = messageEvent.getStrVal();
            showSsid();
        }
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        edtSsid = rootView.findViewById(R.id.edtSsid);
        edtPassword = rootView.findViewById(R.id.edtPassword);
        ivShowBack = rootView.findViewById(R.id.back);
        ivShowMore = rootView.findViewById(R.id.ivShowMore);
        ivWatchPassword = rootView.findViewById(R.id.ivWatch);
        btnStart = rootView.findViewById(R.id.btnStart);
        tvTitle = rootView.findViewById(R.id.tvTitle);
        tvOtherWifi = rootView.findViewById(R.id.tvOtherWifi);

        // Without focus or a key listener the SSID cannot be typed, so it only ever reflects the
        // network that showSsid was given.
        edtSsid.setFocusable(false);
        edtSsid.setKeyListener(null);
    }

    @Override
    protected void initData() {
        tvTitle.setText(R.string.connect_to_wifi);
        showSsid();
        initListeners();
    }

    @Override
    protected void initListeners() {
        ivShowBack.setOnClickListener(this);
        ivShowMore.setOnClickListener(this);
        ivWatchPassword.setOnClickListener(this);
        btnStart.setOnClickListener(this);
        tvOtherWifi.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == ivShowBack) {
            listener.onBack();
        } else if (v == btnStart) {
            // Read back from the field, which holds the real SSID whenever connected is true.
            String ssid = edtSsid.getText().toString().trim();
            String password = edtPassword.getText().toString().trim();

            // The connection is checked before the length. The password is trimmed first, so "
            // abc1234 " counts as 7 characters and is rejected.
            if (!connected) {
                ToastUtils.showShort(R.string.has_not_connected_to_wifi);
                return;
            } else if (password.length() < 8) {
                ToastUtils.showShort(R.string.wifi_password_length_at_least_8);
                return;
            }
            KeyboardUtils.hideSoftInput(btnStart);
            // Updates the saved record if one exists, otherwise creates one owned by the current
            // user; App.currentUser must be set by this point.
            Wifi wifi = WifiDao.getInstance().findBySsid(ssid);
            if (wifi == null) {
                wifi = new Wifi();
                wifi.setSsid(ssid);
                wifi.setPassword(password);
                wifi.setUserId(App.currentUser.getUserId());
            } else {
                wifi.setPassword(password);
            }
            WifiDao.getInstance().put(wifi);

            // Handing off to the binding flow happens through the bus, not a direct call, with the
            // SSID in the string value.
            MessageEvent messageEvent = new MessageEvent<>(PreBindDeviceActivity.class, "startBindByWifi");
            messageEvent.setStrVal(ssid);
            EventBus.getDefault().post(messageEvent);
        } else if (v == ivWatchPassword) {
            // When visible, HideReturnsTransformationMethod shows plain text. The cursor is put
            // back at the end, and the icon switches to the closed eye so it offers to hide the
            // password again.
            passwordVisible = !passwordVisible;
            TransformationMethod method = passwordVisible ?
                    HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance();
            edtPassword.setTransformationMethod(method);
            edtPassword.setSelection(edtPassword.getText().length());
            ivWatchPassword.setImageResource(
                    passwordVisible ? R.mipmap.ic_close_eye_gray : R.mipmap.ic_open_eye_gray);
        } else if (v == ivShowMore) {
            return;   // the more button has no action
        } else if (v == tvOtherWifi) {
            // Opens the system Wi-Fi settings so the user can join another network.
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_config_wifi_for_bind;
    }

}
