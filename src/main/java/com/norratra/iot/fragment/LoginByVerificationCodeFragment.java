/*
 * Lets the user log in with a phone number and an SMS code. The arguments carry an optional phone
 * number into the field; initData also moves a countdown that is already running onto this
 * screen's button and wires the four clickable views to onClick. Asking for a code first claims
 * the shared SmsCountdown and only then sends the request, and it resets the countdown when the
 * request fails. The login is one call with the number and code, and success goes to the host
 * through LoginByVerificationCodeListener, which the host must implement or onAttach throws.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.callback.NetworkErrorCallback;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.utils.SmsCountdown;

/**
 * Login with phone number and SMS code, with the entries back to the password login and to
 * WeChat login.
 */
public class LoginByVerificationCodeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * smsType of a login code (register 1, password 2, change phone 4, bind phone 5).
     */
    private static final int SMS_TYPE_LOGIN = 3;

    private EditText phoneNumberInput;
    private EditText verifyCodeInput;
    private TextView getCodeText;
    private Button loginButton;
    private TextView accountLoginText;
    private View wechatButton;
    private String phoneNumber;
    /**
     * Set in onAttach and cleared in onDetach; the callbacks below use it with no null check.
     */
    private LoginByVerificationCodeListener listener;
    private CloudApi cloudApi = ApiService.getInstance();

    public static LoginByVerificationCodeFragment newInstance(String phoneNumber) {
        LoginByVerificationCodeFragment fragment = new LoginByVerificationCodeFragment();
        Bundle args = new Bundle();
        args.putString("phoneNumber", phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoginByVerificationCodeListener) {
            listener = (LoginByVerificationCodeListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement LoginByVerificationCodeListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            phoneNumber = getArguments().getString("phoneNumber");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login_by_verification_code;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        phoneNumberInput = rootView.findViewById(R.id.edtPhoneNumber);
        verifyCodeInput = rootView.findViewById(R.id.edtVerifyCode);
        getCodeText = rootView.findViewById(R.id.tvGetCode);
        loginButton = rootView.findViewById(R.id.btnLogin);
        accountLoginText = rootView.findViewById(R.id.tvAccountLogin);
        wechatButton = rootView.findViewById(R.id.ivWechat);
        // The panel sits below LoginActivity's own padded header.
        clearContentPadding();
    }

    @Override
    protected void initData() {
        if (phoneNumber != null) {
            phoneNumberInput.setText(phoneNumber);
            phoneNumberInput.setSelection(phoneNumber.length());
        }
        // A countdown started on another screen goes on on this button.
        if (SmsCountdown.countdownSeconds != 60) {
            // Any value other than 60 means a countdown is running, so start only moves it here
            // and returns false, e.g. with 42 seconds left the button shows "42s" at once; at 60
            // no countdown is started.
            SmsCountdown.start(getCodeText);
        }
        initListeners();
    }

    @Override
    protected void initListeners() {
        getCodeText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        accountLoginText.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String phone = phoneNumberInput.getText().toString().trim();
        if (v == getCodeText) {
            // An invalid number only shows a toast; it neither starts the countdown nor sends a
            // request.
            if (!RegexUtils.isMobileExact(phone)) {
                showToast(R.string.mobile_phone_number_invalid);
            } else if (SmsCountdown.start(getCodeText)) {
                verifyCodeInput.requestFocus();
                // The countdown is already running when the request goes out, so the button stays
                // locked while the request is pending.
                addDestroyDisposable(cloudApi.sendVerifyCode(phone, SMS_TYPE_LOGIN, new NetworkErrorCallback<String, Throwable>() {
                    @Override
                    public void onSuccess(String data) {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // A failed request frees the button at once.
                        SmsCountdown.countdownSeconds = 0;
                    }

                    @Override
                    public void showError(Throwable throwable) {
                        super.showError(throwable);
                        // The same reset on the network-error path: at its next tick the countdown
                        // drops from 0 to -1, restores the button and sets 60 again, so the user
                        // can retry within about a second.
                        SmsCountdown.countdownSeconds = 0;
                    }
                }));
            }
        } else if (v == loginButton) {
            String code = verifyCodeInput.getText().toString();
            if (!RegexUtils.isMobileExact(phone)) {
                showToast(R.string.mobile_phone_number_invalid);
            } else if (code.length() < 4) {
                showToast(R.string.verify_code_invalid);
            } else {
                login(phone, code);
            }
        } else if (v == accountLoginText) {
            listener.onAccountLoginClicked(phone);
        } else if (v == wechatButton) {
            listener.onWechatLoginClicked();
        }
    }

    /**
     * Unlike the password login, this method stores no token and no prefs; success is passed on as
     * soon as loginByCode reports it.
     */
    private void login(String phone, String code) {
        showLoading();
        addDestroyDisposable(cloudApi.loginByCode(phone, code, new ResultCallbackAdapter<String, Throwable>() {
            @Override
            public void onSuccess(String data) {
                hideLoading();
                listener.onLoginSucceeded();
            }

            @Override
            public void onError(Throwable throwable) {
                hideLoading();
                // Every failure shows the same toast; the server's message is not shown.
                ToastUtils.showLong(R.string.login_fail);
            }
        }));
    }

    public interface LoginByVerificationCodeListener {
        /**
         * Switch to the password login, keeping the typed phone number.
         */
        void onAccountLoginClicked(String phoneNumber);

        /**
         * Login succeeded.
         */
        void onLoginSucceeded();

        /**
         * Start WeChat login.
         */
        void onWechatLoginClicked();
    }
}
