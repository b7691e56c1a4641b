/*
 * Retrofit service interface that turns each annotated method into one HTTP request against the
 * server's device, binding, account, message, scene, room and sharing endpoints. Relative paths
 * resolve against the Retrofit instance's base URL, while the methods with full https URLs go
 * straight to those hosts. Observable methods run through the RxJava call adapter when subscribed.
 * Call methods are run with enqueue, for example with RetrofitCallbackAdapter, or with execute.
 * Parameters reach the server as path segments, URL query values (even on POST), form fields, a
 * prebuilt RequestBody, an object converted to JSON, or multipart parts.
 */
package com.norratra.iot.net;

import retrofit2.Call;
import retrofit2.Response;

import com.norratra.iot.entity.AreaInfos;
import com.norratra.iot.entity.ConditionType;
import com.norratra.iot.entity.CountDownTask;
import com.norratra.iot.entity.Device;
import com.norratra.iot.entity.DeviceInfos;
import com.norratra.iot.entity.DeviceTiming;
import com.norratra.iot.entity.DeviceTimingDetails;
import com.norratra.iot.entity.DeviceType;
import com.norratra.iot.entity.FirmwareInfo;
import com.norratra.iot.entity.MessageTypeList;
import com.norratra.iot.entity.NormalContent;
import com.norratra.iot.entity.PageContents;
import com.norratra.iot.entity.PageInfos;
import com.norratra.iot.entity.ResponseData;
import com.norratra.iot.entity.Room;
import com.norratra.iot.entity.SceneMode;
import com.norratra.iot.entity.SceneModeInfos;
import com.norratra.iot.entity.ShareDeviceParams;
import com.norratra.iot.entity.ShareDevices;
import com.norratra.iot.entity.ShareUserInfo;
import com.norratra.iot.entity.SyncCommandResponse;
import com.norratra.iot.entity.TokenInfo;
import com.norratra.iot.entity.Weather;
import com.norratra.iot.entity.WeatherInfos;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Retrofit.create builds the implementation. Each method's annotations alone decide the verb, path
 * and encoding.
 */
public interface ApiService {
    /**
     * The device name is URL-encoded into the path segment, and the result is deserialized
     * straight into Device without a ResponseData wrapper.
     */
    @POST("device/findByNameMySql/{deviceName}")
    Observable<Device> findDeviceByName(@Path("deviceName") String deviceName);

    /**
     * Returns the raw body, presumably image bytes. The subscriber must read and close the
     * ResponseBody stream itself.
     */
    @POST("device/findByNameMySqlImg/{deviceName}")
    Observable<ResponseBody> getDeviceImage(@Path("deviceName") String deviceName);

    @POST("bind/create")
    Observable<ResponseData<List<String>>> createBinding(@Body RequestBody body);

    @POST("bind/findInfo")
    Observable<ResponseData<PageContents<PageInfos, DeviceInfos>>>
    findBoundDevicePage(@Query("userId") String userId,
                        @Query("currentPage") int currentPage, @Query("pageSize") int pageSize);

    /**
     * All names travel in one query value, so the caller decides how several names are joined into
     * it.
     */
    @POST("bind/delete/batch")
    Observable<ResponseData<List<String>>> deleteBoundDevices(@Query("deviceNames") String deviceNames,
                                                       @Query("userId") String userId);

    @POST("system/bindOnAccountExist")
    @FormUrlEncoded
    Observable<ResponseBody> bindAccountOnExist(@Field("userId") String userId,
                                         @Field("identify") String identify,
                                         @Field("identityType") int identityType,
                                         @Field("credential") String credential);

    /**
     * Sends the same four form fields as bindAccountOnExist, but to the existence-check path.
     */
    @POST("system/bindAccountIsExist")
    @FormUrlEncoded
    Observable<ResponseBody> checkAccountBindExists(@Field("userId") String userId,
                                             @Field("identify") String identify,
                                             @Field("identityType") int identityType,
                                             @Field("credential") String credential);
    @POST("login/findUser")
    Observable<ResponseBody> findLoginUser(@Body RequestBody body);

