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

import io.a.g_2;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public interface ApiService {
    /**
     * deviceName is URL-encoded into the path, so a slash in it does not add a path segment.
     */
    @POST("device/findByNameMySql/{deviceName}")
    g_2<Device> findDeviceByName(@Path("deviceName") String deviceName);

    /**
     * The caller gets the raw ResponseBody and must read or close it to release the connection.
     */
    @POST("device/findByNameMySqlImg/{deviceName}")
    g_2<ResponseBody> getDeviceImage(@Path("deviceName") String deviceName);

    @POST("bind/create")
    g_2<ResponseData<List<String>>> createBinding(@Body RequestBody body);

    /**
     * Paging values go to the server unchanged. Nothing here bounds currentPage or pageSize.
     */
    @POST("bind/findInfo")
    g_2<ResponseData<PageContents<PageInfos, DeviceInfos>>>
    findBoundDevicePage(@Query("userId") String userId,
                        @Query("currentPage") int currentPage, @Query("pageSize") int pageSize);

    /**
     * All device names share one query value, whose format is set by the caller.
     */
    @POST("bind/delete/batch")
    g_2<ResponseData<List<String>>> deleteBoundDevices(@Query("deviceNames") String deviceNames,
                                                       @Query("userId") String userId);

    @POST("system/bindOnAccountExist")
    @FormUrlEncoded
    g_2<ResponseBody> bindAccountOnExist(@Field("userId") String userId,
                                         @Field("identify") String identify,
                                         @Field("identityType") int identityType,
                                         @Field("credential") String credential);

    /**
     * Takes exactly the same fields as bindAccountOnExist. Only the path differs.
     */
    @POST("system/bindAccountIsExist")
    @FormUrlEncoded
    g_2<ResponseBody> checkAccountBindExists(@Field("userId") String userId,
                                             @Field("identify") String identify,
                                             @Field("identityType") int identityType,
                                             @Field("credential") String credential);
    @POST("login/findUser")
    g_2<ResponseBody> findLoginUser(@Body RequestBody body);

    //weixin
    @GET("https://api.weixin.qq.com/sns/oauth2/access_token")
    Call<ResponseBody> getWeixinAccessToken(@Query("appid") String appId,
                                            @Query("secret") String secret,
                                            @Query("code") String code,
                                            @Query("grant_type") String grantType);

    /**
     * The WeChat calls use absolute URLs, which replace the base URL. They return a plain Call,
     * which can be enqueued with RetrofitCallbackAdapter.
     */
    @GET("https://api.weixin.qq.com/sns/oauth2/refresh_token")
    Call<ResponseBody> refreshWeixinToken(@Query("appid") String appId,
                                          @Query("grant_type") String grantType,
                                          @Query("refresh_token") String refreshToken);

    @GET("https://api.weixin.qq.com/sns/userinfo")
    Call<ResponseBody> getWeixinUserInfo(@Query("access_token") String accessToken,
                                         @Query("openid") String openid,
                                         @Query("lang") String lang);

    /**
     * openId is sent as a form field, not in the query string.
     */
    @FormUrlEncoded
    @POST("system/unbindOnWechat")
    g_2<ResponseBody> unbindWechat(@Field("openid") String openId);
    //register
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("register/mobile/identifyingCode")
    Call<ResponseBody> sendIdentifyingCode(@Body RequestBody body);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("register/mobile/validateIdentifyingCode")
    Call<ResponseBody> validateIdentifyingCode(@Body RequestBody body);

    /**
     * Wrapping the body in Response lets the caller read the status code and headers, not only the
     * body.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("register/mobile/user")
    g_2<Response<ResponseBody>> registerMobileUser(@Body RequestBody body);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("system/saveRegisterUser")
    g_2<Response<ResponseBody>> saveRegisterUser(@Body RequestBody body);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("register/mobile/reset")
    g_2<ResponseBody> resetMobilePassword(@Body RequestBody body);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("register/mobile/resetCheckcCedential")
    g_2<ResponseBody> checkResetCredential(@Body RequestBody body);
    //deviceType
    @POST("deviceType/findDeviceAll")
    g_2<List<DeviceType>> findAllDeviceTypes();
    //oauth
    @POST("oauth/token")
    Call<TokenInfo> requestToken(@Body RequestBody body);

    /**
     * Uses the same path as requestToken. The server can tell a new token from a refresh only by
     * the body.
     */
    @POST("oauth/token")
    Call<TokenInfo> refreshToken(@Body RequestBody body);
    //deviceVersion
    @POST("deviceVersion/checkIotVersion")
    g_2<List<FirmwareInfo>> checkIotVersion(@Query("userId") String userId);

    @POST("deviceVersion/sendTopicDeviceIot")
    g_2<ResponseBody> sendDeviceIotVersion(@Query("deviceName") String deviceName,
                                           @Query("iotVersion") String version);
    //message
    @POST("message/getMessage")
    g_2<ResponseBody> getMessages(@Body RequestBody body);

    /**
     * This is a GET on message/getMessage/{userId}, separate from the POST to message/getMessage
     * that takes a body.
     */
    @GET("message/getMessage/{userId}")
    g_2<ResponseData<MessageTypeList<ShareDeviceParams, String, NormalContent, String, NormalContent, String>>>
    getMessageTypes(@Path("userId") String userId);

    @GET("message/getReadStatus/{userId}")
    g_2<ResponseData<Integer>> getReadStatus(@Path("userId") String userId);

    @PUT("message/updateRead")
    g_2<ResponseData> markMessageRead(@Body RequestBody body);

    @PUT("message/updateBatchRead")
    g_2<ResponseData<List<String>>> markMessagesRead(@Body RequestBody body);

    @PUT("message/updateClear")
    g_2<ResponseData<List<String>>> clearMessages(@Body RequestBody body);
    //profiles
    @POST("profiles/saveScene")
    g_2<ResponseData<SceneMode>> saveScene(@Body RequestBody body);

    @POST("profiles/updateScene")
    g_2<ResponseData<String>> updateScene(@Body RequestBody body);

    @POST("profiles/findSceneInfo")
    g_2<ResponseData<List<SceneMode>>> findSceneInfos(@Query("userId") String userId);

    @POST("profiles/taskOperation")
    g_2<ResponseData<String>> operateTask(@Query("relateId") String taskId,
                                          @Query("isEnabled") int isEnabled,
                                          @Query("distinction") int distinction);

    @POST("profiles/deleteScene")
    g_2<ResponseData<String>> deleteScene(@Query("userId") String userId,
                                          @Query("sceneId") String sceneId);

    @POST("profiles/performedManuallyScene")
    g_2<ResponseData<String>> performSceneManually(@Query("sceneId") String sceneId);

    @POST("profiles/findSceneCondition")
    g_2<ResponseData<List<ConditionType>>> findSceneConditions();

    @POST("profiles/findUserDeviceInfo")
    g_2<ResponseData<List<DeviceInfos>>> findUserDeviceInfos(@Query("userId") String userId);

    @POST("profiles/findScenePerformInfo")
    g_2<ResponseData<SceneModeInfos>> findScenePerformInfo(@Query("userId") String userId,
                                                           @Query("sceneId") String sceneId);

    /**
     * All eight values go in the query string, none in the body. Each is URL-encoded and adds to
     * the URL length.
     */
    @POST("profiles/saveDeviceTiming")
    g_2<ResponseData<DeviceTiming>> saveDeviceTiming(@Query("userId") String userId,
                                                     @Query("isEnabled") int isEnabled,
                                                     @Query("week") String week,
                                                     @Query("deviceName") String deviceName,
                                                     @Query("openPerform") String openPerform,
                                                     @Query("closePerform") String closePerform,
                                                     @Query("openTime") String openTime,
                                                     @Query("closeTime") String closeTime);

    @POST("profiles/findDeviceTiming")
    g_2<ResponseData<List<DeviceTiming>>> findDeviceTimings(@Query("userId") String userId,
                                                            @Query("deviceName") String deviceName);

    @POST("profiles/deleteDeviceTiming")
    g_2<ResponseData> deleteDeviceTiming(@Query("deviceTimingId") String timingId);

    @POST("profiles/findDeviceTimingDefinite")
    g_2<ResponseData<List<DeviceTimingDetails>>> findDeviceTimingDetails(@Query("deviceTimingId") String timingId);

    @POST("profiles/updateDeviceTiming")
    g_2<ResponseData> updateDeviceTiming(@Body RequestBody body);

    @POST("profiles/addDelayTime")
    g_2<ResponseData<String>> addDelayTime(@Query("timingId") String timingId,
                                           @Query("time") String time,
                                           @Query("delayTime") int delayTime);

    @POST("profiles/deleteDelayTime")
    g_2<ResponseData<String>> deleteDelayTime(@Body RequestBody body);

    @POST("profiles/findDeviceCountDown")
    g_2<ResponseData<List<CountDownTask>>> findDeviceCountDowns(@Query("userId") String userId,
                                                                @Query("deviceName") String deviceName);

    @POST("profiles/saveDeviceCountDown")
    g_2<ResponseData<CountDownTask>> saveDeviceCountDown(@Body RequestBody body);

    @POST("profiles/deleteDeviceCountDown")
    g_2<ResponseData<String>> deleteDeviceCountDown(@Body RequestBody body);
    //roomManage
    @POST("roomManage/findByUserId")
    g_2<List<Room>> findRoomsByUser(@Query("userId") String userId);

    @POST("roomManage/findByUserRoom")
    g_2<List<DeviceInfos>> findDevicesInUserRoom(@Query("userId") String userId,
                                                 @Query("roomName") String roomName);

    @POST("roomManage/findByRoomDevices")
    g_2<List<DeviceInfos>> findRoomDevices(@Query("roomId") String roomId);

    @POST("roomManage/createRoom")
    g_2<ResponseBody> createRoom(@Body RequestBody body);

    @POST("roomManage/roomDeviceOperate")
    g_2<ResponseBody> operateRoomDevice(@Body RequestBody body);

    /**
     * Returns a plain Call. Several room ids share one ids query value, formatted by the caller.
     */
    @POST("roomManage/deleteRoom")
    Call<ResponseBody> deleteRoom(@Query("ids") String roomIds);

    /**
     * The ShareDeviceParams object is serialized by the converter of the Retrofit instance. The
     * header declares it as JSON.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("share/create")
    g_2<ResponseData> createShare(@Body ShareDeviceParams params);

    @GET("share/getByBindUserId/{bindUserId}")
    g_2<ResponseData<List<ShareDevices>>> getSharedDevicesByBindUser(@Path("bindUserId") String userId);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("share/getShareDevices")
    g_2<ResponseBody> getShareDevices(@Body RequestBody body);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @PUT("share/delete")
    g_2<ResponseData<List<String>>> deleteShare(@Body ShareUserInfo userInfo);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @PUT("share/update")
    g_2<ResponseData> updateShare(@Body ShareDeviceParams params);

    @GET("share/getBindUser/{shareUserId}")
    g_2<ResponseData<List<ShareUserInfo>>> getBindUsers(@Path("shareUserId") String shareUserId);

    @GET("share/getShareUser/{bindUserId}")
    g_2<ResponseData<List<ShareUserInfo>>> getShareUsers(@Path("bindUserId") String bindUserId);

    @POST("device/updateCustomName")
    g_2<ResponseBody> updateDeviceCustomName(@Query("deviceId") String deviceId,
                                             @Query("customName") String customName);
    /**
     * Retrofit URL-encodes query values, so nickName may hold spaces or non-ASCII text.
     */
    @POST("system/updateName")
    g_2<ResponseBody> updateNickName(@Query("userId") String userId,
                                     @Query("nickName") String nickName);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("sms/getIdentifyingCode")
    Call<ResponseBody> requestIdentifyingCode(@Body RequestBody body);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("login/smsCodeLogin")
    g_2<Response<ResponseBody>> loginWithSmsCode(@Body RequestBody body);

    @Multipart
    @POST("system/updateImageHead")
    g_2<ResponseBody> uploadHeadImage(@Part List<MultipartBody.Part> partList);

    @Multipart
    @POST("system/saveFeedback")
    g_2<ResponseBody> uploadFeedback(@Part List<MultipartBody.Part> partList);

    @POST("device/findDeviceStatusValue")
    g_2<ResponseBody> findDeviceStatusValue(@Query("deviceName") String deviceName);

    @POST("system/changeBindMobileCode")
    Call<ResponseBody> changeBindMobileCode(@Query("userId") String userId,
                                            @Query("mobileCode") String mobileCode);

    @POST("system/findByIdOrMobileCode")
    g_2<ResponseBody> findUserByIdOrMobileCode(@Query("userId") String userId);

    @POST("system/checkApkVersion")
    g_2<ResponseBody> checkApkVersion(@Query("version") String version);

    /**
     * The absolute URL calls a service outside the base URL. key is sent in the query string.
     */
    @GET("http://apicloud.mob.com/v1/weather/citys")
    g_2<Weather<List<AreaInfos>>> getWeatherCities(@Query("key") String key);

    @GET("http://apicloud.mob.com/v1/weather/query")
    g_2<Weather<List<WeatherInfos>>> queryWeather(@Query("key") String key,
                                                  @Query("city") String city,
                                                  @Query("province") String province);

    /**
     * timeoutMills is only a query value for the server. It does not change the client's own call
     * timeout.
     */
    @POST("device/topicSync")
    g_2<SyncCommandResponse> syncDeviceTopic(@Query("productKey") String productKey,
                                             @Query("deviceName") String deviceName,
                                             @Query("message") String message,
                                             @Query("timeout") int timeoutMills);
}
