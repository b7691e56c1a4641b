/*
 * Final step of the password flows. It reads phoneNumber, action and code from the starting
 * Intent, checks the new password pair, and sends the password AES-encrypted as Base64 to a server
 * call chosen by action. modifyPassword and resetPassword update the password, register creates an
 * account and signs it in, and bindPhoneNumber links the number to the current login. Each path
 * ends by finishing this screen, opening MainActivity or BindWechatActivity, or posting an
 * EventBus message.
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
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.entity.User;
import com.norratra.iot.utils.AesUtils;
import com.norratra.iot.utils.SmsCountdown;

import io.reactivex.disposables.Disposable;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 确认密码
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
	
	private TextView backButton;
	private EditText passwordInput;
	private EditText confirmInput;
	private Button nextButton;
	/**
	 * These three are read once in initData; code is used only by register.
	 */
	private String phoneNumber;
	private String action;
	private String code;
	private CloudApi userService = ApiService.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initView() {
		backButton = findViewById(R.id.back);
		passwordInput = findViewById(R.id.edtPassword);
		confirmInput = findViewById(R.id.edtConfirm);
		nextButton = findViewById(R.id.btnNext);
	}
	
	@Override
	protected void initData() {
		Intent intent = getIntent();
		phoneNumber = intent.getStringExtra("phoneNumber");
		action = intent.getStringExtra("action");
		code = intent.getStringExtra("code");
		initListeners();
	}
	
	@Override
	protected void initListeners() {
		backButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == nextButton) {
			String password = passwordInput.getText().toString();
			String confirm = confirmInput.getText().toString();
			// The checks run in order and stop at the first failure: "12345" fails the length
			// check, "abcdef" fails the digit lookahead, and "abc123" passes if the confirmation
			// matches it exactly, with no trimming.
			if (password.length() < 6) {
				showToast(R.string.password_at_least_6_bits);
				return;
			} else if (!RegexUtils.isMatch("(?=.*[0-9])(?=.*[A-Za-z]).+", password)) {
				showToast(R.string.password_should_contains_number_and_letter);
				return;
			} else if (!confirm.equals(password)) {
				showToast(R.string.confirm_password_not_the_same_as_password);
				return;
			}
			
			// Only the encrypted form leaves this screen.
			String encryptedPassword = AesUtils.encryptToBase64(password);
			// After validation, an action outside the four cases below does nothing.
			switch (action) {
				case "modifyPassword":
				case "resetPassword":
					Disposable resetObserver = userService.resetPassword(phoneNumber, encryptedPassword, new ResultCallbackAdapter<Void, Void>() {
						@Override
						public void onSuccess(Void aVoid) {
							ToastUtils.showShort(R.string.modify_success);
							finish();
						}
					});
					addDestroyDisposable(resetObserver);
					break;
				case "register":
					showLoading();
					Disposable observer = userService.register(phoneNumber, encryptedPassword, code, new ResultCallbackAdapter<User, Void>() {
						@Override
						public void onSuccess(User user) {
							hideLoading();
							// Zeroes the static SmsCountdown.countdownSeconds once registration
							// succeeds.
							SmsCountdown.countdownSeconds = 0;
							onRegisterSuccess(user);
						}
						
						@Override
						public void onError(Void aVoid) {
							super.onError(aVoid);
							hideLoading();
						}
					});
					addDestroyDisposable(observer);
					break;
				case "bindPhoneNumber":
					// Sends the phone number and encrypted password to the same check
					// ProfileActivity uses for WeChat codes. A null map means the number is bound;
					// otherwise the map's identify, errorCode and password values are passed on.
					Disposable callbackObserver = userService.checkAccountBind(phoneNumber, App.getLoginType(), encryptedPassword, new ResultCallbackAdapter<Map<String, String>, Void>() {
						@Override
						public void onSuccess(Map<String, String> data) {
							if (data == null) {
								onPhoneNumberBound();
							} else {
								String errorCode = data.get("errorCode");
								String identify = data.get("identify");
								String credential = data.get("password");
								openBindWechat(identify, errorCode, credential);
							}
						}
						
						@Override
						public void onError(Void aVoid) {
							super.onError(aVoid);
							ToastUtils.showLong(R.string.bind_fail);
						}
					});
					addDestroyDisposable(callbackObserver);
					break;
			}
			
		}
	}
	
	/**
	 * Stores the number on App.currentUser when a user is signed in, posts onBindSuccess so
	 * ProfileActivity refreshes, and closes this screen.
	 */
	public void onPhoneNumberBound() {
		if (App.currentUser != null) {
			App.currentUser.setMobileCode(phoneNumber);
		}
		MessageEvent event = new MessageEvent("onBindSuccess");
		EventBus.getDefault().post(event);
		finish();
	}
	
	/**
	 * Arguments come in the order identify, errorCode, credential; credential is the map's
	 * password value. This screen finishes after starting the bind screen.
	 */
	public void openBindWechat(String identify, String errorCode, String credential) {
		Intent intent = new Intent(this, BindWechatActivity.class);
		intent.putExtra("identify", identify);
		intent.putExtra("credential", credential);
		intent.putExtra("errorCode", errorCode);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Saves the new session (Authorization, phoneNumber, userId, loginType) to prefs and sets
	 * App.currentUser before MainActivity starts. It then posts destroy to LoginActivity and
	 * finishes.
	 */
	public void onRegisterSuccess(User user) {
		user.setMobileCode(phoneNumber);
		user.setLoginType(User.LOGIN_TYPE_ACCOUT);
		App.prefs.put("Authorization", user.getAuthorization());
		App.prefs.put("phoneNumber", phoneNumber);
		App.prefs.put("userId", user.getUserId());
		App.prefs.put("loginType", 1);
		App.currentUser = user;
		ToastUtils.showShort(R.string.register_success);
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		MessageEvent event = new MessageEvent(LoginActivity.class, "destroy");
		EventBus.getDefault().post(event);
		finish();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_reset_password;
	}
}
