/*
 * Runs a screen that takes a phone number and an SMS code, and its behaviour is chosen by the
 * "action" intent extra. initData maps that action to a title, to the actionType number sent with
 * code requests and, for the password flows, to a prefilled number, and then wires the click
 * listeners. The get-code click checks the number, starts the shared SmsCountdown and sends the
 * request either through the SmsRepository presenter or straight through CloudApi. The next click
 * checks both fields and hands them to the presenter, which is built with this activity as its
 * ViewCallback.
 */
package com.norratra.iot.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api.SmsRepository;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.api2.SmsRepositoryImpl;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.callback.NetworkErrorCallback;
import com.norratra.iot.callback.ViewCallback;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.utils.SmsCountdown;

import org.greenrobot.eventbus.EventBus;

public class VerifyMobilePhoneNumberActivity extends BaseActivity implements View.OnClickListener, ViewCallback {

    private TextView backText;
    private TextView titleText;
    private EditText phoneNumberInput;
    private EditText verifyCodeInput;
    private TextView countryCodeText;
    private TextView getCodeText;
    /**
     * Stays 0 until initData runs: 1 for register, 2 for reset or modify password, 4 for change
     * number, 5 for bind. It is passed as the type argument of every send-code call.
     */
    private int actionType = 0;
    private Button nextButton;
    private String action;
    /**
     * Used only by the modifyPassword and resetPassword branches of the get-code click. The other
     * actions go through presenter.
     */
    private CloudApi verifyApi = ApiService.getInstance();
    private SmsRepository presenter = new SmsRepositoryImpl(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        backText = findViewById(R.id.back);
        phoneNumberInput = findViewById(R.id.edtPhoneNumber);
        verifyCodeInput = findViewById(R.id.edtVerifyCode);
        getCodeText = findViewById(R.id.tvGetCode);
        countryCodeText = findViewById(R.id.tvCountryCode);
        titleText = findViewById(R.id.tvTitle);
        nextButton = findViewById(R.id.btnNext);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        action = intent.getStringExtra("action");
        String phoneNumber;
        // The launching intent must carry an "action" extra, because a switch on a null String
        // throws NullPointerException. An unknown action matches no case, which leaves actionType
        // at 0 and the title unchanged.
        switch (action) {
            case "register":
                titleText.setText(R.string.register_obj_account);
                nextButton.setText(R.string.register_now);
                actionType = 1;
                // Calls start on this screen's label whenever the shared static counter holds any
                // value other than 60.
                if (SmsCountdown.countdownSeconds != 60) {
                    SmsCountdown.start(getCodeText);
                }
                break;

            case "resetPassword":
                titleText.setText(R.string.reset_password);
                actionType = 2;
                // The number comes from the intent if present, otherwise from the stored
                // "phoneNumber" preference. setSelection then places the cursor after its last
                // character.
                if (intent.hasExtra("phoneNumber")) {
                    phoneNumber = intent.getStringExtra("phoneNumber");

                } else {
                    phoneNumber = App.prefs.getString("phoneNumber");
                }
                phoneNumberInput.setText(phoneNumber);
                phoneNumberInput.setSelection(phoneNumber.length());
                break;
            case "modifyPassword":
                titleText.setText(R.string.modify_password);
                actionType = 2;
                if (intent.hasExtra("phoneNumber")) {
                    phoneNumber = intent.getStringExtra("phoneNumber");
                } else {
                    phoneNumber = App.prefs.getString("phoneNumber");
                }
                phoneNumberInput.setText(phoneNumber);
                phoneNumberInput.setSelection(phoneNumber.length());
                break;
            case "changePhoneNumber":
                titleText.setText(R.string.modify_phone_number);
                actionType = 4;
                break;
            case "bindPhoneNumber":
                titleText.setText(R.string.bind_phone_number);
                actionType = 5;
        }
        // Listeners are attached only from here, so clicks do nothing until initData has run.
        initListeners();
    }