    //weixin
    @GET("https://api.weixin.qq.com/sns/oauth2/access_token")
    Call<ResponseBody> getWeixinAccessToken(@Query("appid") String appId,
                                            @Query("secret") String secret,
                                            @Query("code") String code,
                                            @Query("grant_type") String grantType);

    /**
     * An absolute URL overrides the base URL. It returns Call, so the caller runs it with enqueue
     * or execute rather than subscribing.
     */
    @GET("https://api.weixin.qq.com/sns/oauth2/refresh_token")
    Call<ResponseBody> refreshWeixinToken(@Query("appid") String appId,
                                          @Query("grant_type") String grantType,
                                          @Query("refresh_token") String refreshToken);

    /**
     * Needs the access token and openid returned by the token exchange.
     */
    @GET("https://api.weixin.qq.com/sns/userinfo")
    Call<ResponseBody> getWeixinUserInfo(@Query("access_token") String accessToken,
                                         @Query("openid") String openid,
                                         @Query("lang") String lang);

    /**
     * Form-encoded with a single field. The Java name openId maps to the lowercase field openid.
     */
    @FormUrlEncoded
    @POST("system/unbindOnWechat")
    Observable<ResponseBody> unbindWechat(@Field("openid") String openId);
    //register
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("register/mobile/identifyingCode")
    Call<ResponseBody> sendIdentifyingCode(@Body RequestBody body);

    /**
     * An annotated Content-Type replaces the media type carried by the RequestBody, so the body
     * must really be JSON.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("register/mobile/validateIdentifyingCode")
    Call<ResponseBody> validateIdentifyingCode(@Body RequestBody body);

    /**
     * Wrapping the body in Response means non-2xx replies are emitted as items carrying status and
     * headers. Only network or conversion problems reach onError.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("register/mobile/user")
    Observable<Response<ResponseBody>> registerMobileUser(@Body RequestBody body);

    /**
     * Response wrapper as in registerMobileUser, so the caller checks the HTTP status itself.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("system/saveRegisterUser")
    Observable<Response<ResponseBody>> saveRegisterUser(@Body RequestBody body);

    /**
     * A plain ResponseBody type means a non-2xx status arrives as an HttpException in onError, not
     * as an item.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("register/mobile/reset")
    Observable<ResponseBody> resetMobilePassword(@Body RequestBody body);

    /**
     * Same JSON headers as resetMobilePassword, with the raw body returned.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("register/mobile/resetCheckcCedential")
    Observable<ResponseBody> checkResetCredential(@Body RequestBody body);
    //deviceType
    @POST("deviceType/findDeviceAll")
    Observable<List<DeviceType>> findAllDeviceTypes();
    //oauth
    @POST("oauth/token")
    Call<TokenInfo> requestToken(@Body RequestBody body);

    /**
     * Posts to the same oauth/token path as requestToken. Only the body the caller builds
     * distinguishes a refresh from a first request.
     */
    @POST("oauth/token")
    Call<TokenInfo> refreshToken(@Body RequestBody body);
    //deviceVersion
    @POST("deviceVersion/checkIotVersion")
    Observable<List<FirmwareInfo>> checkIotVersion(@Query("userId") String userId);

    /**
     * The Java parameter version is sent as the iotVersion query value.
     */
    @POST("deviceVersion/sendTopicDeviceIot")
    Observable<ResponseBody> sendDeviceIotVersion(@Query("deviceName") String deviceName,
                                           @Query("iotVersion") String version);
    //message
    @POST("message/getMessage")
    Observable<ResponseBody> getMessages(@Body RequestBody body);

    /**
     * The full generic return type, with all six type arguments, is passed to the converter, which
     * uses it to deserialize each message category.
     */
    @GET("message/getMessage/{userId}")
    Observable<ResponseData<MessageTypeList<ShareDeviceParams, String, NormalContent, String, NormalContent, String>>>
    getMessageTypes(@Path("userId") String userId);

