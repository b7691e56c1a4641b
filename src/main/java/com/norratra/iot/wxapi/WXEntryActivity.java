/*
 * Runs WeChat login in two steps. startWechatLogin registers the app id and sends an auth request
 * tagged with the caller's class name; WeChat later opens this activity, which passes the result
 * to onResp and finishes at once. On success the code is traded for an access token and openid,
 * and those for the user info, whose JSON is posted over EventBus. A cancel, an error or a network
 * failure instead posts a dismiss-dialog event to LoginActivity. The requests are chained in
 * static code, so they keep running after the activity has finished.
 */
package com.norratra.iot.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;
import com.norratra.iot.activity.LoginActivity;
import com.norratra.iot.entity.Constants;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.net.ApiService;
import com.norratra.iot.net.RetrofitCallbackAdapter;
import com.norratra.iot.net.ToastResponseCallback;
import com.norratra.iot.network.api.ApiClient;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * WeChat login. startWechatLogin asks the WeChat app for an auth code; WeChat answers by opening
 * this activity, which trades the code for a token, fetches the user info and posts it as
 * "submitWechatUserInfo" (strVal = the user-info JSON, with "openid") to whichever screen started
 * the login.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public static void startWechatLogin(Activity activity) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, Constants.WECHAT_APP_ID, true);
        api.registerApp(Constants.WECHAT_APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state carries the starting screen's simple class name, e.g. "LoginActivity"; onResp
        // does not read it back.
        req.state = activity.getClass().getSimpleName();
        // false when the WeChat app is missing or too old to answer.
        if (!api.sendReq(req)) {
            ToastUtils.showLong(R.string.wechat_is_not_installed);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, Constants.WECHAT_APP_ID, false);
        // Calls onResp at once; the requests it starts outlive this activity.
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any answer other than a successful auth response, a user cancel included, counts as a
        // failure.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            requestUserInfo(((SendAuth.Resp) resp).code);
        } else {
            onLoginFailed();
        }
    }

    private static void requestUserInfo(String code) {
        // The WeChat requests go through ApiClient's client, so its redirect applies when
        // serverUrl is set, and since WeChat's host is not the base host, no Authorization header
        // is added.
        final ApiService service = ApiClient.getInstance().userService;
        service.getWeixinAccessToken(Constants.WECHAT_APP_ID, Constants.WECHAT_APP_SECRET, code,
                "authorization_code").enqueue(new RetrofitCallbackAdapter<>(new WechatCallback() {
            @Override
            public void onSuccess(Response<ResponseBody> response) throws IOException, JSONException {
                // WeChat reports errors as {"errcode":..}; getString then throws.
                JSONObject token = new JSONObject(response.body().string());
                service.getWeixinUserInfo(token.getString("access_token"), token.getString("openid"),
                        "zh_CN").enqueue(new RetrofitCallbackAdapter<>(new WechatCallback() {
                    @Override
                    public void onSuccess(Response<ResponseBody> response) throws IOException, JSONException {
                        // The body can be read only once; it is kept as text because the event
                        // carries the raw JSON.
                        String userInfo = response.body().string();
                        if (!new JSONObject(userInfo).has("openid")) {
                            // A reply without openid is handled as if the JSON could not be
                            // parsed.
                            throw new JSONException("no openid in " + userInfo);
                        }
                        // No target class is given here, while the failure event names
                        // LoginActivity.
                        EventBus.getDefault().post(new MessageEvent("submitWechatUserInfo", userInfo));
                    }
                }));
            }
        }));
    }

    private static void onLoginFailed() {
        // This only dismisses LoginActivity's dialog; no error text is shown on this path.
        EventBus.getDefault().post(new MessageEvent(LoginActivity.class, Constants.DISSMISS_DIALOG));
    }

    /**
     * Shared by both requests: a parse error only shows a toast, while a network failure dismisses
     * the login dialog.
     */
    private abstract static class WechatCallback extends ToastResponseCallback<ResponseBody> {
        @Override
        public void onParseError() {
            ToastUtils.showLong(R.string.get_user_info_err);
        }

        @Override
        public void onFailure(Throwable throwable) {
            onLoginFailed();
        }
    }
}
