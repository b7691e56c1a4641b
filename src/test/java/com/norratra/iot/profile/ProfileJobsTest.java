/*
 * Covers the profile screen's jobs: changing the nickname and avatar, binding and unbinding WeChat
 * (including taking over an account that is already bound), binding or changing the phone number,
 * and resetting the password. The main field holds the MainActivity that openProfile reuses. Tests
 * set it to null before signing up another user, so the profile opens for the new account. WeChat
 * sign-in and binding both end in wechatAnswers, which hands WXEntryActivity a successful SendAuth
 * response carrying a unique code. The phone flows go through smsCode, which reads the code the
 * server recorded, and newPassword, which fills in the reset-password screen.
 */
package com.norratra.iot.profile;

import android.app.Dialog;
import android.util.Base64;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.norratra.iot.AppTestBase;
import com.norratra.iot.R;
import com.norratra.iot.activity.BindWechatActivity;
import com.norratra.iot.activity.LoginActivity;
import com.norratra.iot.activity.MainActivity;
import com.norratra.iot.activity.ResetPasswordActivity;
import com.norratra.iot.activity.VerifyMobilePhoneNumberActivity;
import com.norratra.iot.activity.ProfileActivity;
import com.norratra.iot.base.App;
import com.norratra.iot.entity.MenuItem;