    /**
     * The payload is a single Integer inside ResponseData.
     */
    @GET("message/getReadStatus/{userId}")
    Observable<ResponseData<Integer>> getReadStatus(@Path("userId") String userId);

    /**
     * The raw ResponseData type leaves the payload type unspecified for the converter.
     */
    @PUT("message/updateRead")
    Observable<ResponseData> markMessageRead(@Body RequestBody body);

    /**
     * PUT with a caller-built JSON body. The result is a list of strings.
     */
    @PUT("message/updateBatchRead")
    Observable<ResponseData<List<String>>> markMessagesRead(@Body RequestBody body);

    /**
     * Same shape as markMessagesRead, on the clear path.
     */
    @PUT("message/updateClear")
    Observable<ResponseData<List<String>>> clearMessages(@Body RequestBody body);
    //profiles
    @POST("profiles/saveScene")
    Observable<ResponseData<SceneMode>> saveScene(@Body RequestBody body);

    /**
     * Unlike saveScene, the reply payload is only a String.
     */
    @POST("profiles/updateScene")
    Observable<ResponseData<String>> updateScene(@Body RequestBody body);

    /**
     * Scenes are looked up by the user id query value alone.
     */
    @POST("profiles/findSceneInfo")
    Observable<ResponseData<List<SceneMode>>> findSceneInfos(@Query("userId") String userId);

    /**
     * The Java name taskId maps to the relateId query value. isEnabled and distinction are sent as
     * plain integers.
     */
    @POST("profiles/taskOperation")
    Observable<ResponseData<String>> operateTask(@Query("relateId") String taskId,
                                          @Query("isEnabled") int isEnabled,
                                          @Query("distinction") int distinction);

    /**
     * Both the user and the scene id go in the query string.
     */
    @POST("profiles/deleteScene")
    Observable<ResponseData<String>> deleteScene(@Query("userId") String userId,
                                          @Query("sceneId") String sceneId);

    /**
     * Identified only by sceneId, with no user id.
     */
    @POST("profiles/performedManuallyScene")
    Observable<ResponseData<String>> performSceneManually(@Query("sceneId") String sceneId);

    /**
     * Takes no parameters, so the request carries no query or body.
     */
    @POST("profiles/findSceneCondition")
    Observable<ResponseData<List<ConditionType>>> findSceneConditions();

    /**
     * Returns the user's devices wrapped in ResponseData.
     */
    @POST("profiles/findUserDeviceInfo")
    Observable<ResponseData<List<DeviceInfos>>> findUserDeviceInfos(@Query("userId") String userId);

    /**
     * The reply holds a single SceneModeInfos object, not a list.
     */
    @POST("profiles/findScenePerformInfo")
    Observable<ResponseData<SceneModeInfos>> findScenePerformInfo(@Query("userId") String userId,
                                                           @Query("sceneId") String sceneId);

    @POST("profiles/saveDeviceTiming")
    Observable<ResponseData<DeviceTiming>> saveDeviceTiming(@Query("userId") String userId,
                                                     @Query("isEnabled") int isEnabled,
                                                     @Query("week") String week,
                                                     @Query("deviceName") String deviceName,
                                                     @Query("openPerform") String openPerform,
                                                     @Query("closePerform") String closePerform,
                                                     @Query("openTime") String openTime,
                                                     @Query("closeTime") String closeTime);

    /**
     * Filters timings by both user and device name.
     */
    @POST("profiles/findDeviceTiming")
    Observable<ResponseData<List<DeviceTiming>>> findDeviceTimings(@Query("userId") String userId,
                                                            @Query("deviceName") String deviceName);

    /**
     * The Java name timingId maps to the deviceTimingId query value. The raw ResponseData type is
     * used.
     */
    @POST("profiles/deleteDeviceTiming")
    Observable<ResponseData> deleteDeviceTiming(@Query("deviceTimingId") String timingId);

