/*
 * Lets the user log in with a phone number and password, and sends the other login choices to the
 * host activity. newInstance puts an optional phone number into the arguments, onCreate reads it
 * back, and initData fills the field and wires all five clickable views to the single onClick. A
 * login checks the input, asks for a token, stores it in App.prefs and then loads the user; only
 * when both requests succeed is the host told through LoginByAccountListener. The host must
 * implement that interface or onAttach throws, and listener is null again after onDetach.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.content.Intent;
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
import com.norratra.iot.activity.VerifyMobilePhoneNumberActivity;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.entity.Constants;
import com.norratra.iot.entity.TokenInfo;
import com.norratra.iot.utils.AesUtils;

/**
 * Login with phone number and password, with the entries to register, reset the password, the
 * SMS-code login and WeChat login.
 */
public class LoginByAccountFragment extends BaseFragment implements View.OnClickListener {

    private EditText phoneNumberInput;
    private EditText passwordInput;
    private Button loginButton;
    private TextView registerText;
    private TextView forgetPasswordText;
    private TextView messageLoginText;
    private View wechatButton;
    private String phoneNumber;
    /**
     * Set in onAttach and cleared in onDetach; onClick and the network callbacks call it with no
     * null check.
     */
    private LoginByAccountListener listener;
    private CloudApi cloudApi = ApiService.getInstance();

    public static LoginByAccountFragment newInstance(String phoneNumber) {
        LoginByAccountFragment fragment = new LoginByAccountFragment();
        Bundle args = new Bundle();
        // Stored under the key that onCreate reads back; a null number is stored too and is then
        // skipped by initData.
        args.putString("phoneNumber", phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time so that every later listener call can rely on the host's type.
        if (context instanceof LoginByAccountListener) {
            listener = (LoginByAccountListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement LoginByAccountListener");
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
        return R.layout.fragment_login_by_account;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        phoneNumberInput = rootView.findViewById(R.id.edtPhoneNumber);
        passwordInput = rootView.findViewById(R.id.edtPassword);
        loginButton = rootView.findViewById(R.id.btnLogin);
        registerText = rootView.findViewById(R.id.tvRegister);
        forgetPasswordText = rootView.findViewById(R.id.tvForgetPassword);
        messageLoginText = rootView.findViewById(R.id.tvMessageLogin);
        wechatButton = rootView.findViewById(R.id.ivWechat);
        // The panel sits below LoginActivity's own padded header.
        clearContentPadding();
    }

    @Override
    protected void initData() {
        if (phoneNumber != null) {
            phoneNumberInput.setText(phoneNumber);
            // Puts the cursor after the filled-in number, e.g. at 11 for an 11-digit number, so
            // typing goes on at the end.
            phoneNumberInput.setSelection(phoneNumber.length());
        }
        // The listeners are wired only here, after initView has found the views; before that the
        // view fields are null.
        initListeners();
    }

    @Override
    protected void initListeners() {
        loginButton.setOnClickListener(this);
        registerText.setOnClickListener(this);
        forgetPasswordText.setOnClickListener(this);
        messageLoginText.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Trimmed once for every branch, so the reset-password and SMS-login screens get the same
        // value the login check sees; the password is not trimmed.
        String phone = phoneNumberInput.getText().toString().trim();
        if (v == loginButton) {
            login(phone, passwordInput.getText().toString());
        } else if (v == registerText) {
            Intent intent = new Intent(context, VerifyMobilePhoneNumberActivity.class);
            intent.putExtra("action", "register");
            startActivity(intent);
        } else if (v == forgetPasswordText) {
            Intent intent = new Intent(context, VerifyMobilePhoneNumberActivity.class);
            intent.putExtra("action", "resetPassword");
            intent.putExtra("phoneNumber", phone);
            startActivity(intent);
        } else if (v == messageLoginText) {
            listener.onMessageLoginClicked(phone);
        } else if (v == wechatButton) {
            listener.onWechatLoginClicked();
        }
    }

    /**
     * Gets an OAuth token for the phone and password, keeps it as the Authorization pref, then
     * loads the user by the phone number (loadUserByPhone reads the phoneNumber pref).
     */
    private void login(String phone, String password) {
        // The same checks as the register and reset-password screens.
        if (!RegexUtils.isMobileExact(phone)) {
            showToast(R.string.mobile_phone_number_invalid);
            return;
        } else if (password.length() < 6) {
            showToast(R.string.password_at_least_6_bits);
            return;
        } else if (!RegexUtils.isMatch("(?=.*[0-9])(?=.*[A-Za-z]).+", password)) {
            showToast(R.string.password_should_contains_number_and_letter);
            return;
        }
        // The loading indicator stays up through both the token and the user request; every end of
        // their callbacks hides it.
        showLoading();
        // Written before the request so it is already in place when loadUser runs; it stays even
        // when the login then fails.
        App.prefs.put("phoneNumber", phone);
        // Password grant with the client credentials; the password is sent as AesUtils' Base64
        // ciphertext, never as the typed text.
        addDestroyDisposable(cloudApi.loginWithToken("password", phone, AesUtils.encryptToBase64(password),
                Constants.CLIENT_ID, Constants.CLIENT_SECRET, new ResultCallbackAdapter<TokenInfo, Throwable>() {
                    @Override
                    public void onSuccess(TokenInfo token) {
                        String type = token.getToken_type();
                        // The stored value is "type token", e.g. "Bearer abc" for type Bearer and
                        // token abc, or just "abc" when the type is null or empty; ApiClient sends
                        // this string unchanged as the header.
                        App.prefs.put("Authorization", type == null || type.isEmpty()
                                ? token.getAccess_token() : type + " " + token.getAccess_token());
                        // When the reply has no refresh token, an older RefreshToken pref is left
                        // as it was.
                        if (token.getRefresh_token() != null) {
                            App.prefs.put("RefreshToken", token.getRefresh_token());
                        }
                        // The loading indicator is not hidden here; loadUser's callbacks hide it.
                        loadUser();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        hideLoading();
                        // The server's error_description when there is one.
                        String message = throwable == null ? null : throwable.getMessage();
                        if (message == null || message.isEmpty()) {
                            ToastUtils.showLong(R.string.login_fail);
                        } else {
                            ToastUtils.showLong(message);
                        }
                    }
                }));
    }

    private void loadUser() {
        addDestroyDisposable(cloudApi.loadUserByPhone(new ResultCallbackAdapter<String, Throwable>() {
            @Override
            public void onSuccess(String data) {
                hideLoading();
                listener.onLoginSucceeded();
            }

            @Override
            public void onError(Throwable throwable) {
                hideLoading();
                // Removing the token undoes the half-finished login, so later requests go out
                // without it; the RefreshToken and phoneNumber prefs stay.
                App.prefs.remove("Authorization");
                ToastUtils.showLong(R.string.get_user_info_err);
            }
        }));
    }

    /**
     * Implemented by the host activity, which decides how each event switches screens.
     */
    public interface LoginByAccountListener {
        /**
         * Switch to the SMS-code login, keeping the typed phone number.
         */
        void onMessageLoginClicked(String phoneNumber);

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
