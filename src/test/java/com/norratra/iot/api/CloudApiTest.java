/*
 * Calls the cloud API client directly against the test server. Each request stores its outcome
 * through a callback in an AtomicReference or a list, and the test thread polls with waitFor until
 * the callback has run. The tests cover password and SMS-code login, an expired token sending home
 * to the login screen, gateway error pages from a local HttpServer, and a request made while
 * offline. serverUrl, Authorization and the active network are changed to steer the client.
 */
package com.norratra.iot.api;

import com.norratra.iot.AppTestBase;
import com.norratra.iot.activity.LoginActivity;
import com.norratra.iot.activity.MainActivity;
import com.norratra.iot.base.App;
import com.norratra.iot.callback.NetworkErrorCallback;
import com.norratra.iot.callback.ResultCallback;
import com.norratra.iot.entity.Constants;
import com.norratra.iot.entity.TokenInfo;
import com.norratra.iot.entity.Room;
import com.norratra.iot.utils.AesUtils;
import com.sun.net.httpserver.HttpServer;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CloudApiTest extends AppTestBase {

    @Test
    public void registeredAccountLogsInWithItsPasswordOnly() {
        String phone = newPhone();
        signUp(phone, "abc123");
        // The right password gives a TokenInfo, and a password one character off gives something
        // else.
        assertTrue(token(phone, "abc123").get() instanceof TokenInfo);
        assertFalse(token(phone, "abc124").get() instanceof TokenInfo);
    }

    @Test
    public void smsCodeLogsInOnlyWithTheCodeSent() {
        String phone = newPhone();
        signUp(phone, "abc123");
        // The token from sign-up is removed, so a non-empty Authorization afterwards can only come
        // from the code login.
        App.prefs.remove("Authorization");
        sendCode(phone, 3);
        String code = server.lastSmsCode(phone);
        // The wrong code is always different from the sent one, for example 111111 when the sent
        // code is 000000.
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertEquals(Boolean.FALSE, loginByCode(phone, wrong));
        // A refused code leaves Authorization empty.
        assertTrue(App.prefs.getString("Authorization").isEmpty());
        assertEquals(Boolean.TRUE, loginByCode(phone, code));
        assertFalse(App.prefs.getString("Authorization").isEmpty());
    }

    @Test
    public void requestWithoutValidTokenSendsUserToLogin() {
        signUp(newPhone(), "abc123");
        // An unknown bearer token makes home's first request send the user to login.
        App.prefs.put("Authorization", "Bearer expired");
        launch(MainActivity.class);
        follow(LoginActivity.class);
    }

    @Test
    public void tokenRefusedWithAGatewayPageOrNoBodyIsAnError() throws Exception {
        AtomicReference<String> page = new AtomicReference<>("<html>502 Bad Gateway</html>");
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", exchange -> {
            byte[] body = page.get().getBytes();
            // A length of -1 tells HttpServer to send no body, so the empty case gets a 502 with
            // no body at all.
            exchange.sendResponseHeaders(502, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gateway.start();
        try {
            // serverUrl points the client at the local gateway.
            App.prefs.put("serverUrl", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/");
            // The HTML page is tried first, then the empty body. Both must give a RuntimeException
            // with an empty message.
            for (String body : new String[]{page.get(), ""}) {
                page.set(body);
                Object answer = token("13800000000", "abc123").get();
                assertTrue(answer instanceof RuntimeException);
                assertEquals("", ((RuntimeException) answer).getMessage());
            }
        } finally {
            gateway.stop(0);
        }
    }

    @Test
    public void offlineRequestFailsOnceAndIsNeverSent() {
        signUp(newPhone(), "abc123");
        // A null active network leaves the phone offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<Object> answers = new CopyOnWriteArrayList<>();
        cloudApi.getRoomList(new ResultCallback<List<Room>, Throwable>() {
            @Override
            public void onSuccess(List<Room> data) {
                answers.add(data);
            }

            @Override
            public void onError(Throwable e) {
                answers.add(e);
            }
        });
        // After the wait there must be exactly one answer, the network error.
        settle(1000);
        assertEquals(1, answers.size());
        assertEquals("network error", ((Throwable) answers.get(0)).getMessage());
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
                        // A null error is stored as a string, because a null in the reference
                        // would keep waitFor polling.
                        result.set(e == null ? "error" : e);
                    }
                });
        waitFor(() -> result.get() != null);
        return result;
    }

    private void sendCode(String phone, int type) {
        AtomicReference<Object> sent = new AtomicReference<>();
        cloudApi.sendVerifyCode(phone, type, new NetworkErrorCallback<String, Throwable>() {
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
        // The server must hold a code for the phone before the test reads it.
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