    /**
     * Looks up one timing by the same deviceTimingId query key as deleteDeviceTiming.
     */
    @POST("profiles/findDeviceTimingDefinite")
    Observable<ResponseData<List<DeviceTimingDetails>>> findDeviceTimingDetails(@Query("deviceTimingId") String timingId);

    /**
     * Unlike saveDeviceTiming, the update is sent as a caller-built body instead of query values.
     */
    @POST("profiles/updateDeviceTiming")
    Observable<ResponseData> updateDeviceTiming(@Body RequestBody body);

    /**
     * The delay is an int, while time is passed through as a string.
     */
    @POST("profiles/addDelayTime")
    Observable<ResponseData<String>> addDelayTime(@Query("timingId") String timingId,
                                           @Query("time") String time,
                                           @Query("delayTime") int delayTime);

    /**
     * Removal uses a request body, while adding a delay uses query values.
     */
    @POST("profiles/deleteDelayTime")
    Observable<ResponseData<String>> deleteDelayTime(@Body RequestBody body);

    /**
     * Same user and device filter as findDeviceTimings, but for countdown tasks.
     */
    @POST("profiles/findDeviceCountDown")
    Observable<ResponseData<List<CountDownTask>>> findDeviceCountDowns(@Query("userId") String userId,
                                                                @Query("deviceName") String deviceName);

    /**
     * The saved task comes back as a single CountDownTask.
     */
    @POST("profiles/saveDeviceCountDown")
    Observable<ResponseData<CountDownTask>> saveDeviceCountDown(@Body RequestBody body);

    /**
     * The delete is described by the body, and the reply is a String.
     */
    @POST("profiles/deleteDeviceCountDown")
    Observable<ResponseData<String>> deleteDeviceCountDown(@Body RequestBody body);
    //roomManage
    @POST("roomManage/findByUserId")
    Observable<List<Room>> findRoomsByUser(@Query("userId") String userId);

    /**
     * The room is chosen by name, and Retrofit URL-encodes the name in the query string.
     */
    @POST("roomManage/findByUserRoom")
    Observable<List<DeviceInfos>> findDevicesInUserRoom(@Query("userId") String userId,
                                                 @Query("roomName") String roomName);

    /**
     * The room is chosen by id instead of by user and name.
     */
    @POST("roomManage/findByRoomDevices")
    Observable<List<DeviceInfos>> findRoomDevices(@Query("roomId") String roomId);

    /**
     * The room details are sent in a caller-built body, and the raw reply is returned.
     */
    @POST("roomManage/createRoom")
    Observable<ResponseBody> createRoom(@Body RequestBody body);

    /**
     * Device-to-room changes are described entirely by the body.
     */
    @POST("roomManage/roomDeviceOperate")
    Observable<ResponseBody> operateRoomDevice(@Body RequestBody body);

    /**
     * Returns Call rather than Observable. All room ids go in the single ids query value.
     */
    @POST("roomManage/deleteRoom")
    Call<ResponseBody> deleteRoom(@Query("ids") String roomIds);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("share/create")
    Observable<ResponseData> createShare(@Body ShareDeviceParams params);

    /**
     * The Java name userId fills the bindUserId path segment.
     */
    @GET("share/getByBindUserId/{bindUserId}")
    Observable<ResponseData<List<ShareDevices>>> getSharedDevicesByBindUser(@Path("bindUserId") String userId);

    /**
     * JSON headers with a caller-built body, and the raw reply is returned.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("share/getShareDevices")
    Observable<ResponseBody> getShareDevices(@Body RequestBody body);

    /**
     * PUT whose body is the ShareUserInfo object, serialized by the converter.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @PUT("share/delete")
    Observable<ResponseData<List<String>>> deleteShare(@Body ShareUserInfo userInfo);

    /**
     * Same object-body pattern as createShare, sent with PUT.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @PUT("share/update")
    Observable<ResponseData> updateShare(@Body ShareDeviceParams params);

    /**
     * The share user id fills the path segment, and the reply lists ShareUserInfo entries.
     */
    @GET("share/getBindUser/{shareUserId}")
    Observable<ResponseData<List<ShareUserInfo>>> getBindUsers(@Path("shareUserId") String shareUserId);

