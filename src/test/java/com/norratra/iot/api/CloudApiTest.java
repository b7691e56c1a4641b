package com.norratra.iot.api;

import com.norratra.iot.AppTestBase;
import com.norratra.iot.activity.LoginActivity;
import com.norratra.iot.activity.MainActivity;
import com.norratra.iot.base.App;
import com.norratra.iot.callback.NetworkErrorCallback;
import com.norratra.iot.callback.ResultCallback;
import com.norratra.iot.entity.Constants;
import com.norratra.iot.entity.TokenInfo;
import com.norratra.iot.utils.AesUtils;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class CloudApiTest extends AppTestBase {

    @Test
    public void registeredAccountLogsInWithItsPasswordOnly() {
        String phone = newPhone();
        signUp(phone, "abc123");
        assertTrue(token(phone, "abc123").get() instanceof TokenInfo);
        assertFalse(token(phone, "abc124").get() instanceof TokenInfo);
    }

    @Test
    public void smsCodeLogsInOnlyWithTheCodeSent() {
        String phone = newPhone();
        signUp(phone, "abc123");
        App.prefs.remove("Authorization");
        sendCode(phone, 3);
        String code = server.lastSmsCode(phone);
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertEquals(Boolean.FALSE, loginByCode(phone, wrong));
        assertTrue(App.prefs.getString("Authorization").isEmpty());
        assertEquals(Boolean.TRUE, loginByCode(phone, code));
        assertFalse(App.prefs.getString("Authorization").isEmpty());
    }

    @Test
    public void requestWithoutValidTokenSendsUserToLogin() {
        signUp(newPhone(), "abc123");
        App.prefs.put("Authorization", "Bearer expired");
        launch(MainActivity.class);
        follow(LoginActivity.class);
    }

    private AtomicReference<Object> token(String phone, String password) {
        AtomicReference<Object> result = new AtomicReference<>();
        cloudApi.loginWithToken("password", phone, AesUtils.encryptToBase64(password), Constants.CLIENT_ID,
                Constants.CLIENT_SECRET, new ResultCallback<TokenInfo, Throwable>() {
                    @Override
                    public void onSuccess(TokenInfo data) {
                        result.set(data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        result.set(e == null ? "error" : e);
                    }
                });
        waitFor(() -> result.get() != null);
        return result;
    }

    private void sendCode(String phone, int type) {
        AtomicReference<Object> sent = new AtomicReference<>();
        cloudApi.removeDeviceFromRoom(phone, type, new NetworkErrorCallback<String, Throwable>() {
            @Override
            public void onSuccess(String data) {
                sent.set("sent");
            }

            @Override
            public void onError(Throwable e) {
                sent.set("error");
            }
        });
        waitFor(() -> sent.get() != null);
        assertNotNull(server.lastSmsCode(phone));
    }

    private Boolean loginByCode(String phone, String code) {
        AtomicReference<Boolean> ok = new AtomicReference<>();
        cloudApi.loginByCode(phone, code, new ResultCallback<String, Throwable>() {
            @Override
            public void onSuccess(String data) {
                ok.set(true);
            }

            @Override
            public void onError(Throwable e) {
                ok.set(false);
            }
        });
        waitFor(() -> ok.get() != null);
        return ok.get();
    }
}
