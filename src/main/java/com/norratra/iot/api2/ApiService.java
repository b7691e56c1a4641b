/*
 * Implements the CloudApi operations as one shared object that turns app actions into HTTP
 * requests through ApiClient's service interfaces and reports each outcome to a callback supplied
 * by the caller. Most methods build a form, JSON or query request and compose applySchedulers, so
 * the request runs on the IO scheduler and results arrive on the Android main thread. They then
 * subscribe either a BaseObserver subclass or a pair of RxJava consumers whose error side comes
 * from createErrorConsumer. Some replies are read through the ResponseData success flag (often via
 * wrapResponse), some by parsing raw JSON bodies, and some by comparing exact body text. Login
 * paths share saveUserSession, which writes the parsed user into App.currentUser, App.prefs and an
 * EntityDao, and many requests read the user id from App.currentUser, so a session must exist
 * before they are called.
 */
package com.norratra.iot.api2;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Base64;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.norratra.iot.R;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.base.App;
import com.norratra.iot.callback.Callbacks;
import com.norratra.iot.callback.ErrorCallback;
import com.norratra.iot.callback.PageLoader;
import com.norratra.iot.callback.ResultCallback;
import com.norratra.iot.dao.EntityDao;
import com.norratra.iot.entity.ApkVersionEntity;
import com.norratra.iot.entity.AreaInfos;
import com.norratra.iot.entity.ConditionType;
import com.norratra.iot.entity.CountDownTask;
import com.norratra.iot.entity.Device;
import com.norratra.iot.entity.DeviceCommand;
import com.norratra.iot.entity.DeviceInfos;
import com.norratra.iot.entity.DeviceTiming;
import com.norratra.iot.entity.DeviceTimingDetails;
import com.norratra.iot.entity.FirmwareInfo;
import com.norratra.iot.entity.MessageType;
import com.norratra.iot.entity.MessageTypeList;
import com.norratra.iot.entity.NormalContent;
import com.norratra.iot.entity.PageContents;
import com.norratra.iot.entity.PageInfos;
import com.norratra.iot.entity.ResponseData;
import com.norratra.iot.entity.Room;
import com.norratra.iot.entity.SceneDeviceItem;
import com.norratra.iot.entity.SceneMode;
import com.norratra.iot.entity.SceneModeInfos;
import com.norratra.iot.entity.ShareDeviceParams;
import com.norratra.iot.entity.ShareDevices;
import com.norratra.iot.entity.ShareUserInfo;
import com.norratra.iot.entity.SyncCommandResponse;
import com.norratra.iot.entity.TokenInfo;
import com.norratra.iot.entity.User;
import com.norratra.iot.entity.Weather;
import com.norratra.iot.entity.WeatherInfos;
import com.norratra.iot.net.RetrofitCallbackAdapter;
import com.norratra.iot.net.ToastResponseCallback;
import com.norratra.iot.network.api.ApiClient;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.BindException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * No method blocks on the network: results arrive later through the callback. A returned
 * Disposable lets the caller stop delivery. Methods that return null give the caller nothing to
 * cancel. These are loginWithToken, getThemePictures and the early exits in createRoom,
 * unbindDevices and autoLogin.
 */
public class ApiService implements CloudApi {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking. The private constructor below keeps this the only instance, so every caller shares
     * it.
     */
    private static ApiService instance = new ApiService();

    private ApiService() {
    }

    public static ApiService getInstance() {
        return instance;
    }

    /**
     * Builds the error half of the two-consumer subscribe calls. RxJava passes it whatever the
     * request throws, and also anything thrown inside the success consumer, for example a
     * JSONException when a body lacks the "success" key. The method then decides whether the
     * callback sees the error as a connection problem or as an ordinary failure. The generic E
     * lets it serve callbacks whose error type is not Throwable, which is why the stack trace is
     * printed only after an instanceof check.
     */
    private <V, E> Consumer<E> createErrorConsumer(
            final ErrorCallback<V, E> callback) {
        return new Consumer<E>() {
            @Override
            public void accept(E t) {
                if (t instanceof Throwable) {
                    ((Throwable) t).printStackTrace();
                }
                // Connection-level failures go to showError, everything else to onError
                if (t instanceof BindException
                        || t instanceof ConnectException
                        || t instanceof MalformedURLException
                        || t instanceof NoRouteToHostException
                        || t instanceof PortUnreachableException
                        || t instanceof ProtocolException
                        || t instanceof SocketException
                        || t instanceof SocketTimeoutException
                        || t instanceof UnknownHostException
                        || t instanceof UnknownServiceException) {
                    // Any exception type outside this list, including a parse error or a
                    // RuntimeException built from a server message, goes to onError below.
                    callback.showError(t);
                } else {
                    callback.onError(t);
                }
            }
        };
    }