    /**
     * Mirrors getBindUsers, keyed by the bind user id instead.
     */
    @GET("share/getShareUser/{bindUserId}")
    Observable<ResponseData<List<ShareUserInfo>>> getShareUsers(@Path("bindUserId") String bindUserId);

    /**
     * Both values are sent as query parameters on a POST.
     */
    @POST("device/updateCustomName")
    Observable<ResponseBody> updateDeviceCustomName(@Query("deviceId") String deviceId,
                                             @Query("customName") String customName);
    /**
     * Same query-on-POST pattern as updateDeviceCustomName.
     */
    @POST("system/updateName")
    Observable<ResponseBody> updateNickName(@Query("userId") String userId,
                                     @Query("nickName") String nickName);

    /**
     * Call variant of the SMS code request, run with enqueue or execute.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("sms/getIdentifyingCode")
    Call<ResponseBody> requestIdentifyingCode(@Body RequestBody body);

    /**
     * The same request as requestIdentifyingCode, for callers that subscribe instead of enqueue.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("sms/getIdentifyingCode")
    Observable<ResponseBody> requestIdentifyingCodeObservable(@Body RequestBody body);

    /**
     * Response wrapper again, so the caller reads the status and any login headers.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("login/smsCodeLogin")
    Observable<Response<ResponseBody>> loginWithSmsCode(@Body RequestBody body);

    @Multipart
    @POST("system/updateImageHead")
    Observable<ResponseBody> uploadHeadImage(@Part List<MultipartBody.Part> partList);

    /**
     * Same multipart list form as uploadHeadImage, posted to the feedback path.
     */
    @Multipart
    @POST("system/saveFeedback")
    Observable<ResponseBody> uploadFeedback(@Part List<MultipartBody.Part> partList);

    /**
     * Takes a device name query value and returns the raw body.
     */
    @POST("device/findDeviceStatusValue")
    Observable<ResponseBody> findDeviceStatusValue(@Query("deviceName") String deviceName);

    /**
     * Call-based. The new mobile code is sent as a query value.
     */
    @POST("system/changeBindMobileCode")
    Call<ResponseBody> changeBindMobileCode(@Query("userId") String userId,
                                            @Query("mobileCode") String mobileCode);

    /**
     * A single userId query value is used for this lookup.
     */
    @POST("system/findByIdOrMobileCode")
    Observable<ResponseBody> findUserByIdOrMobileCode(@Query("userId") String userId);

    /**
     * The app's version string is sent as a query value, and the raw reply is returned.
     */
    @POST("system/checkApkVersion")
    Observable<ResponseBody> checkApkVersion(@Query("version") String version);

    /**
     * Absolute URL, so the base URL is bypassed. The key is sent as a query value.
     */
    @GET("https://apicloud.mob.com/v1/weather/citys")
    Observable<Weather<List<AreaInfos>>> getWeatherCities(@Query("key") String key);

    /**
     * City and province go in the query string, and Retrofit omits either one when it is null.
     */
    @GET("https://apicloud.mob.com/v1/weather/query")
    Observable<Weather<List<WeatherInfos>>> queryWeather(@Query("key") String key,
                                                  @Query("city") String city,
                                                  @Query("province") String province);

    /**
     * timeoutMills is only a query value sent to the server. The client's own HTTP timeouts are
     * not changed by it.
     */
    @POST("device/topicSync")
    Observable<SyncCommandResponse> syncDeviceTopic(@Query("productKey") String productKey,
                                             @Query("deviceName") String deviceName,
                                             @Query("message") String message,
                                             @Query("timeout") int timeoutMills);
}