import com.norratra.iot.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ProfileJobsTest extends AppTestBase {

    /**
     * When null, openProfile launches a new MainActivity. Otherwise it reuses this one, which may
     * belong to an earlier user.
     */
    private MainActivity main;

    @Test
    public void nicknameChangeShowsInProfileAndMine() {
        signUp(newPhone(), "abc123");
        ProfileActivity profile = openProfile();
        row(profile, R.string.nickname);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edtContent)).setText("Alice_1");
        dialog.findViewById(R.id.tvYes).performClick();
        waitFor(() -> text(R.string.modify_success).equals(lastToast()));
        assertEquals("Alice_1", App.currentUser.getNickName());
        // The Mine tab on the still-open MainActivity shows the new name too.
        assertEquals("Alice_1", ((TextView) main.findViewById(R.id.tvNickname)).getText().toString());
    }

    @Test
    public void galleryAvatarIsCompressedAndUploaded() throws Exception {
        signUp(newPhone(), "abc123");
        File picked = new File(app.getCacheDir(), "picked.png");
        // A 640×480 PNG with one red pixel is saved, and its path is put under pickerImage before
        // the profile opens.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xff0000);
        ImageIO.write(image, "png", picked);
        App.prefs.put("pickerImage", picked.getPath());
        ProfileActivity profile = openProfile();
        row(profile, R.string.avatar);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvGallery).performClick();
        waitFor(() -> text(R.string.upload_success).equals(lastToast()));
        // The uploaded avatar is stored as Base64 image data. The 640×480 picture must arrive
        // square and at most 200 pixels wide.
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(Base64.decode(App.currentUser.getImageUrl(), Base64.DEFAULT)));
        assertTrue(sent.getWidth() <= 200 && sent.getWidth() == sent.getHeight());
    }

    @Test
    public void cameraWithoutPictureLeavesTheAvatar() {
        signUp(newPhone(), "abc123");
        // With no cameraImage entry, capturing yields no picture, so nothing is uploaded and the
        // avatar stays null.
        App.prefs.remove("cameraImage");
        ProfileActivity profile = openProfile();
        row(profile, R.string.avatar);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCapture).performClick();
        settle(1000);
        assertNull(App.currentUser.getImageUrl());
        assertNotEquals(text(R.string.upload_success), lastToast());
    }

    @Test
    public void nicknameDialogRefusesEmptyAndSymbolsAndStaysOpen() {
        signUp(newPhone(), "abc123");
        String before = App.currentUser.getNickName();
        ProfileActivity profile = openProfile();
        row(profile, R.string.nickname);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView tips = dialog.findViewById(R.id.tvTips);
        // Names tried: empty, a hyphen, a trailing underscore, a space, and an emoji given as a
        // surrogate pair.
        for (String name : new String[]{"", "a-b", "ab_", "a b", "ab\uD83D\uDE00"}) {
            ((TextView) dialog.findViewById(R.id.edtContent)).setText(name);
            dialog.findViewById(R.id.tvYes).performClick();
            // Empty input sets the tip to a single space. Every other rejected name sets it to the
            // special-symbol message.
            assertEquals(name, name.isEmpty() ? " " : text(R.string.maybe_contains_special_symbol_retry_please), tips.getText().toString());
        }
        settle(300);
        assertTrue(dialog.isShowing());
        assertEquals(before, App.currentUser.getNickName());
        ((TextView) dialog.findViewById(R.id.edtContent)).setText("张三_1");
        dialog.findViewById(R.id.tvYes).performClick();
        // A valid name closes the dialog at once, before the server answers, which is why the
        // nickname is only awaited afterwards.
        assertFalse(dialog.isShowing());
        waitFor(() -> "张三_1".equals(App.currentUser.getNickName()));
    }

    @Test
    public void wechatOfAnotherAccountIsTakenOverThenUnbindFailsWhenGoneElsewhere() {
        // nanoTime makes the codes unique, so each run gets WeChat identities that no earlier
        // account holds.
        String[] codes = {"code-a" + System.nanoTime(), "code-b" + System.nanoTime()};
        wechatSignIn(codes[0]); // a WeChat-only account (12002)
        // owners[i] is the nickname of the account that holds codes[i]. The bind screen must show
        // it.
        String[] owners = {App.currentUser.getNickName(), null};
        main = null;
        signUp(newPhone(), "abc123"); // a phone account bound to the other WeChat (12003)
        owners[1] = App.currentUser.getNickName();
        bindWechat(openProfile(), codes[1]);
        waitFor(() -> text(R.string.bind_success).equals(lastToast()));
        ProfileActivity profile = null;
        // In each pass, a fresh phone user tries to bind a WeChat identity that another account
        // holds, is shown the owner, and takes the identity over.
        for (int i = 0; i < 2; i++) {
            main = null;
            signUp(newPhone(), "abc123");
            profile = openProfile();
            bindWechat(profile, codes[i]);
            BindWechatActivity bind = follow(BindWechatActivity.class);
            assertEquals(text(R.string.the_wechat_account_you_want_to_bind_has_already_be_registered), ((TextView) bind.findViewById(R.id.tvMessage)).getText().toString());
            assertEquals(owners[i], ((TextView) bind.findViewById(R.id.tvNickname)).getText().toString());
            ShadowToast.reset();
            click(bind, R.id.btnBind);
            waitFor(() -> text(R.string.bind_success).equals(lastToast()) && bind.isFinishing());
            // The profile kept after the loop belongs to the last fresh user, who now holds
            // codes[1].
            waitFor(() -> App.currentUser.getIsBind() == 1);
        }
        // Another phone of the same user unbinds the WeChat account meanwhile.
        assertNotNull(call(a -> cloudApi.unbindWechat(App.currentUser.getOpenId(), a)));
        row(profile, R.string.bind_wechat);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
        // The identity was already unbound elsewhere, so unbinding from the app fails.
        waitFor(() -> text(R.string.unbind_fail).equals(lastToast()));
    }

    @Test
    public void wechatBindsToPhoneAccountAndUnbinds() {
        signUp(newPhone(), "abc123");
        ProfileActivity profile = openProfile();
        bindWechat(profile, "code-" + System.nanoTime());
        waitFor(() -> text(R.string.bind_success).equals(lastToast()));
        assertEquals(1, App.currentUser.getIsBind());
        assertNotNull(App.currentUser.getOpenId());
        row(profile, R.string.bind_wechat);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
        waitFor(() -> text(R.string.unbind_success).equals(lastToast()));
        assertEquals(0, App.currentUser.getIsBind());
    }

    @Test
    public void wechatUserBindsAPhoneNumber() {
        wechatSignIn("code-" + System.nanoTime());
        ProfileActivity profile = openProfile();
        // A WeChat-only account has no bind-WeChat row, so position returns -1.
        assertEquals(-1, position(profile, R.string.bind_wechat));
        row(profile, R.string.modify_password);
        assertEquals(text(R.string.has_not_bind_phone_number_can_not_modify_password), lastToast());
        row(profile, R.string.mobile_phone_number);
        VerifyMobilePhoneNumberActivity verify = follow(VerifyMobilePhoneNumberActivity.class);
        // Ten digits are rejected locally as an invalid number.
        type(verify, R.id.edtPhoneNumber, "1380000123");
        click(verify, R.id.tvGetCode);
        assertEquals(text(R.string.mobile_phone_number_invalid), lastToast());
        String phone = newPhone();
        String code = smsCode(verify, phone);
        type(verify, R.id.edtVerifyCode, code);
        click(verify, R.id.btnNext);
        // Binding a phone to a WeChat account also asks for a password.
        ResetPasswordActivity password = newPassword("abc123");
        waitFor(() -> text(R.string.bind_success).equals(lastToast()));
        assertEquals(phone, App.currentUser.getMobileCode());
        assertTrue(password.isFinishing());
    }

    @Test
    public void wechatUserBindingARegisteredPhoneTakesThatAccountOver() {
        String phone = newPhone();
        signUp(phone, "abc123");
        String phoneUserId = App.currentUser.getUserId();
        // With no saved phone number, the app treats the phone account as one from another device.
        App.prefs.remove("phoneNumber"); // the phone account was made on another phone
        wechatSignIn("code-" + System.nanoTime());
        ProfileActivity profile = openProfile();
        row(profile, R.string.mobile_phone_number);
        VerifyMobilePhoneNumberActivity verify = follow(VerifyMobilePhoneNumberActivity.class);
        type(verify, R.id.edtVerifyCode, smsCode(verify, phone));
        click(verify, R.id.btnNext);
        newPassword("abc123");
        BindWechatActivity bind = follow(BindWechatActivity.class);
        assertEquals(text(R.string.the_phone_number_account_you_want_to_bind_has_already_be_registered), ((TextView) bind.findViewById(R.id.tvMessage)).getText().toString());
        click(bind, R.id.btnBind);
        waitFor(() -> text(R.string.bind_success).equals(lastToast()));
        // For 13812345678 the mask is the first three digits, four stars and the digits from index
        // 7: 138****5678.
        String masked = phone.substring(0, 3) + "****" + phone.substring(7);
        waitFor(() -> masked.equals(rowContent(profile, R.string.mobile_phone_number)));
        // The WeChat user took over the phone account, so the signed-in id is now that account's.
        assertEquals(phoneUserId, App.currentUser.getUserId());
        assertEquals(1, App.currentUser.getIsBind());
    }

    @Test
    public void phoneNumberChangeShowsMaskedInProfile() {
        String taken = newPhone();
        signUp(taken, "abc123");
        ProfileActivity profile = openProfile();
        row(profile, R.string.mobile_phone_number);
        VerifyMobilePhoneNumberActivity verify = follow(VerifyMobilePhoneNumberActivity.class);
        type(verify, R.id.edtPhoneNumber, taken);
        // Clearing the toasts lets the wait below match a toast raised by this tap, not an older
        // one.
        ShadowToast.reset();
        click(verify, R.id.tvGetCode);
        waitFor(() -> text(R.string.phone_number_has_been_registered).equals(lastToast()));
        String phone = newPhone();
        type(verify, R.id.edtVerifyCode, smsCode(verify, phone));
        click(verify, R.id.btnNext);
        String masked = phone.substring(0, 3) + "****" + phone.substring(7);
        waitFor(() -> verify.isFinishing() && masked.equals(rowContent(profile, R.string.mobile_phone_number)));
        assertEquals(phone, App.currentUser.getMobileCode());
        row(profile, R.string.modify_password);
        // After the change, the password flow prefills the new number.
        assertEquals(phone, ((TextView) follow(VerifyMobilePhoneNumberActivity.class).findViewById(R.id.edtPhoneNumber)).getText().toString());
    }

    @Test
    public void passwordModifiedFromProfile() {
        String phone = newPhone();
        signUp(phone, "abc123");
        ProfileActivity profile = openProfile();
        row(profile, R.string.modify_password);
        VerifyMobilePhoneNumberActivity verify = follow(VerifyMobilePhoneNumberActivity.class);
        // The verify screen is prefilled with the account's phone number.
        assertEquals(phone, ((TextView) verify.findViewById(R.id.edtPhoneNumber)).getText().toString());
        type(verify, R.id.edtVerifyCode, smsCode(verify, phone));
        click(verify, R.id.btnNext);
        ResetPasswordActivity password = newPassword("xyz789");
        waitFor(() -> text(R.string.modify_success).equals(lastToast()));
        assertTrue(password.isFinishing());
    }

    /** Asks the screen for a code (typing the phone if it is not there) and reads it as the SMS. */
    private String smsCode(VerifyMobilePhoneNumberActivity verify, String phone) {
        // Get-code stays disabled while an earlier countdown runs, so the request waits until it
        // is enabled.
        waitFor(() -> verify.findViewById(R.id.tvGetCode).isEnabled());
        type(verify, R.id.edtPhoneNumber, phone);
        // Clearing the toasts keeps an earlier sent-code toast from satisfying the wait below.
        ShadowToast.reset();
        click(verify, R.id.tvGetCode);
        waitFor(() -> text(R.string.verify_code_has_been_sent).equals(lastToast()));
        // The code is the last one the server recorded for this phone, as if read from the SMS.
        return server.lastSmsCode(phone);
    }

    private ResetPasswordActivity newPassword(String password) {
        ResetPasswordActivity screen = follow(ResetPasswordActivity.class);
        type(screen, R.id.edtPassword, password);
        type(screen, R.id.edtConfirm, password);
        // Both fields get the same password, so the confirmation matches.
        click(screen, R.id.btnNext);
        return screen;
    }

    private void wechatSignIn(String code) {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.ivWechat);
        wechatAnswers(code);
        // The WeChat response signs the user in and starts MainActivity, which is kept in main for
        // openProfile.
        main = follow(MainActivity.class);
    }

    private void bindWechat(ProfileActivity profile, String code) {
        row(profile, R.string.bind_wechat);
        wechatAnswers(code);
    }

    /** The WeChat app's answer to the app's auth request, as it delivers it to WXEntryActivity. */
    private void wechatAnswers(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        // A new WXEntryActivity receives each response, with ERR_OK and the given code.
        launch(WXEntryActivity.class).onResp(resp);
    }

    private ProfileActivity openProfile() {
        // Reusing main keeps the Mine tab that nickname and phone tests check after changing the
        // profile.
        if (main == null) {
            main = launch(MainActivity.class);
        }
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        tabs.getTabAt(2).select();
        settle(300);
        // Tapping the user-info box on the Mine tab (tab index 2) opens the profile.
        main.findViewById(R.id.userInfoBox).performClick();
        return follow(ProfileActivity.class);
    }

    private static void row(ProfileActivity profile, int title) {
        ListView list = profile.findViewById(R.id.listView);
        int i = position(profile, title);
        // The row's view is built from the adapter, and its position doubles as its id for the
        // click.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static String rowContent(ProfileActivity profile, int title) {
        ListView list = profile.findViewById(R.id.listView);
        return ((MenuItem) list.getItemAtPosition(position(profile, title))).getContent();
    }

    /**
     * Returns the first row whose MenuItem title equals the string for title, or -1 when there is
     * none.
     */
    private static int position(ProfileActivity profile, int title) {
        ListView list = profile.findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            if (profile.getString(title).equals(((MenuItem) list.getItemAtPosition(i)).getTitle())) {
                return i;
            }
        }
        return -1;
    }
}
