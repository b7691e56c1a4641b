/*
 * Declares the client's cloud operations: accounts, rooms, devices, timings, countdowns, scenes,
 * sharing, messages, weather and app or firmware updates. Every method except deleteRooms and
 * createLocationClient takes its request fields first and a callback last, and returns an RxJava
 * Disposable that the caller can dispose to cancel the pending request. Results reach the caller
 * through a ResultCallback or an ErrorCallback, and their type arguments fix what each call hands
 * back. deleteRooms instead takes a lifecycle callback as its first argument and returns nothing.
 */
package com.norratra.iot.api;

import android.content.Context;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.norratra.iot.callback.Callbacks;
import com.norratra.iot.callback.ErrorCallback;
import com.norratra.iot.callback.PageLoader;
import com.norratra.iot.callback.ResultCallback;
import com.norratra.iot.entity.ApkVersionEntity;
import com.norratra.iot.entity.AreaInfos;
import com.norratra.iot.entity.ConditionType;
import com.norratra.iot.entity.CountDownTask;
import com.norratra.iot.entity.Device;
import com.norratra.iot.entity.DeviceInfos;
import com.norratra.iot.entity.DeviceTiming;
import com.norratra.iot.entity.DeviceTimingDetails;
import com.norratra.iot.entity.FirmwareInfo;
import com.norratra.iot.entity.MessageType;
import com.norratra.iot.entity.MessageTypeList;
import com.norratra.iot.entity.NormalContent;
import com.norratra.iot.entity.PageContents;
import com.norratra.iot.entity.PageInfos;
import com.norratra.iot.entity.Room;
import com.norratra.iot.entity.SceneDeviceItem;
import com.norratra.iot.entity.SceneMode;
import com.norratra.iot.entity.SceneModeInfos;
import com.norratra.iot.entity.ShareDeviceParams;
import com.norratra.iot.entity.ShareDevices;
import com.norratra.iot.entity.ShareUserInfo;
import com.norratra.iot.entity.TokenInfo;
import com.norratra.iot.entity.User;
import com.norratra.iot.entity.WeatherInfos;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Two callback kinds appear, ResultCallback and ErrorCallback, each with a result type and a
 * second type argument that is either Throwable or Void. Which kind and which arguments a method
 * takes is part of its signature, so callers must pass exactly that form.
 */
public interface CloudApi {

    /**
     * roomIds holds all the room ids in one value, formatted by the caller. The outcome reaches the
     * lifecycle callback: onDeleted when the rooms are deleted, onDeleteFailed otherwise.
     */
    void deleteRooms(Callbacks.LifecycleCallback callback, String roomIds);

    /**
     * This is the one method that hands back an AMap location client rather than a Disposable, so
     * nothing returned elsewhere in this interface can cancel or release it.
     */
    AMapLocationClient createLocationClient(Context context, AMapLocationListener listener);

    Disposable autoLogin(final ErrorCallback<String, Throwable>
            errorCallback);

    /**
     * The callback's second type argument is Void rather than Throwable, so its type carries no
     * error object.
     */
    Disposable register(String phoneNumber, String credential, String checkCode,
              ResultCallback<User, Void> resultCallback);

    /**
     * Five Strings come before the callback and only their order tells them apart; swapping
     * username and password, or clientId and clientSecret, still compiles.
     */
    Disposable loginWithToken(String grantType,
                       String username,
                       String password,
                       String clientId,
                       String clientSecret,
                       ResultCallback<TokenInfo, Throwable> resultCallback);

    /**
     * addDeviceNames and deleteDeviceNames are each a single String, not a collection, so any list
     * of names has to fit into that one value. Compare bindDevices, which takes a Set.
     */
    Disposable updateRoom(String userId,
                       String roomId,
                       String addDeviceNames,
                       String deleteDeviceNames,
                       String roomName,
                       ResultCallback<String, Throwable>
                               resultCallback);

    Disposable deleteScene(String sceneId,
                             final ErrorCallback<String, Throwable> errorCallback);

    Disposable loginByCode(String contactNumber,
                    String number,
                    ResultCallback<String, Throwable> resultCallback);

    /**
     * Paging is driven by currentPage and pageSize, and the page comes back as a List of
     * DeviceInfos through an ErrorCallback.
     */
    Disposable getDeviceList(int currentPage,
                      int pageSize,
                      ErrorCallback<List<DeviceInfos>, Throwable> errorCallback);

    /**
     * isEnabled is an int, not a boolean, and the week days arrive as a List of Strings. The four
     * Strings after deviceName differ only by position, and the callback's error type is Void.
     */
    Disposable addDeviceTiming(int isEnabled,
                        List<String> week,
                        String deviceName,
                        String openPerform,
                        String closePerform,
                        String openTime,
                        String closeTime,
                        ResultCallback<DeviceTiming, Void> resultCallback);

    Disposable shareDevice(ShareDeviceParams json,
                    ResultCallback<String, Throwable> resultCallback);

    Disposable deleteShare(ShareUserInfo userInfo,
                     ResultCallback<List<String>, Throwable> resultCallback
    );

