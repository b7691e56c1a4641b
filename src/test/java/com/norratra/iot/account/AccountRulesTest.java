/*
 * Checks the rules the start and account jobs rest on, one branch at a time. These are the
 * splash's permission gate, the order of the password checks, the cloud's refusals, the countdown
 * shared by every get-code button, the push alias, and the terms page's link handling. Screens are
 * launched directly with the extras their jobs would pass, through verify here and the launch
 * helpers of the base class. Dialogs are read and confirmed through message and okay, which settle
 * the looper first.
 */
package com.norratra.iot.account;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.norratra.iot.R;
import com.norratra.iot.activity.LoginActivity;
import com.norratra.iot.activity.MainActivity;
import com.norratra.iot.activity.ProtocolActivity;
import com.norratra.iot.activity.ResetPasswordActivity;
import com.norratra.iot.activity.VerifyMobilePhoneNumberActivity;
import com.norratra.iot.activity.WelcomeActivity;
import com.norratra.iot.base.App;
import com.norratra.iot.fragment.LoginByVerificationCodeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and branches the start and account jobs rest on. */
public class AccountRulesTest extends AccountSteps {

    @Test
    public void splashWaitsForNotificationsAndEveryPermission() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(false);
        WelcomeActivity splash = launch(WelcomeActivity.class);
        assertEquals(text(R.string.need_to_grant_notification_permission), message());
        okay();
        Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(notifications).setNotificationsEnabled(true);
        shadowOf(splash).receiveResult(settings, Activity.RESULT_OK, null);
        answer(open(nextStarted()), false);
        settle(200);
        assertEquals(text(R.string.please_grant_app_permission_to_ensure_total_function_express_well, "Location,Phone,camera,Storage"), message());
        okay();
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        answer(open(nextStarted()), true);
        follow(LoginActivity.class);
    }

    @Test
    public void passwordScreenChecksLengthThenPatternThenConfirm() {
        Intent intent = new Intent(app, ResetPasswordActivity.class).putExtra("action", "resetPassword");
        ResetPasswordActivity screen = launch(ResetPasswordActivity.class, intent.putExtra("phoneNumber", newPhone()));
        Object[][] cases = {{"a1", "x", R.string.password_at_least_6_bits},
                {"abcdef", "abcdef", R.string.password_should_contains_number_and_letter},
                {"123abc", "123abd", R.string.confirm_password_not_the_same_as_password},
                {"a1b2c3!", "a1b2c3", R.string.confirm_password_not_the_same_as_password}};
        for (Object[] c : cases) {
            type(screen, R.id.edtPassword, (String) c[0]);
            type(screen, R.id.edtConfirm, (String) c[1]);
            click(screen, R.id.btnNext);
            assertEquals(text((Integer) c[2]), lastToast());
        }
        assertFalse(screen.isFinishing());
    }

    @Test
    public void serverRefusalsShowTheirReason() throws Exception {
        String phone = newPhone();
        signUp(phone, "abc123");
        VerifyMobilePhoneNumberActivity register = verify("register", null);
        type(register, R.id.edtPhoneNumber, phone);
        click(register, R.id.tvGetCode);
        waitFor(() -> text(R.string.phone_number_has_been_registered).equals(lastToast()));
        settle(1200);
        // After the refusal the get-code button is usable again.
        assertTrue(register.findViewById(R.id.tvGetCode).isEnabled());
        forgetCountdown();
        VerifyMobilePhoneNumberActivity reset = verify("resetPassword", newPhone());
        click(reset, R.id.tvGetCode);
        waitFor(() -> text(R.string.phone_number_has_not_been_registered).equals(lastToast()));
        forgetCountdown();
        VerifyMobilePhoneNumberActivity wrong = verify("resetPassword", phone);
        String code = code(phone, wrong.findViewById(R.id.tvGetCode));
        // Always differs from the real code: "1111" when the code is "0000", otherwise "0000".
        type(wrong, R.id.edtVerifyCode, code.equals("0000") ? "1111" : "0000");
        click(wrong, R.id.btnNext);
        waitFor(() -> text(R.string.verify_code_invalid).equals(lastToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.edtPhoneNumber, phone);
        type(login, R.id.edtPassword, "a1b2c4");
        click(login, R.id.btnLogin);
        // The cloud's own reason, shown once its answer has closed the loading dialog.
        waitFor(() -> "用户名或密码错误".equals(lastToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
    }

    @Test
    public void oneCountdownIsSharedByEveryCodeButton() {
        String phone = newPhone();
        signUp(phone, "abc123");
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.edtPhoneNumber, phone);
        click(login, R.id.tvMessageLogin);
        TextView getCode = panel(login, LoginByVerificationCodeFragment.class).findViewById(R.id.tvGetCode);
        String code = code(phone, getCode);
        assertFalse(getCode.isEnabled());
        getCode.performClick();
        settle(500);
        assertEquals(code, server.lastSmsCode(phone));
        TextView other = verify("register", null).findViewById(R.id.tvGetCode);
        assertFalse(other.isEnabled());
        assertTrue(getCode.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(other.isEnabled());
        assertEquals(text(R.string.get_code), other.getText().toString());
    }

    @Test
    public void pushAliasFollowsTheLoggedInUser() {
        for (int i = 0; i < 2; i++) {
            String userId = signUp(newPhone(), "abc123").getUserId();
            launch(MainActivity.class);
            server.pushTo(userId, "test", "title", "to " + userId, null);
            waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(b -> ("to " + userId).equals(b.getStringExtra("cn.jpush.android.MESSAGE"))));
        }
    }

    @Test
    public void termsLinksStayInThePage() {
        WebView page = launch(ProtocolActivity.class).findViewById(R.id.webView);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/www/other.html"));
        assertEquals("file:///android_asset/www/other.html", shadowOf(page).getLastLoadedUrl());
    }

    private VerifyMobilePhoneNumberActivity verify(String action, String phone) {
        // With a null phone the phoneNumber extra is left out.
        Intent intent = new Intent(app, VerifyMobilePhoneNumberActivity.class).putExtra("action", action);
        return launch(VerifyMobilePhoneNumberActivity.class, phone == null ? intent : intent.putExtra("phoneNumber", phone));
    }

    private static void okay() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
    }

    private static String message() {
        // Settles first so that a dialog the screen has just raised is the latest one.
        settle(100);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
