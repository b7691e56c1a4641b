package com.norratra.iot.account;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.norratra.iot.R;
import com.norratra.iot.activity.LoginActivity;
import com.norratra.iot.activity.MainActivity;
import com.norratra.iot.activity.ProfileActivity;
import com.norratra.iot.activity.ProtocolActivity;
import com.norratra.iot.activity.ResetPasswordActivity;
import com.norratra.iot.activity.VerifyMobilePhoneNumberActivity;
import com.norratra.iot.base.App;
import com.norratra.iot.fragment.LoginByVerificationCodeFragment;
import com.norratra.iot.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each start and account job through its screens, and one mistake each that its code refuses. */
public class AccountJobsTest extends AccountSteps {

    /**
     * signUp leaves the session in prefs; clearing currentUser means the start must rebuild the
     * user from prefs alone.
     */
    @Test
    public void startWithStoredSessionOpensMain() {
        signUp(newPhone(), "abc123");
        App.currentUser = null;
        assertEquals(MainActivity.class, startApp().getClass());
    }

    /**
     * A token the cloud doesn't know has to send the start to login.
     */
    @Test
    public void startWithStaleSessionOpensLogin() {
        signUp(newPhone(), "abc123");
        App.prefs.put("Authorization", "Bearer stale");
        assertEquals(LoginActivity.class, startApp().getClass());
    }

    /**
     * With the token and current user gone, only the password login can open MainActivity.
     */
    @Test
    public void passwordLoginOpensMain() {
        String phone = newPhone();
        signUp(phone, "abc123");
        App.prefs.remove("Authorization");
        App.currentUser = null;
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.edtPhoneNumber, phone);
        type(login, R.id.edtPassword, "abc123");
        click(login, R.id.btnLogin);
        follow(MainActivity.class);
        assertEquals(phone, App.currentUser.getMobileCode());
    }

    @Test
    public void passwordLoginRejectsInvalidPhone() {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.edtPhoneNumber, "11111111111");
        type(login, R.id.edtPassword, "abc123");
        click(login, R.id.btnLogin);
        assertEquals(text(R.string.mobile_phone_number_invalid), lastToast());
    }

    @Test
    public void smsCodeLoginOpensMain() {
        String phone = newPhone();
        signUp(phone, "abc123");
        App.prefs.remove("Authorization");
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.edtPhoneNumber, phone);
        click(login, R.id.tvMessageLogin);
        // Tapping tvMessageLogin switches the login screen to the verification-code panel, whose
        // views are used below.
        View panel = panel(login, LoginByVerificationCodeFragment.class);
        type(panel, R.id.edtVerifyCode, code(phone, panel.findViewById(R.id.tvGetCode)));
        panel.findViewById(R.id.btnLogin).performClick();
        follow(MainActivity.class);
    }

    @Test
    public void smsCodeLoginRejectsShortCode() {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.edtPhoneNumber, newPhone());
        click(login, R.id.tvMessageLogin);
        View panel = panel(login, LoginByVerificationCodeFragment.class);
        type(panel, R.id.edtVerifyCode, "123");
        panel.findViewById(R.id.btnLogin).performClick();
        assertEquals(text(R.string.verify_code_invalid), lastToast());
    }

    @Test
    public void wechatLoginOpensMain() {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.ivWechat);
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.errCode = BaseResp.ErrCode.ERR_OK;
        answer.code = "wx" + newPhone();
        launch(WXEntryActivity.class).onResp(answer);
        follow(MainActivity.class);
        // 3 is the login type stored after a WeChat login.
        assertEquals(3, App.getLoginType());
    }

    @Test
    public void wechatLoginCancelledInWechatStaysOnLogin() {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.ivWechat);
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        launch(WXEntryActivity.class).onResp(answer);
        settle(500);
        assertFalse(login.isFinishing());
        assertTrue(App.prefs.getString("Authorization").isEmpty());
    }

    @Test
    public void registerOpensMain() {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.tvRegister);
        VerifyMobilePhoneNumberActivity verify = follow(VerifyMobilePhoneNumberActivity.class);
        String phone = newPhone();
        type(verify, R.id.edtPhoneNumber, phone);
        type(verify, R.id.edtVerifyCode, code(phone, verify.findViewById(R.id.tvGetCode)));
        click(verify, R.id.btnNext);
        ResetPasswordActivity password = follow(ResetPasswordActivity.class);
        type(password, R.id.edtPassword, "abc123");
        type(password, R.id.edtConfirm, "abc123");
        click(password, R.id.btnNext);
        follow(MainActivity.class);
        assertEquals(text(R.string.register_success), lastToast());
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerRejectsPasswordWithoutNumber() {
        Intent intent = new Intent(app, ResetPasswordActivity.class).putExtra("action", "register");
        ResetPasswordActivity password = launch(ResetPasswordActivity.class, intent.putExtra("phoneNumber", newPhone()).putExtra("code", "1234"));
        type(password, R.id.edtPassword, "abc-def");
        type(password, R.id.edtConfirm, "abc-def");
        click(password, R.id.btnNext);
        assertEquals(text(R.string.password_should_contains_number_and_letter), lastToast());
    }

    @Test
    public void resetPasswordConfirms() {
        String phone = newPhone();
        signUp(phone, "abc123");
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.edtPhoneNumber, phone);
        click(login, R.id.tvForgetPassword);
        VerifyMobilePhoneNumberActivity verify = follow(VerifyMobilePhoneNumberActivity.class);
        type(verify, R.id.edtVerifyCode, code(phone, verify.findViewById(R.id.tvGetCode)));
        click(verify, R.id.btnNext);
        ResetPasswordActivity password = follow(ResetPasswordActivity.class);
        type(password, R.id.edtPassword, "xyz789");
        type(password, R.id.edtConfirm, "xyz789");
        click(password, R.id.btnNext);
        waitFor(password::isFinishing);
        assertEquals(text(R.string.modify_success), lastToast());
        type(login, R.id.edtPassword, "xyz789");
        click(login, R.id.btnLogin);
        follow(MainActivity.class);
    }

    @Test
    public void resetPasswordRejectsShortCode() {
        Intent intent = new Intent(app, VerifyMobilePhoneNumberActivity.class).putExtra("action", "resetPassword");
        VerifyMobilePhoneNumberActivity verify = launch(VerifyMobilePhoneNumberActivity.class, intent.putExtra("phoneNumber", newPhone()));
        type(verify, R.id.edtVerifyCode, "123");
        click(verify, R.id.btnNext);
        assertEquals(text(R.string.verify_code_invalid), lastToast());
    }

    @Test
    public void termsPageShowsBundledPage() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.tvProtocol);
        ProtocolActivity terms = follow(ProtocolActivity.class);
        WebView page = terms.findViewById(R.id.webView);
        assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(app.getAssets().open("www/index.html").read() > 0);
    }

    @Test
    public void logoutOpensLogin() {
        String phone = newPhone();
        signUp(phone, "abc123");
        MainActivity main = launch(MainActivity.class);
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        ((View) tabs.getTabAt(2).getCustomView().getParent()).performClick();
        settle(100);
        click(main, R.id.userInfoBox);
        ProfileActivity profile = follow(ProfileActivity.class);
        click(profile, R.id.btnLogout);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
        LoginActivity login = follow(LoginActivity.class);
        assertEquals(phone, ((TextView) login.findViewById(R.id.edtPhoneNumber)).getText().toString());
        assertTrue(main.isFinishing() && profile.isFinishing());
        assertTrue(App.prefs.getString("Authorization").isEmpty());
        assertTrue(App.prefs.getString("userId").isEmpty());
    }
}