    Disposable loadUserByPhone(ResultCallback<String, Throwable> resultCallback);

    Disposable uploadAvatar(File file,
                     ErrorCallback<String, Throwable> errorCallback);

    /**
     * Unlike getDeviceList, this also takes a type String, and the page comes back as a
     * PageContents pairing PageInfos with MessageType entries.
     */
    Disposable getMessagePage(String type,
                       int currentPage,
                       int pageSize,
                       ResultCallback<PageContents<PageInfos, MessageType>, Throwable> resultCallback
    );

    Disposable sendVerifyCode(String mobileCode,
                             int smsType,
                             ErrorCallback<String, Throwable> errorCallback);

    /**
     * identityType is an int while identify is a String. Keep the argument order as declared.
     */
    Disposable bindAccount(String identify,
                     int identityType,
                     String credential,
                     ErrorCallback<String, Throwable> errorCallback);

    /**
     * Takes the same first three arguments as bindAccount, but reports through a ResultCallback
     * whose result is a String-to-String Map and whose error type is Void.
     */
    Disposable checkAccountBind(String identify,
                          int identityType,
                          String credential,
                          ResultCallback<Map<String, String>, Void> resultCallback);

    /**
     * timing is an int while timingName and startUp are Strings. The callback receives a
     * CountDownTask, unlike deleteCountDown, which hands back a String.
     */
    Disposable startCountDown(String deviceId,
                       int timing,
                       String timingName,
                       String startUp,
                       ResultCallback<CountDownTask, Throwable> resultCallback);

    Disposable loginWithWechat(String userInfoJson,
                        ErrorCallback<String, Throwable> errorCallback);

    Disposable getRoomDevices(String deviceId,
                       ResultCallback<List<DeviceInfos>, Throwable> resultCallback);

    /**
     * icon is a File and deviceNames is one String. The callback's result type is Void, so a
     * success carries no value.
     */
    Disposable createRoom(String roomName,
                       File icon,
                       String deviceNames,
                       ResultCallback<Void, Throwable> resultCallback);

    /**
     * Besides the new name, this takes a position index and a PageLoader, and the callback's
     * result is a Boolean.
     */
    Disposable updateCustomName(String deviceId,
                       String customName,
                       int position,
                       PageLoader loader,
                       ErrorCallback<Boolean, Throwable> errorCallback);

    Disposable addDelayTime(String timingId,
                          String time,
                          int delayTime,
                          ErrorCallback<String, Throwable> errorCallback);

    /**
     * Seven Strings, the int code and the File cityId come before the callback. The Strings are
     * told apart only by position, so swapping two of them still compiles.
     */
    Disposable saveSceneMode(String userId,
                      String id,
                      int code,
                      String cityName,
                      String acName,
                      File cityId,
                      String code1,
                      String type,
                      String img,
                      ResultCallback<SceneMode, Throwable> resultCallback);

    Disposable getWeather(String province,
                   String city,
                   ErrorCallback<WeatherInfos, Throwable> errorCallback);

    Disposable unbindWechat(String openId,
               final ErrorCallback<String, Throwable> errorCallback);

    /**
     * The parameter is named resultCallback, but its type is ErrorCallback, and it delivers an
     * ApkVersionEntity.
     */
    Disposable checkAppUpdate(String version,
                       ErrorCallback<ApkVersionEntity, Throwable> resultCallback);

    Disposable getUnreadCount(ResultCallback<Integer, Throwable> resultCallback);

    /**
     * isEnabled and distinction are both ints, so swapping them still compiles. The callback's
     * error type is Void.
     */
    Disposable setTaskEnabled(String taskId,
                      int isEnabled,
                      int distinction,
                      ResultCallback<String, Void> resultCallback);

    Disposable getThemePictures(ErrorCallback<List<Integer>, Throwable> errorCallback);

    Disposable getDeviceImage(String deviceName,
                      ResultCallback<Map<String, String>, Throwable> resultCallback);

    Disposable uploadFeedback(String content,
                    File image,
                    String contact,
                    ResultCallback<String, Void> resultCallback);

    /**
     * The callback's result type is Void, so only the outcome is reported, never a value.
     */
    Disposable upgradeFirmware(String deviceName,
                   String iotVersion,
                   ErrorCallback<Void, Throwable> errorCallback);

    Disposable getShareDevices(String shareUserId,
                         String bindUserId,
                         ResultCallback<List<DeviceInfos>, Throwable> resultCallback);

    Disposable sendDeviceCommand(String deviceName,
                         String productKey,
                         String command,
                         ResultCallback<String, Void> resultCallback);

    Disposable updateNickName(String nickName,
                       ResultCallback<String, Throwable> resultCallback);

    Disposable getFirmwareList(ErrorCallback<List<FirmwareInfo>, Throwable> errorCallback);

    Disposable getRoomList(ResultCallback<List<Room>, Throwable> resultCallback);

