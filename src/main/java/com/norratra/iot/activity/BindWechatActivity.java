/*
 * Handles binding when the account to bind is already registered: it shows that account's avatar
 * and nickname from the "bindUser" entry in App.cache and explains the conflict according to the
 * login type. The bind button acts on the error code passed in the intent. When needed it first
 * unbinds the existing WeChat link, then binds identify and credential to the current login. After
 * a successful bind it stores the phone number for WeChat logins and reloads the user by phone. It
 * then posts events that refresh the profile, MineFragment and the home device list, and closes.
 */
package com.norratra.iot.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.callback.CancelableCallback;
import com.norratra.iot.callback.NetworkErrorCallback;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.entity.User;
import com.norratra.iot.fragment.MineFragment;

import org.greenrobot.eventbus.EventBus;

public class BindWechatActivity extends BaseActivity implements View.OnClickListener, CancelableCallback {
    private ImageView avatarView;
    private TextView nicknameView;
    private TextView messageView;
    private TextView tipsView;
    private TextView backView;
    private Button bindButton;
    private Button cancelButton;

    private User bindUser;
    private String errorCode;
    private String identify;
    private String credential;

    private CloudApi accountRepository = ApiService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window is switched to full screen before the base activity's setup runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_wechat;
    }

    @Override
    protected void initView() {
        clearContentPadding();
        backView = findViewById(R.id.back);
        avatarView = findViewById(R.id.ivAvatar);
        nicknameView = findViewById(R.id.tvNickname);
        messageView = findViewById(R.id.tvMessage);
        tipsView = findViewById(R.id.tvTips);
        bindButton = findViewById(R.id.btnBind);
        cancelButton = findViewById(R.id.btnCancel);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // identify and errorCode come from the intent; identify is later sent unchanged in the
        // bind request, and errorCode selects the branch in onClick.
        identify = intent.getStringExtra("identify");
        errorCode = intent.getStringExtra("errorCode");
        // With a WeChat login the conflict is on the phone account, so the intent's credential is
        // sent; for any other login type credential is sent as an empty string and the message
        // speaks of the WeChat account.
        if (App.getLoginType() == User.LOGIN_TYPE_WECHAT) {
            credential = intent.getStringExtra("credential");
            messageView.setText(R.string.the_phone_number_account_you_want_to_bind_has_already_be_registered);
        } else {
            credential = "";
            messageView.setText(R.string.the_wechat_account_you_want_to_bind_has_already_be_registered);
        }

        // Without a cached bindUser, the avatar and nickname stay as laid out and bindUser stays
        // null.
        if (App.cache.containsKey("bindUser")) {
            bindUser = (User) App.cache.get("bindUser");
            String avatarSrc = bindUser.getImageUrl();
            if (avatarSrc != null && !avatarSrc.isEmpty()) {
                // The signature changes on every load, so Glide never reuses a cached image for
                // this avatar and always shows the current bytes; circleCrop makes it round.
                RequestOptions options = new RequestOptions()
                        .circleCrop()
                        .signature(new ObjectKey(SystemClock.uptimeMillis()));
                // The image URL field holds Base64 image data here; it is decoded into bytes that
                // Glide loads directly.
                byte[] data = Base64.decode(avatarSrc, Base64.DEFAULT);
                Glide.with(this)
                        .load(data)
                        .apply(options)
                        .into(avatarView);
            }
            nicknameView.setText(bindUser.getNickName());
        }

        initListeners();
    }

    @Override
    protected void initListeners() {
        bindButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        backView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == bindButton) {
            // No bind is attempted without a logged-in user.
            if (App.currentUser == null) {
                return;
            }
            switch (errorCode) {
                // If the account is already bound (isBind 1), logout must unbind its WeChat openId
                // before the bind request runs. Unbound accounts go straight to it.
                case "12003":
                    if (1 == bindUser.getIsBind()) {
                        NetworkErrorCallback<String, Throwable> callback = new NetworkErrorCallback<String, Throwable>() {
                            @Override
                            public void onSuccess(String data) {
                                BindWechatActivity.this.bindAccount();
                            }

                            @Override
                            public void onError(Throwable t) {
                                ToastUtils.showLong(R.string.bind_fail);
                            }
                        };
                        // The unbind uses the conflicting account's openId; only its success leads
                        // on to bindAccount, and a failure reports bind_fail without binding.
                        addStopDisposable(accountRepository.unbindWechat(bindUser.getOpenId(), callback));
                    } else {
                        bindAccount();
                    }
                    break;
                // Code 12002 binds directly with no unbind step.
                case "12002":
                    bindAccount();
                    break;
                // Code 12001 and any unknown code do nothing and leave the screen open.
                case "12001":
                default:
                    break;
            }
        } else if (v == cancelButton) {
            finish();
        } else if (v == backView) {
            finish();
        }
    }

    private void bindAccount() {
        NetworkErrorCallback<String, Throwable> callback = new NetworkErrorCallback<String, Throwable>() {
            @Override
            public void onSuccess(String data) {
                ToastUtils.showLong(R.string.bind_success);
                // Login type 3 bound the phone account in identify; the refresh looks the user up by it.
                if (App.getLoginType() == User.LOGIN_TYPE_WECHAT) App.prefs.put("phoneNumber", identify);
                BindWechatActivity.this.refreshProfileAndHome();
                // The refreshes are started before finish; their results are delivered through
                // EventBus, so receivers still get them after this screen has closed.
                finish();
            }

            @Override
            public void onError(Throwable t) {
                ToastUtils.showLong(R.string.bind_fail);
            }
        };
        // The request carries the current login type together with identify and credential; on
        // failure only a toast is shown and the screen stays open.
        addStopDisposable(accountRepository.bindAccount(identify, App.getLoginType(), credential, callback));
    }

    /**
     * 刷新个人中心及首页
     */
    private void refreshProfileAndHome() {
        // The user info reload and the device-list event are independent, so a failed reload does
        // not stop the home refresh.
        refreshUserInfo();
        refreshDeviceList();
    }

    private void refreshUserInfo() {
        ResultCallbackAdapter<String, Throwable> updateUser = new ResultCallbackAdapter<String, Throwable>() {
            @Override
            public void onSuccess(String data) {
                // 更新个人中心的用户信息。
                EventBus.getDefault().post(new MessageEvent<>("profileActivityUpdateUserInfo"));
                EventBus.getDefault().post(new MessageEvent<>(MineFragment.class, "updateUserInfo"));
            }

            @Override
            public void onError(Throwable t) {
            }
        };
        // Unlike the bind calls, this request is not passed to addStopDisposable.
        ApiService.getInstance().loadUserByPhone(updateUser);
    }

    /**
     * Posts the home refresh event with no target class, unlike the add-device flow, which
     * addresses HomeFragment.
     */
    private void refreshDeviceList() {
        // 更新设备列表。
        EventBus.getDefault().post(new MessageEvent<>("refreshUserDeviceListInHome"));
    }
}