    @Override
    protected void initListeners() {
        backText.setOnClickListener(this);
        getCodeText.setOnClickListener(this);
        countryCodeText.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == backText) {
            finish();
        } else if (v == countryCodeText) {
            ToastUtils.showShort(R.string.function_under_test_it_will_be_enable_later);
        } else if (v == getCodeText) {
            String phoneNumber = phoneNumberInput.getText().toString();
            if (!RegexUtils.isMobileExact(phoneNumber)) {
                showToast(R.string.mobile_phone_number_invalid);
            } else if (SmsCountdown.start(getCodeText)) {
                verifyCodeInput.requestFocus();
                // The routing here uses the action string. register and changePhoneNumber use
                // sendSmsCode, the password flows call CloudApi directly, and bindPhoneNumber uses
                // sendVerifyCode.
                switch (action) {
                    case "register":
                    case "changePhoneNumber":
                        presenter.sendSmsCode(phoneNumber, actionType);
                        break;
                    case "modifyPassword":
                    case "resetPassword":
                        // The returned disposable is tied to this activity's destroy, so the
                        // pending call is released when the screen goes away.
                        addDestroyDisposable(verifyApi.sendVerifyCode(phoneNumber, actionType, new NetworkErrorCallback<String, Throwable>() {
                            @Override
                            public void onError(Throwable e) {
                                // Both failure paths zero the shared countdown, as resetCountdown does.
                                SmsCountdown.countdownSeconds = 0;
                            }

                            @Override
                            public void showError(Throwable e) {
                                super.showError(e);
                                SmsCountdown.countdownSeconds = 0;
                            }

                            @Override
                            public void onSuccess(String returnData) {

                            }
                        }));
                        break;
                    case "bindPhoneNumber":
                        presenter.sendVerifyCode(phoneNumber,actionType);
                        break;
                }

            }
        } else if (v == nextButton) {
            String phoneNumber = phoneNumberInput.getText().toString();
            String verifyCode = verifyCodeInput.getText().toString();
            // The number is checked before the code. A code shorter than 4 characters is rejected:
            // "123" shows verify_code_invalid, while "1234" is passed on with the action string
            // rather than actionType.
            if (!RegexUtils.isMobileExact(phoneNumber)) {
                showToast(R.string.mobile_phone_number_invalid);
            } else if (verifyCode.length() < 4) {
                showToast(R.string.verify_code_invalid);
            } else {
                presenter.checkVerifyCode(phoneNumber,verifyCode,action);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result with request code 1 and RESULT_OK changes the country code label, using
        // the "zone" extra of the returned intent.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                countryCodeText.setText(data.getStringExtra("zone"));
            }
        }
    }

    @Override
    public void onCodeVerified(String phoneNumber, String verifyCode) {
            // Every action leads to ResetPasswordActivity, which receives the number, the code and
            // the original action. Finishing here takes this screen off the back stack.
            Intent intent = new Intent(this, ResetPasswordActivity.class);
            intent.putExtra("phoneNumber", phoneNumber);
            intent.putExtra("code", verifyCode);
            intent.putExtra("action", action);
            startActivity(intent);
            finish();
    }

    @Override
    public void showToast(int resId) {
        // Resolves the string resource and hands it to the String overload from the base class.
        showToast(getString(resId));
    }

    @Override
    public void onPhoneNumberChanged(String phoneNumber) {
        // With no logged-in user nothing happens and the screen stays open. Otherwise the number is
        // stored on the user, a "profileActivityUpdateUserInfo" event is posted, and the screen
        // closes.
        if(App.currentUser != null){
            App.currentUser.setMobileCode(phoneNumber);
            App.prefs.put("phoneNumber", phoneNumber);
            EventBus.getDefault().post(new MessageEvent<>("profileActivityUpdateUserInfo"));
            finish();
        }
    }

    @Override
    public void resetCountdown() {
        // Zeroing the static counter affects every screen that reads SmsCountdown, not only this
        // one.
        SmsCountdown.countdownSeconds = 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_verify_mobile_phone_number;
    }
}