    /**
     * Hands back the same List of DeviceInfos as getRoomDevices, but is keyed by roomId, whereas
     * getRoomDevices takes a parameter named deviceId.
     */
    Disposable getDevicesInRoom(String roomId,
                            ResultCallback<List<DeviceInfos>, Throwable> resultCallback);

    /**
     * Both type arguments of the callback are Void, so neither success nor failure carries a value
     * through its types.
     */
    Disposable resetPassword(String phoneNumber,
                      String validCode,
                      ResultCallback<Void, Void> resultCallback);

    Disposable deleteCountDown(String userId,
                       String deviceName,
                       String timingId,
                       ResultCallback<String, Throwable> resultCallback);

    /**
     * Takes and returns Lists of Strings, like markMessagesRead. The same id list fits either
     * call, so the method name is the only thing that separates them.
     */
    Disposable clearMessages(List<String> messageIds,
                       ResultCallback<List<String>, Throwable> resultCallback);

    Disposable getAreaList(final ErrorCallback<List<AreaInfos>, Throwable> errorCallback);

    Disposable getSceneModeList(ResultCallback<List<SceneMode>, Throwable> resultCallback);

    Disposable getSceneModeInfo(String deviceId,
                         ErrorCallback<SceneModeInfos, Throwable> errorCallback);

    Disposable getSharedDevices(String deviceId,
                         ResultCallback<List<ShareDevices>, Throwable> resultCallback);

    Disposable getConditionTypes(ResultCallback<List<ConditionType>, Throwable> resultCallback);

    Disposable getShareUsers(String deviceId,
                      ResultCallback<List<ShareUserInfo>, Throwable> resultCallback);

    Disposable answerShare(ShareDeviceParams params,
                    ResultCallback<Void, Void> resultCallback);

    Disposable deleteDeviceTiming(String timingId,
                      ResultCallback<Void, Void> resultCallback);

    Disposable getAllDevices(final ResultCallback<List<DeviceInfos>, Throwable> resultCallback);

    Disposable getShareUserDetails(String deviceId,
                            ResultCallback<List<ShareUserInfo>, Throwable> resultCallback);

    /**
     * The result nests six type arguments in MessageTypeList, in this order: ShareDeviceParams,
     * String, NormalContent, String, NormalContent, String.
     */
    Disposable getMessageTypes(ResultCallback<MessageTypeList<ShareDeviceParams, String, NormalContent, String, NormalContent, String>, Throwable> resultCallback);

    /**
     * Two week lists and four Strings follow the timing id. Only their order tells them apart,
     * so a swap still compiles.
     */
    Disposable updateDeviceTiming(String timingId,
                          List<String> addWeeks,
                          List<String> deleteWeeks,
                          String openPerform,
                          String closePerform,
                          String openTime,
                          String closeTime,
                          ResultCallback<Void, Void> resultCallback);

    Disposable unbindDevices(final List<String> deviceNames,
                            final ResultCallback<List<String>, Throwable> resultCallback);

    Disposable performScene(String sceneId,
                       ResultCallback<String, Throwable> resultCallback);

    /**
     * Before the callback come six Strings, one File, two Lists of Strings and three Lists of
     * SceneDeviceItem. Lists of the same element type can be swapped without a compile error:
     * current, binge and action, or deviceIds and value.
     */
    Disposable updateSceneMode(String userId,
                        String userId2,
                        String id,
                        String scene,
                        String ac,
                        File image,
                        List<String> deviceIds,
                        List<String> value,
                        String devState,
                        List<SceneDeviceItem> current,
                        List<SceneDeviceItem> binge,
                        List<SceneDeviceItem> action,
                        ResultCallback<String, Throwable> resultCallback);

    Disposable getDeviceDetail(String mDeviceId,
                        ResultCallback<Device, Throwable> resultCallback);

    /**
     * Integer[] holds boxed values, so any element can be null and must be checked before
     * unboxing.
     */
    Disposable getDeviceStatusArray(String mDeviceId,
                             ResultCallback<Integer[], Throwable> resultCallback);

    Disposable getDeviceTimings(String mDeviceId,
                         ResultCallback<List<DeviceTiming>, Void> resultCallback);

    /**
     * bindDevices takes a Set, so duplicate names collapse before the call. unbindDevices takes a
     * List, which may repeat a name. Both report a List of Strings.
     */
    Disposable bindDevices(Set<String> deviceNames,
                           ResultCallback<List<String>, Throwable> resultCallback);

    Disposable getDeviceTimingDetails(String mDeviceId,
                               ResultCallback<List<DeviceTimingDetails>, Void> resultCallback);

    Disposable markMessagesRead(List<String> messageIds,
                          ResultCallback<List<String>, Throwable> resultCallback);

    /**
     * Single-id form of markMessagesRead: one id goes in, and the result type is Void rather than
     * a List of ids.
     */
    Disposable markMessageRead(String messageId,
                       ResultCallback<Void, Throwable> resultCallback);

    Disposable getCountDownTasks(String deviceId,
                          ResultCallback<List<CountDownTask>, Throwable> resultCallback);

    Disposable deleteDelayTime(String timingId,
                       ResultCallback<String, Throwable> resultCallback);
}
