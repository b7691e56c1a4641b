/*
 * Builds and caches the Retrofit client for cloud calls, keyed by the current server URL.
 * getInstance compares the serverUrl pref with the cached client's base URL and builds a new
 * client when they differ, so a changed setting takes effect on the next call. Each request passes
 * through one OkHttp interceptor that moves its host through redirect, adds the stored token only
 * to requests aimed at the base host and port, and reports a 401 from that host over EventBus.
 * url() applies the same redirect to plain strings, and the two helpers at the end build JSON
 * request bodies.
 */
package com.norratra.iot.network.api;

import com.google.gson.Gson;
import com.norratra.iot.activity.MainActivity;
import com.norratra.iot.base.App;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.net.ApiService;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit client for the cloud server; every service field is the same net.ApiService. The
 * server is the prefs value "serverUrl", or the vendor host while that is unset. With serverUrl
 * set, requests to other hosts (weather, WeChat) go to that server too, path kept.
 * Requests to the server carry the stored Authorization token; a 401 answer posts "gotoLogin"
 * to MainActivity.
 */
public class ApiClient {
    public static final String DEFAULT_URL = "http://www.appvendor.example/iot-user/v1/";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Guarded by getInstance's class lock; it is replaced, never changed, so code that keeps an
     * older instance goes on using the old base URL.
     */
    private static ApiClient instance;

    public final ApiService deviceService;
    public final ApiService bindService;
    public final ApiService shareService;
    public final ApiService pushService;
    public final ApiService profilesService;
    public final ApiService userService;
    public final ApiService uaaService;
    /**
     * Compared by getInstance to notice a changed serverUrl.
     */
    private final String baseUrl;

    private ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
        // HttpUrl.get throws on a malformed URL, so a bad serverUrl pref fails here.
        final HttpUrl base = HttpUrl.get(baseUrl);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                boolean toServer = request.url().host().equals(base.host())
                        && request.url().port() == base.port();
                Request.Builder builder = request.newBuilder().url(redirect(request.url()));
                String token = pref("Authorization");
                // An empty pref (never set, or App.prefs not ready yet) adds no header.
                if (toServer && !token.isEmpty()) {
                    builder.header("Authorization", token);
                }
                Response response = chain.proceed(builder.build());
                // Only the event is posted; the 401 response still goes back to the caller.
                if (toServer && response.code() == 401) {
                    EventBus.getDefault().post(new MessageEvent<Void>(MainActivity.class, "gotoLogin"));
                }
                return response;
            }
        }).build();
        // One service instance is shared by all seven fields below.
        ApiService service = new Retrofit.Builder()
                .baseUrl(base)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
        deviceService = service;
        bindService = service;
        shareService = service;
        pushService = service;
        profilesService = service;
        userService = service;
        uaaService = service;
    }

    /**
     * Rebuilt when the serverUrl setting has changed since the last call.
     */
    public static synchronized ApiClient getInstance() {
        String server = pref("serverUrl");
        String url = server.isEmpty() ? DEFAULT_URL : server;
        // E.g. the instance was built with the default URL and serverUrl is then set: the URLs
        // differ, and a new client replaces the old one.
        if (instance == null || !instance.baseUrl.equals(url)) {
            instance = new ApiClient(url);
        }
        return instance;
    }

    /**
     * An absolute URL as the app must fetch it: moved to the serverUrl host when that is set
     * (e.g. for the APK download), unchanged otherwise.
     */
    public static String url(String absoluteUrl) {
        HttpUrl url = HttpUrl.parse(absoluteUrl);
        // Text that does not parse is returned unchanged rather than throwing.
        return url == null ? absoluteUrl : redirect(url).toString();
    }

    private static HttpUrl redirect(HttpUrl url) {
        String server = pref("serverUrl");
        if (server.isEmpty()) {
            return url;
        }
        HttpUrl to = HttpUrl.get(server);
        return url.newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build();
    }

    private static String pref(String key) {
        // Gives an empty string while App.prefs is null, which every caller here treats as unset.
        return App.prefs == null ? "" : App.prefs.getString(key);
    }

    public static RequestBody stringToJsonBody(String json) {
        // The media type is JSON in UTF-8; the text itself is not checked.
        return RequestBody.create(JSON, json);
    }

    public static RequestBody mapToJsonBody(Map<String, ?> map) {
        return stringToJsonBody(new Gson().toJson(map));
    }
}
