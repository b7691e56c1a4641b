/*
 * Runs the login screen. It shows an account-login fragment in the loginPanel container, can swap
 * in a verification-code fragment, and finishes WeChat login when the result arrives as an
 * EventBus event. The fragments call back into this activity through their listener interfaces.
 * Before WeChat login starts, this class's simple name is stored in App.cache under "class", and
 * the event handler goes on only while that marker matches. Every successful login path goes
 * through onLoginSucceeded, which starts GetDeviceTypesService, opens MainActivity and closes this
 * screen.
 */
package com.norratra.iot.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.callback.NetworkErrorCallback;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.fragment.LoginByAccountFragment;
import com.norratra.iot.fragment.LoginByVerificationCodeFragment;
import com.norratra.iot.service.GetDeviceTypesService;
import com.norratra.iot.wxapi.WXEntryActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
    LoginByAccountFragment.LoginByAccountListener,
    LoginByVerificationCodeFragment.LoginByVerificationCodeListener {

    /**
     * The API instance used here for the WeChat login request.
     */
    private CloudApi userRepository = ApiService.getInstance();

    private TextView protocolView;
    private ImageView backButton;
    private LoginByAccountFragment accountFragment;
    private LoginByVerificationCodeFragment verificationCodeFragment;

    /**
     * Both login fragments are added to this one container, so only one login form takes the panel
     * at a time.
     */
    private int panelId = R.id.loginPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initView() {
        protocolView = findViewById(R.id.tvProtocol);
        backButton = findViewById(R.id.back);

        // Registering during view setup lets onMessageEvent receive the "dissmissDialog",
        // "destroy" and WeChat events while the screen exists.
        registerEventBusOnCreate();
    }

    @Override
    protected void initData() {
        // The account form is created and added here, prefilled with the phone number stored in
        // prefs. Because accountFragment is then non-null, later onAccountLoginClicked calls only
        // show it again.
        accountFragment = LoginByAccountFragment.newInstance(App.prefs.getString("phoneNumber"));
        addFragment(panelId, accountFragment);
        initListeners();
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        protocolView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            finish();
        } else if (view == protocolView) {
            startActivity(new Intent(this, ProtocolActivity.class));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only events addressed to this class may hide the loading indicator or close the screen.
        if (MessageEvent.isMatchCls(getClass(), event)) {
            if (MessageEvent.isMatchOp("dissmissDialog", event)) {
                hideLoading();
            } else if ("destroy".equals(event.getOperation())) {
                finish();
            }
        }

        // The WeChat result is not filtered by target class; the cache marker decides whether this
        // screen started that login.
        if ("submitWechatUserInfo".equals(event.getOperation())) {
            //只处理由本页面发起的微信登录
            String className = (String) App.cache.get("class");
            if (getClass().getSimpleName().equals(className)) {
                // Removing the marker first means a repeated submitWechatUserInfo event no longer
                // matches and cannot send a second login request.
                App.cache.remove("class");
                String accessToken = event.getStrVal();
                App.prefs.remove("Authorization");
                addDestroyDisposable(userRepository.loginWithWechat(accessToken, new NetworkErrorCallback<String, Throwable>() {
                    @Override
                    public void onSuccess(String response) {
                        onLoginSucceeded();
                    }

                    @Override
                    public void onError(Throwable t) {
                        ToastUtils.showLong(R.string.get_user_info_err);
                    }
                }));
            }
        }
    }

    @Override
    public void onLoginSucceeded() {
        // The next screen is started before this one finishes, so the user moves straight from
        // login to the main screen.
        startService(new Intent(this, GetDeviceTypesService.class));
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onWechatLoginClicked() {
        App.cache.put("class", getClass().getSimpleName());
        WXEntryActivity.startWechatLogin(this);
    }

    @Override
    public void onAccountLoginClicked(String phoneNumber) {
        // The phone number is used only when the fragment is first created. A fragment that
        // already exists is just shown again, still holding its first value.
        if (accountFragment == null) {
            accountFragment = LoginByAccountFragment.newInstance(phoneNumber);
            addFragment(panelId, accountFragment);
        } else {
            showFragment(accountFragment);
        }
    }

    @Override
    public void onMessageLoginClicked(String phoneNumber) {
        // Like the account form, this fragment is created once and shown again on later calls.
        if (verificationCodeFragment == null) {
            verificationCodeFragment = LoginByVerificationCodeFragment.newInstance(phoneNumber);
            addFragment(panelId, verificationCodeFragment);
        } else {
            showFragment(verificationCodeFragment);
        }
    }
}