    /**
     * Shared scheduling for every request chain in this class. A new transformer is created per
     * call, and its type parameter lets it fit any Observable element type used with compose.
     */
    private <T> ObservableTransformer<T, T> applySchedulers() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                // subscribeOn moves the HTTP call off the main thread. unsubscribeOn makes the
                // upstream's disposal work also run on IO rather than on the disposing thread.
                // observeOn delivers results on the main thread, which is what lets the success
                // handlers show toasts and update state read by the UI directly.
                return upstream.subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * Requests the devices of one room for the current user. Each device is marked checked when it
     * already has a non-empty place, so a selection screen can preselect devices that belong
     * somewhere. The list is changed in place before the callback sees it, and a null list skips
     * the marking and still reaches onSuccess.
     */
    @Override
    public Disposable getRoomDevices(
            String roomName,
            final ResultCallback<List<DeviceInfos>, Throwable> callback) {
        // App.currentUser is read without a null check, so this may only be called after a login
        // has set the current user.
        String userId = App.currentUser.getUserId();
        Observable<List<DeviceInfos>> observable =
                ApiClient.getInstance().deviceService.findDevicesInUserRoom(userId, roomName);
        BaseObserver<List<DeviceInfos>> observer = new BaseObserver<List<DeviceInfos>>() {
            @Override
            protected void onSuccess(List<DeviceInfos> t) throws Exception {
                if (t != null) {
                    for (DeviceInfos infos : t) {
                        // Example: a device with place null or "" ends up unchecked, while one
                        // with place "Kitchen" ends up checked, whatever the flag was before.
                        if (infos.getPlace() == null || infos.getPlace().isEmpty()) {
                            infos.setChecked(false);
                        } else {
                            infos.setChecked(true);
                        }
                    }
                }
                callback.onSuccess(t);
            }

            @Override
            protected void onFailure(Throwable e) {
                callback.onError(e);
            }
        };
        observable.compose(applySchedulers()).subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Creates a room with a multipart form that carries the user id, room name, the device names
     * string and an icon image. When the current user has no id it returns null at once and the
     * callback is never invoked. The file must be non-null, since it is read both for logging and
     * as the icon part. Its content is streamed from disk when the request body is written.
     */
    @Override
    public Disposable createRoom(
            String roomName,
            File file,
            String deviceNames,
            final ResultCallback<Void, Throwable> callback) {
        String userId = App.currentUser.getUserId();
        if (userId == null) {
            return null;
        }

        // These three lines only log the icon file's existence, absolute path and length. They do
        // not stop the upload when the file is missing.
        LogUtils.e(file.exists());
        LogUtils.e(file.getAbsolutePath());
        LogUtils.e(file.length());

        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userId", userId)
                .addFormDataPart("roomName", roomName)
                .addFormDataPart("deviceNames", deviceNames)
                .addFormDataPart("icon", file.getName(), RequestBody.create(MediaType.parse("image/*"), file))
                .build();
        final BaseObserver<ResponseBody> observer =
                new BaseObserver<ResponseBody>() {
                    @Override
                    protected void onSuccess(ResponseBody t) throws Exception {
                        // The body is a JSON object whose boolean "success" decides the outcome.
                        // On false, its "msg" string becomes the message of an
                        // InvalidParameterException routed through onFailure, so the caller
                        // receives the server's own wording. A missing "success" or "msg" key
                        // makes org.json throw here.
                        JSONObject jsonObject = new JSONObject(t.string());
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            callback.onSuccess(null);
                        } else {
                            String msg = jsonObject.getString("msg");
                            onFailure(new InvalidParameterException(msg));
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(e);
                    }
                };
        ApiClient.getInstance().deviceService
                .createRoom(requestBody)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Changes a room's device membership or name in one multipart request. userId and roomId are
     * always sent. Each optional field is added only when non-null and non-empty, so passing null
     * or "" omits it from the request. Example: addDeviceNames "a,b" with the other two null sends
     * only userId, roomId and addDeviceNames.
     */
    @Override
    public Disposable updateRoom(
            String userId,
            String roomId,
            String addDeviceNames,
            String deleteDeviceNames,
            String roomName,
            final ResultCallback<String, Throwable> callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userId", userId)
                .addFormDataPart("roomId", roomId);
        if (addDeviceNames != null && !addDeviceNames.isEmpty()) {
            builder.addFormDataPart("addDeviceNames", addDeviceNames);
        }
        if (deleteDeviceNames != null && !deleteDeviceNames.isEmpty()) {
            builder.addFormDataPart("deleteDeviceNames", deleteDeviceNames);
        }
        if (roomName != null && !roomName.isEmpty()) {
            builder.addFormDataPart("roomName", roomName);
        }

        MultipartBody requestBody = builder.build();
        Observable<ResponseBody> observable =
                ApiClient.getInstance().deviceService.operateRoomDevice(requestBody);
        BaseObserver<ResponseBody> observer =
                new BaseObserver<ResponseBody>() {
                    @Override
                    protected void onSuccess(ResponseBody t) throws Exception {
                        // Success is decided by the raw body text. Only the exact string "true"
                        // counts, and anything else, including "True", a JSON object or an empty
                        // body, reaches onError with a null Throwable through onFailure. The
                        // callback never receives a String value, even on success.
                        String s = t.string();
                        if ("true".equals(s)) {
                            callback.onSuccess(null);
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(e);
                    }
                };
        observable.compose(applySchedulers()).subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Returns the room's device list exactly as the service delivers it, with no success-flag
     * check, through wrapPlainResponse.
     */
    @Override
    public Disposable getDevicesInRoom(
            String roomId,
            final ResultCallback<List<DeviceInfos>, Throwable> callback) {
        Observable<List<DeviceInfos>> observable =
                ApiClient.getInstance().deviceService.findRoomDevices(roomId);
        return wrapPlainResponse(observable, callback);
    }

    /**
     * Joins the encrypted device names into one comma-separated string and removes their bindings
     * for the current user. A null or empty list returns null before any request, so the callback
     * is never called in that case. Example: ["x","y"] is sent as "x,y".
     */
    @Override
    public Disposable unbindDevices(
            List<String> encryptDeviceNames,
            final ResultCallback<List<String>, Throwable> callback) {
        String encrypt = joinWithComma(encryptDeviceNames);
        if (encrypt.isEmpty()) {
            return null;
        }
        BaseObserver<ResponseData<List<String>>> observer =
                new BaseObserver<ResponseData<List<String>>>() {
                    @Override
                    protected void onSuccess(ResponseData<List<String>> t) throws Exception {
                        // A false success flag calls onFailure with null, so the caller's onError
                        // receives a null Throwable instead of a server message.
                        if (t.isSuccess()) {
                            callback.onSuccess(t.getContent());
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(e);
                    }
                };
        String userId = App.currentUser.getUserId();
        ApiClient.getInstance().bindService.deleteBoundDevices(encrypt, userId)
                .compose(applySchedulers()).subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Looks up the latest APK version for the given identity. The entity is read from
     * data.apkVersionEntity and converted with Gson. When "success" is false neither callback
     * method runs, so a caller waiting for an answer gets nothing in that case. Missing data keys
     * throw inside the consumer, and RxJava hands that exception to createErrorConsumer, which
     * routes it to onError.
     */
    @Override
    public Disposable checkAppUpdate(
            String identity,
            final ErrorCallback<ApkVersionEntity, Throwable> callback) {
        Observable<ResponseBody> observable = ApiClient.getInstance()
                .userService
                .checkApkVersion(identity);
        return observable
                .compose(applySchedulers())
                .subscribe(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody t) throws Exception {
                        String json = t.string();
                        JSONObject root = new JSONObject(json);
                        boolean success = root.getBoolean("success");
                        if (success) {
                            JSONObject data = root.getJSONObject("data");
                            JSONObject apk = data.getJSONObject("apkVersionEntity");
                            Gson gson = new Gson();
                            ApkVersionEntity versionEntity = gson.fromJson(apk.toString(),
                                    ApkVersionEntity.class);
                            callback.onSuccess(versionEntity);
                        }
                    }
                }, createErrorConsumer(callback));
    }

    /**
     * Sends a JSON body of the form {"userId": ..., "deviceNames": [...]} that lists every
     * encrypted name in the set's iteration order. An empty set still sends an empty array.
     */
    @Override
    public Disposable bindDevices(
            Set<String> encryptDeviceNames,
            final ResultCallback<List<String>, Throwable> callback) {
        JsonObject json = new JsonObject();
        json.addProperty("userId", App.currentUser.getUserId());

        JsonArray array = new JsonArray();
        for (String name : encryptDeviceNames) {
            array.add(name);
        }
        json.add("deviceNames", array);
        RequestBody requestBody = ApiClient.stringToJsonBody(json.toString());

        BaseObserver<ResponseData<List<String>>> observer =
                new BaseObserver<ResponseData<List<String>>>() {
                    @Override
                    protected void onSuccess(ResponseData<List<String>> t)
                            throws Exception {
                        // Success also requires the returned list to be non-empty, so a response
                        // flagged successful but binding no names is reported as onError(null).
                        if (t.isSuccess() && t.getContent().size() > 0) {
                            callback.onSuccess(t.getContent());
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(e);
                    }
                };
        ApiClient.getInstance().bindService.createBinding(requestBody)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Creates a share from the prepared parameters. A false success flag becomes a
     * RuntimeException whose message is the numeric response code as text, so a code of 201
     * arrives as "201" and callers can compare it. On success the callback receives null rather
     * than a String.
     */
    @Override
    public Disposable shareDevice(
            ShareDeviceParams params,
            final ResultCallback<String, Throwable> callback) {
        BaseObserver<ResponseData> observer =
                new BaseObserver<ResponseData>() {
                    @Override
                    protected void onSuccess(ResponseData t) throws Exception {
                        if (t.isSuccess()) {
                            callback.onSuccess(null);
                        } else {
                            onFailure(new RuntimeException(String.valueOf(t.getCode())));
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(e);
                    }
                };
        ApiClient.getInstance().shareService.createShare(params)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Deletes the given share relation; the envelope's content list is delivered through
     * wrapResponse.
     */
    @Override
    public Disposable deleteShare(
            ShareUserInfo user,
            final ResultCallback<List<String>, Throwable> callback) {
        Observable<ResponseData<List<String>>> observable = ApiClient.getInstance()
                .shareService
                .deleteShare(user);
        return wrapResponse(observable, callback);
    }

    /**
     * Accepts or answers a share through updateShare. The callback's error type is Void, so both a
     * false success flag and a request failure arrive as onError(null), and the cause is
     * discarded.
     */
    @Override
    public Disposable answerShare(
            ShareDeviceParams params,
            final ResultCallback<Void, Void> callback) {
        BaseObserver<ResponseData> observer =
                new BaseObserver<ResponseData>() {
                    @Override
                    protected void onSuccess(ResponseData t) throws Exception {
                        if (t.isSuccess()) {
                            callback.onSuccess(null);
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(null);
                    }
                };
        ApiClient.getInstance().shareService.updateShare(params)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Lists the devices shared by bindUserId, unwrapped from the envelope by wrapResponse.
     */
    @Override
    public Disposable getSharedDevices(
            String bindUserId,
            final ResultCallback<List<ShareDevices>, Throwable> callback) {
        Observable<ResponseData<List<ShareDevices>>> observable =
                ApiClient.getInstance().shareService.getSharedDevicesByBindUser(bindUserId);
        return wrapResponse(observable, callback);
    }

    /**
     * Passes shareUserId to the service's getBindUsers endpoint and delivers the envelope content
     * through wrapResponse.
     */
    @Override
    public Disposable getShareUsers(
            String shareUserId,
            final ResultCallback<List<ShareUserInfo>, Throwable> callback) {
        Observable<ResponseData<List<ShareUserInfo>>> observable =
                ApiClient.getInstance().shareService.getBindUsers(shareUserId);
        return wrapResponse(observable, callback);
    }

    /**
     * Shared handler for endpoints that reply with a ResponseData envelope. When the envelope's
     * success flag is set the callback receives only the content, which may itself be null.
     * Otherwise onError gets a RuntimeException carrying the envelope's message. Scheduling is
     * applied here, so callers pass the bare service Observable and must not compose
     * applySchedulers themselves.
     */
    private <T> Disposable wrapResponse(
            Observable<ResponseData<T>> observable,
            final ResultCallback<T, Throwable> callback) {
        BaseObserver<ResponseData<T>> observer =
                new BaseObserver<ResponseData<T>>() {
                    @Override
                    protected void onSuccess(ResponseData<T> t) throws Exception {
                        if (t.isSuccess()) {
                            callback.onSuccess(t.getContent());
                        } else {
                            onFailure(new RuntimeException(t.getMessage()));
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(e);
                    }
                };
        observable.compose(applySchedulers()).subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * The same wiring for endpoints that return the payload directly with no envelope. Every
     * emitted value goes to onSuccess unchecked, so the only failures the caller sees are errors
     * raised by the stream itself.
     */
    private <T> Disposable wrapPlainResponse(
            Observable<T> observable,
            final ResultCallback<T, Throwable> callback) {
        BaseObserver<T> observer =
                new BaseObserver<T>() {
                    @Override
                    protected void onSuccess(T t) throws Exception {
                        callback.onSuccess(t);
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(e);
                    }
                };
        observable.compose(applySchedulers()).subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Passes bindUserId to the service's getShareUsers endpoint and delivers the envelope content
     * through wrapResponse.
     */
    @Override
    public Disposable getShareUserDetails(
            String bindUserId,
            final ResultCallback<List<ShareUserInfo>, Throwable> callback) {
        Observable<ResponseData<List<ShareUserInfo>>> observable =
                ApiClient.getInstance().shareService.getShareUsers(bindUserId);
        return wrapResponse(observable, callback);
    }

    /**
     * Posts shareUserId and bindUserId as a JSON body and parses the raw response here. Only a
     * numeric "code" of exactly 200 counts, and the device list is read from content.devices. Any
     * other code becomes a RuntimeException with a fixed message.
     */
    @Override
    public Disposable getShareDevices(
            String shareUserId,
            String bindUserId,
            final ResultCallback<List<DeviceInfos>, Throwable> callback) {
        Map<String, String> map = new HashMap<>();
        map.put("shareUserId", shareUserId);
        map.put("bindUserId", bindUserId);

        RequestBody requestBody = ApiClient.mapToJsonBody(map);
        Observable<ResponseBody> observable = ApiClient.getInstance()
                .shareService
                .getShareDevices(requestBody);
        BaseObserver<ResponseBody> observer =
                new BaseObserver<ResponseBody>() {
                    @Override
                    protected void onSuccess(ResponseBody t) throws Exception {
                        String json = t.string();
                        JSONObject object = new JSONObject(json);
                        int code = object.getInt("code");
                        if (code == 200) {
                            JSONObject content = object.getJSONObject("content");
                            JSONArray devices = content.getJSONArray("devices");
                            Gson gson = new Gson();
                            // Gson needs the TypeToken to keep the List<DeviceInfos> element type.
                            // With a plain List class the elements would be parsed as generic
                            // maps, not DeviceInfos.
                            List<DeviceInfos> infosList = gson.fromJson(devices.toString(),
                                    new TypeToken<List<DeviceInfos>>() {
                                    }.getType());
                            callback.onSuccess(infosList);
                        } else {
                            onFailure(new RuntimeException("response data err"));
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(e);
                    }
                };
        // The scheduling is written out inline here but is the same as applySchedulers: request on
        // IO, disposal on IO and delivery on the main thread.
        observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Fetches firmware versions for the current user's devices. Each entry's picture is filled
     * from App.deviceTypes, looked up by the entry's device type id, whenever that map has
     * entries. A null or empty list triggers no callback at all, so a caller waiting for an answer
     * has to cope with that silence.
     */
    @Override
    public Disposable getFirmwareList(
            final ErrorCallback<List<FirmwareInfo>, Throwable> callback) {
        String userId = App.currentUser.getUserId();
        Observable<List<FirmwareInfo>> observable =
                ApiClient.getInstance().deviceService.checkIotVersion(userId);
        return observable
                .compose(applySchedulers())
                .subscribe(new Consumer<List<FirmwareInfo>>() {
                    @Override
                    public void accept(List<FirmwareInfo> t)
                            throws Exception {
                        if (t != null && t.size() > 0) {
                            // When App.deviceTypes is empty, the pictures are left as the server
                            // sent them and the list is still delivered.
                            if (App.deviceTypes.size() > 0) {
                                for (FirmwareInfo info : t) {
                                    String deviceImg = App.deviceTypes
                                            .get(info.getDeviceTypeId())
                                            .getDeviceImg();
                                    info.setDevicePicture(deviceImg);
                                }
                            }
                            if (t.size() == 0) {
                                callback.onError(null);
                            } else {
                                callback.onSuccess(t);
                            }
                        }
                    }
                }, createErrorConsumer(callback));
    }

    /**
     * Asks the server to push iotVersion to the named device. Only failure is reported: a false
     * success flag shows a toast and calls onError(null), while success calls neither callback
     * method. Callers therefore learn of success only by the absence of an error.
     */
    @Override
    public Disposable upgradeFirmware(
            String deviceName,
            String iotVersion,
            final ErrorCallback<Void, Throwable> callback) {
        Observable<ResponseBody> observable =
                ApiClient.getInstance().deviceService.sendDeviceIotVersion(deviceName, iotVersion);
        return observable
                .compose(applySchedulers())
                .subscribe(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody t) throws Exception {
                        JSONObject object = new JSONObject(t.string());
                        boolean success = object.getBoolean("success");
                        if (!success) {
                            ToastUtils.showLong(R.string.upgrade_firmware_fail_because_device_maybe_offline);
                            callback.onError(null);
                        }
                    }
                }, createErrorConsumer(callback));
    }

    /**
     * Posts userId, type, currentPage and pageSize as a JSON body and parses one page of messages.
     * Only a "code" of 200 is accepted, and any other code becomes a RuntimeException passed to
     * onError.
     */
    @Override
    public Disposable getMessagePage(
            final String type,
            int currentPage,
            int pageSize,
            final ResultCallback<PageContents<PageInfos, MessageType>, Throwable> callback) {
        Map<String, Object> map = new HashMap<>();
        map.put("userId", App.currentUser.getUserId());
        map.put("type", type);
        map.put("currentPage", currentPage);
        map.put("pageSize", pageSize);
        RequestBody requestBody = ApiClient.mapToJsonBody(map);
        BaseObserver<ResponseBody> observer =
                new BaseObserver<ResponseBody>() {
                    @Override
                    protected void onSuccess(ResponseBody t) throws Exception {
                        String res = t.string();
                        JSONObject jsonObject = new JSONObject(res);
                        int code = jsonObject.getInt("code");
                        if (code == 200) {
                            PageContents<PageInfos, MessageType> pageContent;
                            Gson gson = new Gson();
                            String contentJson = jsonObject.getJSONObject("content").toString();
                            // The message payload types depend on the requested message type
                            if ("ShareMessage".equals(type)) {
                                // ShareMessage pages carry ShareDeviceParams as the message's
                                // first type argument. Alarm pages carry NormalContent as the
                                // second argument, and every other type carries NormalContent as
                                // the first. Because of type erasure all three fit the declared
                                // PageContents<PageInfos, MessageType>, and the TypeToken alone
                                // decides which objects Gson builds.
                                Type messageType = new TypeToken<
                                        PageContents<PageInfos, MessageType<ShareDeviceParams, String>>>() {
                                }.getType();
                                pageContent = gson.fromJson(contentJson,
                                        messageType);
                            } else if ("Alarm".equals(type)) {
                                Type messageType = new TypeToken<
                                        PageContents<PageInfos, MessageType<String, NormalContent>>>() {
                                }.getType();
                                pageContent = gson.fromJson(contentJson,
                                        messageType);
                            } else {
                                Type messageType = new TypeToken<
                                        PageContents<PageInfos, MessageType<NormalContent, String>>>() {
                                }.getType();
                                pageContent = gson.fromJson(contentJson,
                                        messageType);
                            }
                            callback.onSuccess(pageContent);
                        } else {
                            onFailure(new RuntimeException("parse err"));
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(e);
                    }
                };
        ApiClient.getInstance().pushService.getMessages(requestBody)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Loads the current user's scenes through wrapResponse.
     */
    @Override
    public Disposable getSceneModeList(
            final ResultCallback<List<SceneMode>, Throwable> callback) {
        String userId = App.currentUser.getUserId();
        Observable<ResponseData<List<SceneMode>>> observable =
                ApiClient.getInstance().profilesService.findSceneInfos(userId);
        return wrapResponse(observable, callback);
    }

    /**
     * Loads the available scene condition types through wrapResponse; no user id is sent.
     */
    @Override
    public Disposable getConditionTypes(
            final ResultCallback<List<ConditionType>, Throwable> callback) {
        Observable<ResponseData<List<ConditionType>>> observable =
                ApiClient.getInstance().profilesService.findSceneConditions();
        return wrapResponse(observable, callback);
    }

    /**
     * Creates a scene as a multipart form. Name, condition id, user id, enabled flag and perform
     * list are always sent, and String.valueOf turns an isSceneEnabled of 1 into "1".
     */
    @Override
    public Disposable saveSceneMode(
            String sceneName,
            String conditionTypeId,
            int isSceneEnabled,
            String provinceName,
            String cityName,
            File iconFile,
            String repeatDays,
            String timeEntity,
            String scenePerformList,
            final ResultCallback<SceneMode, Throwable> callback) {
        MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("sceneName", sceneName)
                .addFormDataPart("conditionId", conditionTypeId)
                .addFormDataPart("userId", App.currentUser.getUserId())
                .addFormDataPart("isEnabled", String.valueOf(isSceneEnabled))
                .addFormDataPart("scenePerform", scenePerformList);
        // The icon, when given, goes as an image part named sceneImg that is streamed from the
        // file.
        if (iconFile != null) {
            formBuilder.addFormDataPart("sceneImg", iconFile.getName(),
                    RequestBody.create(MediaType.parse("image/*"), iconFile));
        }
        // The optional text fields are checked only for null, so an empty string is still sent as
        // an empty field while null leaves the field out.
        if (provinceName != null) {
            formBuilder.addFormDataPart("province", provinceName);
        }
        if (cityName != null) {
            formBuilder.addFormDataPart("city", cityName);
        }
        if (repeatDays != null) {
            formBuilder.addFormDataPart("week", repeatDays);
        }
        if (timeEntity != null) {
            formBuilder.addFormDataPart("time", timeEntity);
        }
        MultipartBody requestBody =
                formBuilder.build();
        Observable<ResponseData<SceneMode>> observable =
                ApiClient.getInstance()
                        .profilesService
                        .saveScene(requestBody);
        return wrapResponse(observable, callback);
    }

    /**
     * Deletes a scene. The current user's id is passed as the first argument and the userId
     * parameter as the second. Success calls onSuccess(null), and a false flag calls onError(null)
     * with no cause.
     */
    @Override
    public Disposable deleteScene(
            String userId,
            final ErrorCallback<String, Throwable> callback) {
        Observable<ResponseData<String>> observable =
                ApiClient.getInstance().profilesService.deleteScene(App.currentUser.getUserId(), userId);
        return observable
                .compose(applySchedulers())
                .subscribe(new Consumer<ResponseData<String>>() {
                    @Override
                    public void accept(ResponseData<String> t) throws Exception {
                        if (t.isSuccess()) {
                            callback.onSuccess(null);
                        } else {
                            callback.onError(null);
                        }
                    }
                }, createErrorConsumer(callback));
    }

    /**
     * Accepts a reply with code 201 as well as one whose success flag is set, and passes the
     * content on in both cases. A 201 reply can therefore deliver content that the envelope itself
     * did not mark as successful.
     */
    @Override
    public Disposable getSceneModeInfo(
            String sceneId,
            final ErrorCallback<SceneModeInfos, Throwable> callback) {
        String userId = App.currentUser.getUserId();
        Observable<ResponseData<SceneModeInfos>> observable =
                ApiClient.getInstance()
                        .profilesService
                        .findScenePerformInfo(userId, sceneId);
        return observable
                .compose(applySchedulers())
                .subscribe(new Consumer<ResponseData<SceneModeInfos>>() {
                    @Override
                    public void accept(ResponseData<SceneModeInfos> t)
                            throws Exception {
                        if (t.isSuccess() || t.getCode() == 201) {
                            callback.onSuccess(t.getContent());
                        } else {
                            callback.onError(null);
                        }
                    }
                }, createErrorConsumer(callback));
    }

    /**
     * Uses the same 201 rule as getSceneModeInfo. A rejected envelope calls callback.onError
     * directly with a RuntimeException carrying the envelope message, instead of going through
     * onFailure.
     */
    @Override
    public Disposable getAllDevices(
            final ResultCallback<List<DeviceInfos>, Throwable> callback) {
        Observable<ResponseData<List<DeviceInfos>>> observable =
                ApiClient.getInstance()
                        .profilesService
                        .findUserDeviceInfos(App.currentUser.getUserId());
        BaseObserver<ResponseData<List<DeviceInfos>>> observer =
                new BaseObserver<ResponseData<List<DeviceInfos>>>() {
                    @Override
                    protected void onSuccess(ResponseData<List<DeviceInfos>> t)
                            throws Exception {
                        if (t.isSuccess() || t.getCode() == 201) {
                            callback.onSuccess(t.getContent());
                        } else {
                            callback.onError(new RuntimeException(t.getMessage()));
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(e);
                    }
                };
        observable.compose(applySchedulers()).subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Reports the body's "success" boolean only; neither path passes a value or a cause to the
     * callback.
     */
    @Override
    public Disposable unbindWechat(
            String userId,
            final ErrorCallback<String, Throwable> callback) {
        Observable<ResponseBody> observable =
                ApiClient.getInstance().userService.unbindWechat(userId);
        return observable
                .compose(applySchedulers())
                .subscribe(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody t) throws Exception {
                        JSONObject object = new JSONObject(t.string());
                        boolean success = object.getBoolean("success");
                        if (success) {
                            callback.onSuccess(null);
                        } else {
                            callback.onError(null);
                        }
                    }
                }, createErrorConsumer(callback));
    }

    /**
     * Links an external account to the current user. The request carries the current user id,
     * openId, type and currentUserId. On success the server may return a userId in data, which
     * then replaces the id in App.currentUser and in prefs, so later requests use that id.
     */
    @Override
    public Disposable bindAccount(
            final String openId,
            final int type,
            String currentUserId,
            final ErrorCallback<String, Throwable> callback) {
        String userId = App.currentUser.getUserId();
        Observable<ResponseBody> observable =
                ApiClient.getInstance()
                        .userService
                        .bindAccountOnExist(userId, openId, type, currentUserId);
        return observable
                .compose(applySchedulers())
                .subscribe(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody t) throws Exception {
                        JSONObject jsonObject =
                                new JSONObject(t.string());
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            // userId stays null when data has no userId, and that null is what
                            // onSuccess receives.
                            String userId = null;
                            JSONObject dataObj =
                                    jsonObject.getJSONObject("data");
                            if (dataObj.has("userId")) {
                                userId = dataObj.getString("userId");
                                App.currentUser.setUserId(userId);
                                App.prefs.put("userId", userId);
                            }
                            if (type == 1) {
                                // When type is 1, the openId argument is itself JSON text whose
                                // "openid" field is stored on the current user. Text that is not
                                // JSON throws here, and RxJava hands the JSONException to
                                // createErrorConsumer.
                                JSONObject userObj = new JSONObject(openId);
                                String openid = userObj.getString("openid");
                                App.currentUser.setOpenId(openid);
                            }
                            callback.onSuccess(userId);
                        } else {
                            callback.onError(null);
                        }
                    }
                }, createErrorConsumer(callback));
    }

    /**
     * Checks whether a phone number or external id can be bound to the current user. On success,
     * after storing the openid when type is 1, the callback receives null. On a false flag the
     * callback still gets onSuccess, this time with a map, so callers tell the two outcomes apart
     * by whether the map is null. Request failures reach onError(null).
     */
    @Override
    public Disposable checkAccountBind(
            final String phoneNumber,
            final int type,
            final String verifyCode,
            final ResultCallback<Map<String, String>, Void> callback) {
        BaseObserver<ResponseBody> observer =
                new BaseObserver<ResponseBody>() {
                    @Override
                    protected void onSuccess(ResponseBody t) throws Exception {
                        JSONObject jsonObject = new JSONObject(t.string());
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            if (type == 1) {
                                // As in bindAccount, type 1 means the phoneNumber argument carries
                                // JSON text with an "openid" field rather than a number.
                                JSONObject userObj = new JSONObject(phoneNumber);
                                String openid = userObj.getString("openid");
                                App.currentUser.setOpenId(openid);
                            }
                            callback.onSuccess(null);
                        } else {
                            int errorCode = jsonObject.getInt("errorCode");
                            User user = null;
                            JSONObject dataObj =
                                    jsonObject.getJSONObject("data");
                            // The existing user, if data contains one, is parsed with Gson and
                            // cached under "bindUser". Without one, put is called with null, so
                            // the cache never keeps a user from this reply.
                            if (dataObj.has("user")){
                                JSONObject userObj =
                                        dataObj.getJSONObject("user");
                                Gson gson = new Gson();
                                user = gson.fromJson(userObj.toString(),
                                        User.class);
                            }
                            App.cache.put("bindUser", user);

                            // Example: errorCode 11002 with phoneNumber "p" and verifyCode "c"
                            // yields {errorCode="11002", identify="p", password="c"}. The error
                            // code is stored as text.
                            Map<String, String> map = new ArrayMap<>();
                            map.put("errorCode", String.valueOf(errorCode));
                            map.put("identify", phoneNumber);
                            map.put("password", verifyCode);
                            callback.onSuccess(map);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(null);
                    }
                };
        String userId = App.currentUser.getUserId();
        ApiClient.getInstance()
                .userService
                .checkAccountBindExists(userId, phoneNumber, type, verifyCode)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Sends the new nickname for the current user. On success the callback receives the same value
     * that was passed in, and a toast confirms. A false flag and request errors only show the
     * failure toast, and the callback is not called on those paths.
     */
    @Override
    public Disposable updateNickName(
            final String value,
            final ResultCallback<String, Throwable> callback) {
        BaseObserver<ResponseBody> observer =
                new BaseObserver<ResponseBody>() {
                    @Override
                    protected void onSuccess(ResponseBody t) throws Exception {
                        JSONObject object = new JSONObject(t.string());
                        boolean success = object.getBoolean("success");
                        if (success) {
                            callback.onSuccess(value);
                            ToastUtils.showLong(R.string.modify_success);
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        ToastUtils.showLong(R.string.modify_fail);
                    }
                };
        ApiClient.getInstance()
                .userService
                .updateNickName(App.currentUser.getUserId(), value)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Uploads the avatar as a list of multipart parts for the image file and the user id. The
     * builder is used only to produce the parts, so its content type does not matter here.
     */
    @Override
    public Disposable uploadAvatar(
            final File file,
            final ErrorCallback<String, Throwable> callback) {
        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.addFormDataPart("imageUrl",
                file.getName(),
                RequestBody.create(MediaType.parse("image/*"), file));
        formBuilder.addFormDataPart("userId", App.currentUser.getUserId());
        List<MultipartBody.Part> parts = formBuilder.build().parts();
        Observable<ResponseBody> observable =
                ApiClient.getInstance()
                        .userService
                        .uploadHeadImage(parts);
        return observable
                .compose(applySchedulers())
                .subscribe(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody t) throws Exception {
                        JSONObject object = new JSONObject(t.string());
                        boolean success = object.getBoolean("success");
                        if (success) {
                            // On success the same local file is read back and Base64 encoded with
                            // Android's DEFAULT flags, which insert line breaks. That string, not
                            // a server URL, is what the callback receives.
                            byte[] bytes = FileIOUtils.readFile2BytesByStream(file);
                            String encoded = Base64.encodeToString(bytes, Base64.DEFAULT);
                            callback.onSuccess(encoded);
                        } else {
                            callback.onError(null);
                        }
                    }
                }, createErrorConsumer(callback));
    }

    /**
     * Adds a delay to a timing. Success requires both the flag and non-null content. The content
     * string is returned, and otherwise onError(null) is called.
     */
    @Override
    public Disposable addDelayTime(
            String timingId,
            String time,
            int delayTime,
            final ErrorCallback<String, Throwable> callback) {
        Observable<ResponseData<String>> observable =
                ApiClient.getInstance()
                        .profilesService
                        .addDelayTime(timingId, time, delayTime);
        return observable
                .compose(applySchedulers())
                .subscribe(new Consumer<ResponseData<String>>() {
                    @Override
                    public void accept(ResponseData<String> t) throws Exception {
                        if (t.isSuccess() && t.getContent() != null) {
                            callback.onSuccess(t.getContent());
                        } else {
                            callback.onError(null);
                        }
                    }
                }, createErrorConsumer(callback));
    }

    /**
     * Sends only the parts of a scene that changed. sceneId and the user id are always present.
     * Each scalar field is added when non-null, and each list field only when it has elements.
     */
    @Override
    public Disposable updateSceneMode(
            String sceneId,
            String sceneName,
            String conditionId,
            String province,
            String city,
            File iconFile,
            List<String> deleteWeekList,
            List<String> deleteWeekList2,
            String time,
            List<SceneDeviceItem> deviceItemList,
            List<SceneDeviceItem> deleteSceneList,
            List<SceneDeviceItem> alterSceneList,
            final ResultCallback<String, Throwable> callback) {
        MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("sceneId", sceneId)
                .addFormDataPart("userId", App.currentUser.getUserId());
        if (sceneName != null) {
            formBuilder.addFormDataPart("sceneName", sceneName);
        }
        if (conditionId != null) {
            formBuilder.addFormDataPart("conditionId", conditionId);
        }
        if (province != null) {
            formBuilder.addFormDataPart("province", province);
        }
        if (city != null) {
            formBuilder.addFormDataPart("city", city);
        }
        if (iconFile != null) {
            formBuilder.addFormDataPart("sceneImg", iconFile.getName(),
                    RequestBody.create(MediaType.parse("image/*"), iconFile));
        }
        // The list named deleteWeekList is joined into the addWeek field and deleteWeekList2 into
        // deleteWeek; for example ["1","3"] becomes "1,3".
        String addWeek = joinWithComma(deleteWeekList);
        if (!addWeek.isEmpty()) {
            formBuilder.addFormDataPart("addWeek", addWeek);
        }
        String deleteWeek = joinWithComma(deleteWeekList2);
        if (!deleteWeek.isEmpty()) {
            formBuilder.addFormDataPart("deleteWeek", deleteWeek);
        }
        if (time != null) {
            formBuilder.addFormDataPart("time", time);
        }
        // Device item lists are serialised with Gson into JSON array strings and sent as the
        // addScenePerform, deleteScenePerform and alterScenePerform text fields.
        if (deviceItemList != null && deviceItemList.size() > 0) {
            formBuilder.addFormDataPart("addScenePerform", new Gson().toJson(deviceItemList));
        }
        if (deleteSceneList != null && deleteSceneList.size() > 0) {
            formBuilder.addFormDataPart("deleteScenePerform", new Gson().toJson(deleteSceneList));
        }
        if (alterSceneList != null && alterSceneList.size() > 0) {
            formBuilder.addFormDataPart("alterScenePerform", new Gson().toJson(alterSceneList));
        }
        MultipartBody requestBody = formBuilder.build();
        Observable<ResponseData<String>> observable =
                ApiClient.getInstance()
                        .profilesService
                        .updateScene(requestBody);
        return wrapResponse(observable, callback);
    }

    /**
     * Registers a mobile user with a JSON body. phoneNumber maps to mobileCode, verifyCode to
     * credential and password to checkCode, plus identityType "1". The Response wrapper is
     * requested so that headers can be read alongside the body.
     */
    @Override
    public Disposable register(
            String phoneNumber,
            String verifyCode,
            String password,
            final ResultCallback<User, Void> callback) {
        Map<String, String> map = new HashMap<>();
        map.put("mobileCode", phoneNumber);
        map.put("credential", verifyCode);
        map.put("checkCode", password);
        map.put("identityType", "1");

        RequestBody requestBody = ApiClient.mapToJsonBody(map);
        Observable<Response<ResponseBody>> observable =
                ApiClient.getInstance()
                        .userService
                        .registerMobileUser(requestBody);

        BaseObserver<Response<ResponseBody>> observer =
                new BaseObserver<Response<ResponseBody>>() {
                    @Override
                    protected void onSuccess(Response<ResponseBody> t) throws Exception {
                        String json = t.body().string();
                        JSONObject jsonObject = new JSONObject(json);
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            // Tokens come back in the Authorization and refresh_token headers.
                            // Each is stored only when present, so a reply without one leaves the
                            // earlier stored value in place.
                            Headers headers = t.headers();
                            String token = headers.get("Authorization");
                            if (token != null) {
                                App.prefs.put("Authorization", token);
                            }
                            String refreshToken = headers.get("refresh_token");
                            if (refreshToken != null) {
                                App.prefs.put("RefreshToken", refreshToken);
                            }

                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            JSONObject userObj = dataObj.getJSONObject("user");
                            Gson gson = new Gson();
                            User user = gson.fromJson(userObj.toString(),
                                    User.class);
                            // The Authorization header value, which may be null, is also set on
                            // the parsed user before it is handed to the caller.
                            user.setAuthorization(token);
                            callback.onSuccess(user);
                        } else {
                            onFailure(null);
                        }
                    }

                    // Every failure path, including a false flag, shows the register-fail toast
                    // and calls onError(null).
                    @Override
                    protected void onFailure(Throwable e) {
                        ToastUtils.showLong(R.string.register_fail);
                        callback.onError(null);
                    }
                };
        observable.compose(applySchedulers()).subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Resets the password with mobileCode and credential in a JSON body. A failure only shows a
     * toast and callback.onError is never called, so the caller's error path does not run for this
     * method.
     */
    @Override
    public Disposable resetPassword(
            String phoneNumber,
            String verifyCode,
            final ResultCallback<Void, Void> callback) {
        Map<String, String> map = new HashMap<>();
        map.put("mobileCode", phoneNumber);
        map.put("credential", verifyCode);

        RequestBody requestBody = ApiClient.mapToJsonBody(map);
        BaseObserver<ResponseBody> observer =
                new BaseObserver<ResponseBody>() {
                    @Override
                    protected void onSuccess(ResponseBody t) throws Exception {
                        String json = t.string();
                        JSONObject jsonObject = new JSONObject(json);
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            callback.onSuccess(null);
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        ToastUtils.showLong(R.string.fail);
                    }
                };

        ApiClient.getInstance().userService.resetMobilePassword(requestBody)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * The message-type summary uses the same per-kind generic arguments as getMessagePage: share
     * parameters first, then two NormalContent kinds. It is unwrapped by wrapResponse.
     */
    @Override
    public Disposable getMessageTypes(
            final ResultCallback<MessageTypeList<
                    ShareDeviceParams, String,
                    NormalContent, String,
                    NormalContent, String>, Throwable> callback) {
        String userId = App.currentUser.getUserId();
        Observable<ResponseData<MessageTypeList<
                ShareDeviceParams, String,
                NormalContent, String,
                NormalContent, String>>> observable =
                ApiClient.getInstance()
                        .pushService
                        .getMessageTypes(userId);
        return wrapResponse(observable, callback);
    }

    /**
     * Runs a scene by id on request and returns the envelope content through wrapResponse.
     */
    @Override
    public Disposable performScene(
            String id,
            final ResultCallback<String, Throwable> callback) {
        Observable<ResponseData<String>> observable =
                ApiClient.getInstance()
                        .profilesService
                        .performSceneManually(id);
        return wrapResponse(observable, callback);
    }

    /**
     * Passes isEnabled and distinction unchanged to operateTask. With a Void error type, every
     * failure becomes onError(null).
     */
    @Override
    public Disposable setTaskEnabled(
            String taskId,
            int isEnabled,
            int distinction,
            final ResultCallback<String, Void> callback) {
        BaseObserver<ResponseData<String>> observer =
                new BaseObserver<ResponseData<String>>() {
                    @Override
                    protected void onSuccess(ResponseData<String> t) throws Exception {
                        if (t.isSuccess()) {
                            callback.onSuccess(t.getContent());
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(null);
                    }
                };

        ApiClient.getInstance()
                .profilesService
                .operateTask(taskId, isEnabled, distinction)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    @Override
    public Disposable getDeviceDetail(
            String deviceName,
            final ResultCallback<Device, Throwable> callback) {
        BaseObserver<Device> observer =
                new BaseObserver<Device>() {
                    @Override
                    protected void onSuccess(Device t)
                            throws Exception {
                        // A device counts as found only when it has a non-empty product key.
                        if (t != null && t.getProductKey() != null &&
                                !t.getProductKey().isEmpty()
                                ) {
                            callback.onSuccess(t);
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        ToastUtils.showLong(R.string.get_device_info_fail);
                        callback.onError(null);
                    }
                };

        ApiClient.getInstance()
                .deviceService
                .findDeviceByName(deviceName)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Delivers a two-element array of status and time. Status starts at 100 and time at 4000, and
     * each is replaced only when the body supplies a usable value, so a null body yields {100,
     * 4000}.
     */
    @Override
    public Disposable getDeviceStatusArray(
            String deviceName,
            final ResultCallback<Integer[], Throwable> callback) {
        BaseObserver<ResponseBody> observer =
                new BaseObserver<ResponseBody>() {
                    @Override
                    protected void onSuccess(ResponseBody t)
                            throws Exception {
                        int defaultStatus = 100;
                        int defaultTime = 4000;
                        if (t != null) {
                            JSONObject jsonObject = new JSONObject(t.string());
                            String deviceOpenTime = jsonObject.getString("deviceOpenTime");
                            // org.json's getString turns a JSON null into the text "null", hence
                            // the string compare. The value is multiplied by 100, so "35" becomes
                            // 3500. Text that is not an integer makes parseInt throw.
                            if (deviceOpenTime != null && !"null".equals(deviceOpenTime)) {
                                defaultTime = Integer.parseInt(deviceOpenTime) * 100;
                            }
                            String deviceStatusValue = jsonObject.getString("deviceStatusValue");
                            // The status is the first run of digits directly followed by a percent
                            // sign. "fan 3, level 60%" gives 60, because "3," has no percent sign;
                            // text without any percent keeps 100.
                            Pattern pattern = Pattern.compile("(\\d+)%");
                            Matcher matcher = pattern.matcher(deviceStatusValue);
                            if (matcher.find()) {
                                defaultStatus = Integer.parseInt(matcher.group(1));
                            }
                        }
                        callback.onSuccess(new Integer[]{
                                defaultStatus,
                                defaultTime
                        });
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(e);
                    }
                };

        ApiClient.getInstance()
                .deviceService
                .findDeviceStatusValue(deviceName)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Sends a synchronous command through syncDeviceTopic with the user id, device name, newName
     * and a fixed 5000 argument. The reply's payload bytes go to DeviceCommand.judgeExecuteStatus,
     * whose two-character result code decides the outcome.
     */
    @Override
    public Disposable sendDeviceCommand(
            String deviceName,
            String userId,
            String newName,
            final ResultCallback<String, Void> callback) {
        BaseObserver<SyncCommandResponse> observer =
                new BaseObserver<SyncCommandResponse>() {
                    @Override
                    protected void onSuccess(SyncCommandResponse t) throws Exception {
                        // A null reply or a false success flag fails before the payload is
                        // inspected.
                        if (t != null && t.getSuccess()) {
                            String resultCode =
                                    DeviceCommand.judgeExecuteStatus(t.getPayloadBase64Byte());
                            // Only execute status 01-04 and 11-13 count as success
                            switch (resultCode) {
                                case "01":
                                case "02":
                                case "03":
                                case "04":
                                case "11":
                                case "12":
                                case "13":
                                    callback.onSuccess(null);
                                    break;
                                default:
                                    onFailure(null);
                            }
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        // Every failure, including a result code not in the list, shows the same
                        // toast and calls onError(null).
                        ToastUtils.showLong(R.string.execute_command_fail);
                        callback.onError(null);
                    }
                };
        ApiClient.getInstance()
                .deviceService
                .syncDeviceTopic(userId, deviceName, newName, 5000)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Builds parts for userId, content and an optional image file. The imageUrl argument is sent
     * under the field name "contact". A null image or a null imageUrl leaves that part out.
     */
    @Override
    public Disposable uploadFeedback(
            String content,
            File imageFile,
            String imageUrl,
            final ResultCallback<String, Void> callback) {
        MultipartBody.Builder builder =
                new MultipartBody.Builder();
        builder.addFormDataPart("userId", App.currentUser.getUserId());

        builder.addFormDataPart("content", content);
        if (imageFile != null) {
            builder.addFormDataPart("image", imageFile.getName(),
                    RequestBody.create(MediaType.parse("image/*"), imageFile));
        }
        if (imageUrl != null) {
            builder.addFormDataPart("contact", imageUrl);
        }
        List<MultipartBody.Part> parts = builder.build().parts();
        BaseObserver<ResponseBody> observer =
                new BaseObserver<ResponseBody>() {
                    @Override
                    protected void onSuccess(ResponseBody t) throws Exception {
                        JSONObject jsonObject = new JSONObject(t.string());
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            callback.onSuccess(null);
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(null);
                    }
                };
        ApiClient.getInstance()
                .userService
                .uploadFeedback(parts)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Lists the timings of one device for the current user. A false flag and request errors both
     * end as onError(null).
     */
    @Override
    public Disposable getDeviceTimings(
            String deviceName,
            final ResultCallback<List<DeviceTiming>, Void> callback) {
        BaseObserver<ResponseData<List<DeviceTiming>>> observer =
                new BaseObserver<ResponseData<List<DeviceTiming>>>() {
                    @Override
                    protected void onSuccess(ResponseData<List<DeviceTiming>> t)
                            throws Exception {
                        if (t.isSuccess()) {
                            callback.onSuccess(t.getContent());
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(null);
                    }
                };

        String userId = App.currentUser.getUserId();
        ApiClient.getInstance()
                .profilesService
                .findDeviceTimings(userId, deviceName)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Creates a device timing. The week list is joined with commas, so a null or empty list
     * becomes "" and is still passed to the service. The other values are passed as given.
     */
    @Override
    public Disposable addDeviceTiming(
            int userDeviceTimingType,
            List<String> week,
            String deviceName,
            String devicePerformContent,
            String extendDevicePerformContent,
            String timingEntity,
            String extendTimingEntity,
            final ResultCallback<DeviceTiming, Void> callback) {
        BaseObserver<ResponseData<DeviceTiming>> observer =
                new BaseObserver<ResponseData<DeviceTiming>>() {
                    @Override
                    protected void onSuccess(ResponseData<DeviceTiming> t)
                            throws Exception {
                        if (t.isSuccess()) {
                            callback.onSuccess(t.getContent());
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(null);
                    }
                };

        String userId = App.currentUser.getUserId();
        String weekStr = joinWithComma(week);
        ApiClient.getInstance()
                .profilesService
                .saveDeviceTiming(userId,
                        userDeviceTimingType,
                        weekStr,
                        deviceName,
                        devicePerformContent,
                        extendDevicePerformContent,
                        timingEntity,
                        extendTimingEntity)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Deletes one timing. Every failure shows the delete-fail toast before calling onError(null).
     */
    @Override
    public Disposable deleteDeviceTiming(
            String timingId,
            final ResultCallback<Void, Void> callback) {
        BaseObserver<ResponseData> observer =
                new BaseObserver<ResponseData>() {
                    @Override
                    protected void onSuccess(ResponseData t) throws Exception {
                        if (t.isSuccess()) {
                            callback.onSuccess(null);
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        ToastUtils.showLong(R.string.delete_fail);
                        callback.onError(null);
                    }
                };

        ApiClient.getInstance()
                .profilesService
                .deleteDeviceTiming(timingId)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Loads the detail entries of one timing, with the same success and failure handling as
     * getDeviceTimings.
     */
    @Override
    public Disposable getDeviceTimingDetails(
            String timingId,
            final ResultCallback<List<DeviceTimingDetails>, Void> callback) {
        BaseObserver<ResponseData<List<DeviceTimingDetails>>> observer =
                new BaseObserver<ResponseData<List<DeviceTimingDetails>>>() {
                    @Override
                    protected void onSuccess(ResponseData<List<DeviceTimingDetails>> t)
                            throws Exception {
                        if (t.isSuccess()) {
                            callback.onSuccess(t.getContent());
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(null);
                    }
                };

        ApiClient.getInstance()
                .profilesService
                .findDeviceTimingDetails(timingId)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Joins values with commas and no spaces, and returns "" for null or empty input. Example:
     * ["1","2","7"] builds "1,2,7," and the trailing comma is then removed. Null elements are
     * appended as the text "null". Callers test the empty result to skip optional fields.
     */
    private String joinWithComma(List<String> list) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String text : list) {
            builder.append(text);
            builder.append(",");
        }
        // After the early return the loop has run at least once and appended a comma, so this
        // check holds whenever it is reached.
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * Sends only the changed parts of a timing. week goes to addWeek, delWeek to deleteWeek, and
     * the perform and time strings go to openPerform, closePerform, openTime and closeTime. Each
     * is skipped when null or empty, while userId and deviceTimingId are always sent.
     */
    @Override
    public Disposable updateDeviceTiming(
            String timingId,
            List<String> week,
            List<String> delWeek,
            String devicePerformContent,
            String extendDevicePerformContent,
            String timingEntity,
            String extendTimingEntity,
            final ResultCallback<Void, Void> callback) {
        MultipartBody.Builder formBuilder =
                new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("userId", App.currentUser.getUserId())
                        .addFormDataPart("deviceTimingId", timingId);
        String weekStr = joinWithComma(week);
        if (!weekStr.isEmpty()) {
            formBuilder.addFormDataPart("addWeek", weekStr);
        }
        String delWeekStr = joinWithComma(delWeek);
        if (!delWeekStr.isEmpty()) {
            formBuilder.addFormDataPart("deleteWeek", delWeekStr);
        }
        if (devicePerformContent != null && devicePerformContent
                .length() > 0
                ) {
            formBuilder.addFormDataPart("openPerform", devicePerformContent);
        }
        if (extendDevicePerformContent != null &&
                extendDevicePerformContent
                        .length() > 0
                ) {
            formBuilder.addFormDataPart("closePerform", extendDevicePerformContent);
        }
        if (timingEntity != null && timingEntity.length() > 0) {
            formBuilder.addFormDataPart("openTime", timingEntity);
        }
        if (extendTimingEntity != null && extendTimingEntity.length() > 0) {
            formBuilder.addFormDataPart("closeTime", extendTimingEntity);
        }

        BaseObserver<ResponseData> observer =
                new BaseObserver<ResponseData>() {
                    @Override
                    protected void onSuccess(ResponseData t) throws Exception {
                        if (t.isSuccess()) {
                            callback.onSuccess(null);
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        // Every failure shows the modify-fail toast before calling onError(null).
                        ToastUtils.showLong(R.string.modify_fail);
                        callback.onError(null);
                    }
                };

        ApiClient.getInstance()
                .profilesService
                .updateDeviceTiming(formBuilder.build())
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Failures reach the callback as onError(null), whatever the cause.
     */
    @Override
    public Disposable markMessageRead(
            String identify,
            final ResultCallback<Void, Throwable> callback) {
        Map<String, String> map = new HashMap<>();
        // The identifier is sent as messageId to markMessageRead.
        map.put("messageId", identify);

        RequestBody requestBody = ApiClient.mapToJsonBody(map);
        BaseObserver<ResponseData> observer =
                new BaseObserver<ResponseData>() {
                    @Override
                    protected void onSuccess(ResponseData t) throws Exception {
                        if (t.isSuccess()) {
                            callback.onSuccess(null);
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(null);
                    }
                };

        ApiClient.getInstance().pushService.markMessageRead(requestBody)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Sends {"messageIds": [...]} with the ids in list order. The list must be non-null, and an
     * empty list sends an empty array. On success the callback gets the envelope's content list.
     */
    @Override
    public Disposable markMessagesRead(
            List<String> identifyList,
            final ResultCallback<List<String>, Throwable> callback) {
        JsonObject json = new JsonObject();

        JsonArray array = new JsonArray();
        for (String identify : identifyList) {
            array.add(identify);
        }
        json.add("messageIds", array);
        RequestBody requestBody = ApiClient.stringToJsonBody(json.toString());

        BaseObserver<ResponseData<List<String>>> observer =
                new BaseObserver<ResponseData<List<String>>>() {
                    @Override
                    protected void onSuccess(ResponseData<List<String>> t)
                            throws Exception {
                        if (t.isSuccess()) {
                            callback.onSuccess(t.getContent());
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(e);
                    }
                };

        ApiClient.getInstance().pushService.markMessagesRead(requestBody)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Uses the same success and failure handling as markMessagesRead: the content list on success,
     * and the observer's Throwable, which may be null, on failure.
     */
    @Override
    public Disposable clearMessages(
            List<String> identifyList,
            final ResultCallback<List<String>, Throwable> callback) {
        JsonObject json = new JsonObject();

        JsonArray array = new JsonArray();
        // Same body shape as markMessagesRead, but sent to clearMessages.
        for (String identify : identifyList) {
            array.add(identify);
        }
        json.add("messageIds", array);
        RequestBody requestBody = ApiClient.stringToJsonBody(json.toString());

        BaseObserver<ResponseData<List<String>>> observer =
                new BaseObserver<ResponseData<List<String>>>() {
                    @Override
                    protected void onSuccess(ResponseData<List<String>> t)
                            throws Exception {
                        if (t.isSuccess()) {
                            callback.onSuccess(t.getContent());
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(e);
                    }
                };

        ApiClient.getInstance()
                .pushService
                .clearMessages(requestBody)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Lists the countdowns of one device for the current user, passing the envelope content on
     * when the flag is set.
     */
    @Override
    public Disposable getCountDownTasks(
            String deviceName,
            final ResultCallback<List<CountDownTask>, Throwable> callback) {
        BaseObserver<ResponseData<List<CountDownTask>>> observer =
                new BaseObserver<ResponseData<List<CountDownTask>>>() {
                    @Override
                    protected void onSuccess(ResponseData<List<CountDownTask>> t)
                            throws Exception {
                        if (t.isSuccess()) {
                            callback.onSuccess(t.getContent());
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(e);
                    }
                };

        ApiClient.getInstance()
                .profilesService
                .findDeviceCountDowns(App.currentUser.getUserId(), deviceName)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Starts a countdown. countDownTime is sent as decimal text, so 90 becomes "90".
     * countDownPerform and timingId are optional and left out when null.
     */
    @Override
    public Disposable startCountDown(
            String deviceName,
            int countDownTime,
            String devicePerformContent,
            String timingId,
            final ResultCallback<CountDownTask, Throwable> callback) {
        MultipartBody.Builder builder =
                new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("userId", App.currentUser.getUserId())
                        .addFormDataPart("deviceName", deviceName)
                        .addFormDataPart("countDownTime", String.valueOf(countDownTime));
        if (devicePerformContent != null) {
            builder.addFormDataPart("countDownPerform", devicePerformContent);
        }
        if (timingId != null) {
            builder.addFormDataPart("timingId", timingId);
        }
        MultipartBody requestBody = builder.build();

        BaseObserver<ResponseData<CountDownTask>> observer =
                new BaseObserver<ResponseData<CountDownTask>>() {
                    @Override
                    protected void onSuccess(ResponseData<CountDownTask> t)
                            throws Exception {
                        if (t.isSuccess()) {
                            callback.onSuccess(t.getContent());
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(e);
                    }
                };

        ApiClient.getInstance()
                .profilesService
                .saveDeviceCountDown(requestBody)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * The bindParty argument is sent as the userId field, userId as the deviceName field and
     * identify as timingId. The reply is unwrapped by wrapResponse.
     */
    @Override
    public Disposable deleteCountDown(
            String bindParty,
            String userId,
            String identify,
            final ResultCallback<String, Throwable> callback) {
        MultipartBody.Builder builder
                = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userId", bindParty)
                .addFormDataPart("deviceName", userId)
                .addFormDataPart("timingId", identify);
        Observable<ResponseData<String>> observable =
                ApiClient.getInstance()
                        .profilesService
                        .deleteDeviceCountDown(builder.build());
        return wrapResponse(observable, callback);
    }

    /**
     * Deletes a delay by its timing id, sent as the only form field.
     */
    @Override
    public Disposable deleteDelayTime(
            String timingId,
            final ResultCallback<String, Throwable> callback) {
        MultipartBody.Builder builder
                = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("timingId", timingId);
        Observable<ResponseData<String>> observable =
                ApiClient.getInstance()
                        .profilesService
                        .deleteDelayTime(builder.build());
        return wrapResponse(observable, callback);
    }

    /**
     * Requests a token with a form of grant_type, username, password, client_id and client_secret,
     * using Retrofit's enqueue instead of RxJava. It always returns null, so the call cannot be
     * cancelled through a Disposable. On Android, Retrofit runs these callbacks on the main
     * thread.
     */
    @Override
    public Disposable loginWithToken(
            String grantType,
            String username,
            String password,
            String clientId,
            String clientSecret,
            final ResultCallback<TokenInfo, Throwable> callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("grant_type", grantType)
                .addFormDataPart("username", username)
                .addFormDataPart("password", password)
                .addFormDataPart("client_id", clientId)
                .addFormDataPart("client_secret", clientSecret);
        Call<TokenInfo> observable = ApiClient.getInstance()
                .uaaService
                .requestToken(builder.build());
        observable.enqueue(new Callback<TokenInfo>() {
            @Override
            public void onResponse(Call<TokenInfo> call,
                          Response<TokenInfo> response) {
                // A 2xx status passes the parsed body on as it is, which may be null.
                if (response.isSuccessful()) {
                    TokenInfo body = response.body();
                    callback.onSuccess(body);
                } else {
                    // On an HTTP error the error body is parsed as a TokenInfo to pull out
                    // error_description. If the body is empty, unreadable or not JSON, the
                    // message stays "".
                    ResponseBody errorBody = response.errorBody();
                    String errorDescription = "";
                    if (errorBody != null) {
                        try {
                            String body = errorBody.string();
                            Gson gson = new Gson();
                            TokenInfo info = gson.fromJson(body,
                                    TokenInfo.class);
                            if (info != null)
                                errorDescription = info.getError_description();
                        } catch (IOException | JsonParseException e) {
                            e.printStackTrace();
                        }
                    }
                    callback.onError(new RuntimeException(errorDescription));
                }
            }

            @Override
            public void onFailure(Call<TokenInfo> call, Throwable t) {
                // Transport failures such as a refused connection arrive here with the original
                // Throwable, not wrapped.
                callback.onError(t);
            }
        });
        return null;
    }

    /**
     * Fetches the city list from the weather service. The envelope's retCode must be exactly the
     * string "200", and anything else gives onError(null).
     */
    @Override
    public Disposable getAreaList(
            final ErrorCallback<List<AreaInfos>, Throwable> callback) {
        Observable<Weather<List<AreaInfos>>> observable =
                ApiClient.getInstance().deviceService.getWeatherCities("YOUR_APP_KEY");
        return observable
                .compose(applySchedulers())
                .subscribe(new Consumer<Weather<List<AreaInfos>>>() {
                    @Override
                    public void accept(Weather<List<AreaInfos>> t) throws Exception {
                        if ("200".equals(t.getRetCode())) {
                            callback.onSuccess(t.getResult());
                        } else {
                            callback.onError(null);
                        }
                    }
                }, createErrorConsumer(callback));
    }

    /**
     * Uses a plain Retrofit Call wrapped in RetrofitCallbackAdapter. It reports through the
     * lifecycle callback's onDeleted and onDeleteFailed and returns nothing to cancel.
     */
    @Override
    public void deleteRooms(
            final Callbacks.LifecycleCallback callback,
            String identify) {
        Call<ResponseBody> call =
                ApiClient.getInstance()
                        .deviceService
                        .deleteRoom(identify);
        RetrofitCallbackAdapter adapter =
                new RetrofitCallbackAdapter(new ToastResponseCallback<ResponseBody>() {
                    @Override
                    public void onFailure(Throwable e) {
                        callback.onDeleteFailed();
                    }

                    @Override
                    public void onSuccess(Response<ResponseBody> response)
                            throws IOException, JSONException {
                        ResponseBody body = response.body();
                        // Success requires the body to match this exact text. Any other text,
                        // including the same words with extra whitespace, is reported through
                        // onDeleteFailed.
                        if ("删除成功".equals(body.string())) {
                            callback.onDeleted();
                        } else {
                            callback.onDeleteFailed();
                        }
                    }
                });
        call.enqueue(adapter);
    }

    /**
     * Restores a session from stored prefs. Both the stored userId and the Authorization token
     * must be non-empty. Otherwise onError(null) is called synchronously and null is returned
     * without any request. With both present, the user is reloaded by id and saveUserSession
     * decides the outcome.
     */
    @Override
    public Disposable autoLogin(
            final ErrorCallback<String, Throwable> callback) {
        String userId = App.prefs.getString("userId");
        if (userId.isEmpty()) {
            callback.onError(null);
            return null;
        }

        String token = App.prefs.getString("Authorization");
        if (token.isEmpty()) {
            callback.onError(null);
            return null;
        }

        Observable<ResponseBody> observable = ApiClient.getInstance()
                .userService
                .findUserByIdOrMobileCode(userId);
        return observable
                .compose(applySchedulers())
                .subscribe(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody t) throws Exception {
                        if (saveUserSession(t, (byte) 0)) {
                            callback.onSuccess(null);
                        } else {
                            callback.onError(null);
                        }
                    }
                }, createErrorConsumer(callback));
    }

    /**
     * Shared by autoLogin, loadUserByPhone, loginWithWechat and loginByCode. It returns false with
     * no side effects when "success" is false. Otherwise it parses data.user, stores the user id
     * and phone number in prefs, replaces App.currentUser, persists the user through EntityDao and
     * returns true. Missing keys throw JSONException to the caller.
     */
    private boolean saveUserSession(ResponseBody t, byte type) throws IOException, JSONException {
        // ResponseBody.string consumes the body, so callers must not read t before or after this.
        String json = t.string();
        JSONObject jsonObject = new JSONObject(json);
        boolean success = jsonObject.getBoolean("success");
        if (!success) {
            return false;
        }
        User user;
        JSONObject dataObj = jsonObject.getJSONObject("data");
        JSONObject userObj = dataObj.getJSONObject("user");
        Gson gson = new Gson();
        user = gson.fromJson(userObj.toString(),
                User.class);
        App.prefs.put("userId", user.getUserId());
        // The login type is only overwritten for positive values. autoLogin passes 0, so the
        // type deserialized from the server is kept on that path. The other callers pass 1 or 3.
        if (type > 0) {
            user.setLoginType(type);
        }
        // A null or empty mobile code leaves any earlier stored phone number in place.
        // loadUserByPhone later reads that stored number back.
        if (user.getMobileCode() != null && !user.getMobileCode().isEmpty()) {
            App.prefs.put("phoneNumber", user.getMobileCode());
        }
        // Replacing App.currentUser is what the other methods rely on when they call getUserId for
        // later requests.
        App.currentUser = user;
        EntityDao<User> dao = new EntityDao<>(User.class);
        dao.put(user);
        return true;
    }

    /**
     * Looks up the user by the phone number that saveUserSession last stored, then saves the
     * session with login type 1. A false flag becomes a RuntimeException with a fixed message.
     */
    @Override
    public Disposable loadUserByPhone(
            final ResultCallback<String, Throwable> callback) {
        Map<String, String> map = new HashMap<>();
        String phoneNumber = App.prefs.getString("phoneNumber");
        map.put("mobileCode", phoneNumber);

        RequestBody requestBody = ApiClient.mapToJsonBody(map);
        BaseObserver<ResponseBody> observer =
                new BaseObserver<ResponseBody>() {
                    @Override
                    protected void onSuccess(ResponseBody t) throws Exception {
                        if (saveUserSession(t, (byte) 1)) {
                            callback.onSuccess(null);
                        } else {
                            onFailure(new RuntimeException("get user info fail"));
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(e);
                    }
                };

        // This chain sets subscribeOn and observeOn directly without unsubscribeOn, so disposal
        // work runs on whichever thread disposes.
        ApiClient.getInstance().userService.findLoginUser(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Posts the given JSON text as the request body and saves the session with login type 3. The
     * Authorization header is stored before the body is checked, so the token is kept even when
     * the body reports failure. A null body or a false flag gives onError(null).
     */
    @Override
    public Disposable loginWithWechat(
            String json,
            final ErrorCallback<String, Throwable> callback) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);
        Observable<Response<ResponseBody>> observable =
                ApiClient.getInstance()
                        .userService
                        .saveRegisterUser(requestBody);
        return observable
                .compose(applySchedulers())
                .subscribe(new Consumer<Response<ResponseBody>>() {
                    @Override
                    public void accept(Response<ResponseBody> response)
                            throws Exception {
                        String token = response.headers().get("Authorization");
                        if (token != null) {
                            App.prefs.put("Authorization", token);
                        }
                        ResponseBody t = response.body();
                        boolean success = false;
                        if (t != null) {
                            success = saveUserSession(t, (byte) 3);
                        }
                        if (success) {
                            callback.onSuccess(null);
                        } else {
                            callback.onError(null);
                        }
                    }
                }, createErrorConsumer(callback));
    }

    /**
     * Requests an SMS code, with smsType sent as decimal text. Both outcomes end with a toast:
     * success shows the sent message. A failure first calls onError with the numeric errorCode as
     * the exception message, then picks a toast by that code. "errorCode" is read before the
     * success check, so a reply without it throws before any callback.
     */
    @Override
    public Disposable sendVerifyCode(
            String mobileCode,
            int smsType,
            final ErrorCallback<String, Throwable> callback) {
        Map<String, String> map = new HashMap<>();
        map.put("mobileCode", mobileCode);
        map.put("smsType", String.valueOf(smsType));

        RequestBody requestBody = ApiClient.mapToJsonBody(map);
        Observable<ResponseBody> observable =
                ApiClient.getInstance()
                        .userService
                        .requestIdentifyingCodeObservable(requestBody);
        return observable
                .compose(applySchedulers())
                .subscribe(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody t) throws Exception {
                        JSONObject jsonObject = new JSONObject(t.string());
                        boolean success = jsonObject.getBoolean("success");
                        int errorCode = jsonObject.getInt("errorCode");
                        int tip = R.string.send_verify_code_fail;
                        if (success) {
                            tip = R.string.verify_code_has_been_sent;
                            callback.onSuccess(null);
                        } else {
                            callback.onError(new RuntimeException(String.valueOf(errorCode)));
                            // Codes not listed here keep the generic send-failure text set before
                            // the branch.
                            switch (errorCode) {
                                case 11002:
                                    tip = R.string.phone_number_has_been_registered;
                                    break;
                                case 11003:
                                    tip = R.string.phone_number_has_not_been_registered;
                                    break;
                                case 11004:
                                    tip = R.string.send_verify_code_more_than_10_times;
                                    break;
                                case 11005:
                                    tip = R.string.send_verify_code_too_frequent;
                                    break;
                                case 11006:
                                    tip = R.string.verify_code_invalid;
                                    break;
                                case 11009:
                                    tip = R.string.verify_code_cannot_be_empty;
                                    break;
                            }

                        }
                        ToastUtils.showLong(tip);
                    }
                }, createErrorConsumer(callback));
    }

    /**
     * Logs in with phone number and SMS code in a JSON body, saving the session with login type 1.
     * A null body produces no callback at all. A false flag becomes a RuntimeException through
     * onFailure.
     */
    @Override
    public Disposable loginByCode(
            String mobileCode,
            String smsCode,
            final ResultCallback<String, Throwable> callback) {
        Map<String, String> map = new HashMap<>();
        map.put("mobileCode", mobileCode);
        map.put("checkCode", smsCode);

        RequestBody requestBody = ApiClient.mapToJsonBody(map);
        BaseObserver<Response<ResponseBody>> observer =
                new BaseObserver<Response<ResponseBody>>() {
                    @Override
                    protected void onSuccess(Response<ResponseBody> response)
                            throws Exception {
                        // As for the WeChat login, the session token comes in the header.
                        String token = response.headers().get("Authorization");
                        if (token != null) {
                            App.prefs.put("Authorization", token);
                        }
                        ResponseBody t = response.body();
                        if (t != null) {
                            if (saveUserSession(t, (byte) 1)) {
                                callback.onSuccess(null);
                            } else {
                                onFailure(new RuntimeException("login by verify code fail"));
                            }
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(e);
                    }
                };

        ApiClient.getInstance()
                .userService
                .loginWithSmsCode(requestBody)
                .compose(applySchedulers())
                .subscribe(observer);

        return observer.getDisposable();
    }

    /**
     * Needs no network: the four theme drawables are delivered synchronously in a fixed order
     * before the method returns, and null is returned since there is nothing to cancel.
     */
    @Override
    public Disposable getThemePictures(
            final ErrorCallback<List<Integer>, Throwable> callback) {
        List<Integer> list = new ArrayList<>(4);
        list.add(R.mipmap.pic_theme1);
        list.add(R.mipmap.pic_theme2);
        list.add(R.mipmap.pic_theme3);
        list.add(R.mipmap.pic_theme4);
        callback.onSuccess(list);
        return null;
    }

    /**
     * Reads the unread count for the current user from the envelope content, which may be null
     * when the flag is set without a value.
     */
    @Override
    public Disposable getUnreadCount(
            final ResultCallback<Integer, Throwable> callback) {
        BaseObserver<ResponseData<Integer>> observer =
                new BaseObserver<ResponseData<Integer>>() {
                    @Override
                    protected void onSuccess(ResponseData<Integer> t)
                            throws Exception {
                        if (t.isSuccess()) {
                            callback.onSuccess(t.getContent());
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(e);
                    }
                };
        Observable<ResponseData<Integer>> observable =
                ApiClient.getInstance().pushService.getReadStatus(App.currentUser.getUserId());
        observable.compose(applySchedulers()).subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Creates and starts an AMap client with the once-location and once-location-latest options
     * set and mock locations disabled. The client is already running when returned, and the caller
     * holds the only reference to stop or destroy it. Results go to the given listener.
     */
    @Override
    public AMapLocationClient createLocationClient(
            Context context,
            AMapLocationListener listener) {
        AMapLocationClient client = new AMapLocationClient(context);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setOnceLocation(true);
        option.setOnceLocationLatest(true);
        option.setMockEnable(false);
        client.setLocationOption(option);
        client.setLocationListener(listener);
        client.startLocation();
        return client;
    }

    /**
     * Queries weather by city and province and delivers only the first entry of the result list. A
     * null result list calls onError with the reply's msg. An empty list makes get(0) throw, and
     * RxJava hands that exception to createErrorConsumer.
     */
    @Override
    public Disposable getWeather(
            String province,
            String city,
            final ErrorCallback<WeatherInfos, Throwable> callback) {
        Observable<Weather<List<WeatherInfos>>> observable = ApiClient.getInstance()
                .deviceService
                .queryWeather("YOUR_APP_KEY", city, province);
        return observable
                .compose(applySchedulers())
                .subscribe(new Consumer<Weather<List<WeatherInfos>>>() {
                    @Override
                    public void accept(Weather<List<WeatherInfos>> t)
                            throws Exception {
                        if (t.getResult() == null) {
                            callback.onError(new Exception(t.getMsg()));
                            return;
                        }
                        WeatherInfos infos = t.getResult().get(0);
                        // Keep only the numeric part of temperature and humidity
                        Pattern pattern = Pattern.compile("\\d+");
                        // Example: a temperature of "23°C" becomes "23" and a humidity of
                        // "humidity 60%" becomes "60". Values with no digits are left as they are,
                        // and a null value makes matcher throw.
                        Matcher matcher = pattern.matcher(infos.getTemperature());
                        if (matcher.find()) {
                            infos.setTemperature(matcher.group());
                        }
                        matcher = pattern.matcher(infos.getHumidity());
                        if (matcher.find()) {
                            infos.setHumidity(matcher.group());
                        }
                        callback.onSuccess(infos);
                    }
                }, createErrorConsumer(callback));
    }

    /**
     * Loads the current user's rooms directly, with no envelope, through wrapPlainResponse.
     */
    @Override
    public Disposable getRoomList(
            final ResultCallback<List<Room>, Throwable> callback) {
        String userId = App.currentUser.getUserId();
        Observable<List<Room>> observable = ApiClient.getInstance()
                .deviceService
                .findRoomsByUser(userId);
        return wrapPlainResponse(observable, callback);
    }

    /**
     * Loads one page of bound devices. extractDevices also stores the paging totals in App.cache.
     * The callback always gets onSuccess with the page content, which is null when the envelope
     * failed, because this path never calls onError for a rejected envelope.
     */
    @Override
    public Disposable getDeviceList(
            int currentPage,
            int pageSize,
            final ErrorCallback<List<DeviceInfos>, Throwable> callback) {
        String userId = App.currentUser.getUserId();
        Observable<ResponseData<PageContents<PageInfos, DeviceInfos>>>
                observable = ApiClient.getInstance()
                .bindService
                .findBoundDevicePage(userId, currentPage, pageSize);
        return observable
                .compose(applySchedulers())
                .subscribe(new Consumer<ResponseData<PageContents<PageInfos, DeviceInfos>>>() {
                    @Override
                    public void accept(
                            ResponseData<PageContents<PageInfos, DeviceInfos>> t)
                            throws Exception {
                        List<DeviceInfos> list = extractDevices(t);
                        callback.onSuccess(list);
                    }
                }, createErrorConsumer(callback));
    }

    @Override
    public Disposable getDeviceImage(
            String deviceName,
            final ResultCallback<Map<String, String>, Throwable> callback) {
        BaseObserver<ResponseBody> observer =
                new BaseObserver<ResponseBody>() {
                    @Override
                    protected void onSuccess(ResponseBody t)
                            throws Exception {
                        // Copies deviceName, deviceTypeId and addDeviceImg from the body into a
                        // new map under the same keys. A missing key throws JSONException.
                        JSONObject jsonObject = new JSONObject(t.string());
                        String name = jsonObject.getString("deviceName");
                        String typeId = jsonObject.getString("deviceTypeId");
                        String imgUrl = jsonObject.getString("addDeviceImg");
                        Map<String, String> map = new HashMap<>();
                        map.put("deviceName", name);
                        map.put("deviceTypeId", typeId);
                        map.put("addDeviceImg", imgUrl);
                        callback.onSuccess(map);
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        callback.onError(e);
                    }
                };

        ApiClient.getInstance()
                .deviceService
                .getDeviceImage(deviceName)
                .compose(applySchedulers())
                .subscribe(observer);
        return observer.getDisposable();
    }

    /**
     * Sends role and deviceName to updateDeviceCustomName. isOpen and loader are not sent and are
     * used only once the reply arrives.
     */
    @Override
    public Disposable updateCustomName(
            String role,
            final String deviceName,
            final int isOpen,
            final PageLoader loader,
            final ErrorCallback<Boolean, Throwable> callback) {
        return ApiClient.getInstance()
                .deviceService
                .updateDeviceCustomName(role, deviceName)
                .compose(applySchedulers())
                .subscribe(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody t)
                            throws Exception {
                        String result = t.string();
                        // Only this exact body text counts as success. Success calls
                        // loader.onDeviceRenamed with the original device name and isOpen, not
                        // callback.onSuccess. The callback is used only for failures.
                        if ("修改成功".equals(result)) {
                            loader.onDeviceRenamed(deviceName, isOpen);
                        } else {
                            callback.onError(null);
                        }
                    }
                }, createErrorConsumer(callback));
    }

    /**
     * Resets totalElements and totalPages in App.cache to 0 first, so a failed envelope or one
     * without content leaves both at 0. On success both totals come from the page result and the
     * list from the page content. Otherwise the method returns null.
     */
    private List<DeviceInfos> extractDevices(
            ResponseData<PageContents<PageInfos, DeviceInfos>> t) {
        List<DeviceInfos> content = null;
        App.cache.put("totalElements", 0);
        App.cache.put("totalPages", 0);
        if (t.isSuccess() && t.getContent() != null) {
            PageInfos result = t.getContent().getPageResult();
            App.cache.put("totalElements", result.getTotalElements());
            App.cache.put("totalPages", result.getTotalPages());
            content = t.getContent().getContent();
        }
        return content;
    }
}
