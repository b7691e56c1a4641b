/*
 * Shows one device's control screen by reading its DeviceInfos from the intent and choosing a
 * fragment from the device type id, then acts as the listener for the fragments it hosts. Fragment
 * callbacks come back here to send commands, open sharing, the timer list, the timer editor or the
 * delay screen, and each network call is registered through addDestroyDisposable. Timer editing
 * keeps state across calls: onTimerAdd or onTimerEdit sets timerId, the original times and the
 * saved weeks, and onTimingSaved later reads them to choose between creating a timing and sending
 * only what changed.
 */
package com.norratra.iot.activity;

import android.content.Intent;
import android.os.Bundle;

import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.norratra.iot.R;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.entity.CountDownTask;
import com.norratra.iot.entity.Device;
import com.norratra.iot.entity.DeviceCommand;
import com.norratra.iot.entity.DeviceInfos;
import com.norratra.iot.entity.DeviceTiming;
import com.norratra.iot.entity.DeviceTimingDetails;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.entity.SceneDeviceItem;
import com.norratra.iot.fragment.GasDetectorOperationFragment;
import com.norratra.iot.fragment.NoSupportDeviceTypeFragment;
import com.norratra.iot.fragment.PowerDrivenCurtainFragment;
import com.norratra.iot.fragment.ShareToFragment;
import com.norratra.iot.fragment.SmokeDetectorFragment;
import com.norratra.iot.fragment.TimerListFragment;
import com.norratra.iot.fragment.TimerSettingFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DeviceOperationActivity extends BaseActivity implements
        GasDetectorOperationFragment.GasDetectorListener,
        NoSupportDeviceTypeFragment.NoSupportDeviceTypeListener,
        PowerDrivenCurtainFragment.CurtainOperationListener,
        ShareToFragment.ShareToListener,
        SmokeDetectorFragment.OperationListener,
        TimerListFragment.OnTimerListListener,
        TimerSettingFragment.OnTimerSettingListener{
    /**
     * Read from the intent in initData, and its getters are called later without a null check;
     * showGasDetectorFragment may fill in its product key after a fetch.
     */
    private DeviceInfos deviceInfos;
    private CloudApi api = ApiService.getInstance();
    private int contentViewId = R.id.flContent;
    /**
     * Taken from the canShare extra, true when the extra is absent; it gates onActionClicked and
     * is passed to the gas detector and curtain fragments.
     */
    private boolean shareAllowed;
    /**
     * Null or empty means the timer editor creates a new timing; otherwise onTimingSaved updates
     * the timing with this id.
     */
    private String timerId;
    /**
     * Start and end times of the timer being edited, compared with the new values to tell which
     * task changed.
     */
    private String openTiming;
    private String closeTiming;
    /**
     * Set from the curtain status as position below 100; it picks the onOff value sent to the
     * delay screen.
     */
    private boolean curtainOpen;
    /**
     * Weeks the timer had when it was loaded; onTimingSaved diffs the new selection against it to
     * find the weeks to add and remove.
     */
    private ArrayList<String> savedWeeks = new ArrayList<>();
    private ArrayList<String> selectedWeeks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_operation;
    }

    @Override
    protected void initView() {
        clearContentPadding();
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        deviceInfos = intent.getParcelableExtra("deviceInfos");
        shareAllowed = intent.getBooleanExtra("canShare", true);
        // The first letter of the type id is the family, and code is its second and third
        // characters, so "BRQ01" gives family B and code RQ.
        String deviceTypeId = deviceInfos.getDeviceTypeId();
        // Stays true unless a branch shows a screen; a null type id clears it, so in that case no
        // fragment is added at all.
        boolean unsupported = true;

        if (deviceTypeId != null) {
            String code = deviceTypeId.substring(1, 3);

            if (deviceTypeId.startsWith("B")) { //开关类
                switch (code) {
                    case "GD": //干接点
                    case "YG": //有源
                        SmokeDetectorFragment smokeDetectorFragment = SmokeDetectorFragment.newInstance(deviceInfos);
                        addFragment(contentViewId, smokeDetectorFragment);
                        unsupported = false;
                        break;

                    // Gas detectors share their screen with the two remote models below.
                    case "RQ": //燃气探测器
                        showGasDetectorFragment();
                        unsupported = false;
                        break;
                    case "CO": //一氧化碳探测器
                    case "LS": //燃气探测器(老式)
                    case "IR": //人体继电器
                    case "MC": //门磁
                    case "WG": //红外探头
                    case "HZ": //甲醛探测器
                    case "FH": //北美电表
                    case "CZ": //插座
                        // These listed types add no fragment, so they end on the unsupported
                        // screen.
                        break;
                    default:
                        break;
                }
            } else if (deviceTypeId.startsWith("Z")) { //窗帘类
                switch (code) {
                    case "DJ":
                        // The curtain fragment is added only after its status arrives in
                        // loadCurtainState.
                        loadCurtainState();
                        unsupported = false;
                        break;
                    case "EV": //云智窗
                    case "SW": //瑞丰窗
                    case "TP": //道闸
                    case "SH": //百叶窗
                        break;
                    default:
                        break;
                }
            } else if (deviceTypeId.startsWith("Y")) {
                // Only these two ids, compared ignoring case, are handled in the Y family; every
                // other Y id gets the unsupported screen.
                if (deviceTypeId.equalsIgnoreCase("YK-828V") || deviceTypeId.equalsIgnoreCase("YK101W")) {
                    //智能遥控、商用智能遥控器
                    showGasDetectorFragment();
                    unsupported = false;
                }
            } else if (deviceTypeId.startsWith("D")) {
            } else if (deviceTypeId.startsWith("W")) {
                // No W code adds a fragment, so every W type ends on the unsupported screen.
                switch (code) {
                    case "ZJ": //主机
                    case "PF": //地暖
                    case "PJ": //空气净化器
                    case "TT": //浴霸
                        break;
                }
            }
        } else {
            unsupported = false;
        }

        if (unsupported) {
            NoSupportDeviceTypeFragment noSupportFragment = NoSupportDeviceTypeFragment.newInstance(deviceTypeId);
            addFragment(contentViewId, noSupportFragment);
        }

        initListeners();
    }

    /**
     * Adds the gas detector screen at once; when the product key is missing, its buttons stay
     * disabled until getDeviceDetail supplies the key, which sendCommand passes with each command.
     */
    private void showGasDetectorFragment() {
        GasDetectorOperationFragment gasDetectorOperationFragment
                = GasDetectorOperationFragment.newInstance(deviceInfos, shareAllowed);
        addFragment(contentViewId, gasDetectorOperationFragment);

        if (deviceInfos.getProductKey() == null) { //表示不是分享的设备
            gasDetectorOperationFragment.setButtonEnabled(false);
            addDestroyDisposable(api.getDeviceDetail(deviceInfos.getDeviceName(), new ResultCallbackAdapter<Device, Throwable>() {
                @Override
                public void onSuccess(Device data) {
                    deviceInfos.setProductKey(data.getProductKey());
                    // Looks the fragment up again through the fragment manager instead of keeping
                    // the local reference.
                    findFragment(GasDetectorOperationFragment.class).setButtonEnabled(true);
                }
            }));
        }
    }

    /**
     * Empty: the hosted fragments report back through the listener interfaces this class
     * implements.
     */
    @Override
    protected void initListeners() {

    }

    @Override
    public void onBackPressed() {
        // A hardware back press pops the fragment stack the same way as the fragments' own back
        // action.
        onBack();
    }

    @Override
    public void onBack() {
        backToPreviousFragment();
    }

    @Override
    public void onTimerAdd() {
        // Clearing timerId makes onTimingSaved take the create path; the editor opens with no
        // weeks and no times.
        timerId = null;
        TimerSettingFragment fragment = TimerSettingFragment.newInstance("setDeviceTimer", null, null, null);
        addFragmentToBackStack(contentViewId, fragment);
    }

    @Override
    public void onActionClicked() {
        // Does nothing when canShare was false.
        if (shareAllowed) {
            ShareToFragment shareToFragment = ShareToFragment.newInstance(deviceInfos);
            addFragmentToBackStack(contentViewId, shareToFragment);
        }
    }

    @Override
    public void showTimerList() {
        TimerListFragment timerListFragment = TimerListFragment.newInstance(deviceInfos.getDeviceName());
        addFragmentToBackStack(contentViewId, timerListFragment);
    }

    @Override
    public void showDelaySetting() {
        //获取倒计时时间
        addDestroyDisposable(api.getCountDownTasks(deviceInfos.getDeviceName(), new ResultCallbackAdapter<List<CountDownTask>, Throwable>() {
            @Override
            public void onError(Throwable throwable) {
                // A failed lookup still opens the delay screen, only without a running countdown's
                // time and id.
                super.onError(throwable);

                Intent intent = new Intent(DeviceOperationActivity.this, DelayActivity.class);
                intent.putExtra("action", "setDeviceDelay");
                intent.putExtra("deviceName", deviceInfos.getDeviceName());
                // The delay targets the opposite state: an open curtain gets "0", a closed one
                // "1".
                intent.putExtra("onOff", curtainOpen? "0": "1");
                startActivityForResult(intent, 1);
            }

            @Override
            public void onSuccess(List<CountDownTask> data) {
                Intent intent = new Intent(DeviceOperationActivity.this, DelayActivity.class);
                intent.putExtra("action", "setDeviceDelay");
                intent.putExtra("deviceName", deviceInfos.getDeviceName());
                // An empty list means no countdown is running, as on the error path.
                intent.putExtra("delayTime", data.isEmpty() ? null : data.get(0).getDelayTime());
                // Only the first task is forwarded; with two tasks, the delay time and timing id
                // both come from the first.
                intent.putExtra("timeId", data.isEmpty() ? null : data.get(0).getDeviceTimingId());
                intent.putExtra("onOff", curtainOpen? "0": "1");
                startActivityForResult(intent, 1);
            }
        }));
    }

    @Override
    public void sendCommand(String cmd) {
        addDestroyDisposable(api.sendDeviceCommand(deviceInfos.getDeviceName(), deviceInfos.getProductKey(), cmd, new ResultCallbackAdapter<String, Void>() {
            @Override
            public void onSuccess(String data) {
                // Success feedback is chosen by type id: BRQ types and YK-828V tell the gas
                // fragment the command ran, ZDJ types animate the curtain, and other types get no
                // feedback.
                String deviceTypeId = deviceInfos.getDeviceTypeId();
                if (deviceTypeId.startsWith("BRQ") || deviceTypeId.equalsIgnoreCase("YK-828V")) { //燃气灶和智能遥控器
                    findFragment(GasDetectorOperationFragment.class).onCommandExecuted();
                } else if (deviceTypeId.startsWith("ZDJ")) {
                    findFragment(PowerDrivenCurtainFragment.class).updateCurtainAnimation();
                }
            }

            @Override
            public void onError(Void aVoid) {
                super.onError(aVoid);

                String deviceTypeId = deviceInfos.getDeviceTypeId();
                // Of the failures, only BRQ types show one, as status 2 on the gas fragment.
                if (deviceTypeId.startsWith("BRQ")) { //燃气灶
                    findFragment(GasDetectorOperationFragment.class).showStatus(2);
                } else if (deviceTypeId.startsWith("ZDJ")) {

                }
            }
        }));
    }


    @Override
    public void onTimerEdit(String timerId, String startTime, String endTime) {
        // The id and original times are stored before the fetch so onTimingSaved can compare
        // against them.
        this.timerId = timerId;
        openTiming = startTime;
        closeTiming = endTime;

        // Loading stays up until either callback runs; on error only the loading is hidden and the
        // editor is not opened.
        showLoading();
        addDestroyDisposable(api.getDeviceTimingDetails(timerId, new ResultCallbackAdapter<List<DeviceTimingDetails>, Void>() {
            @Override
            public void onError(Void aVoid) {
                super.onError(aVoid);

                hideLoading();
            }

            @Override
            public void onSuccess(List<DeviceTimingDetails> data) {
                selectedWeeks.clear();
                savedWeeks.clear();
                for (DeviceTimingDetails item : data) {
                    // Null or empty week entries are skipped; details with weeks "1", "" and "3"
                    // give selected [1, 3].
                    if (item.getWeek() != null && item.getWeek().length() > 0)
                        selectedWeeks.add(item.getWeek());
                }
                // savedWeeks keeps the loaded weeks as a baseline, in a list separate from
                // selectedWeeks, which is handed to the editor.
                savedWeeks.addAll(selectedWeeks);

                hideLoading();
                TimerSettingFragment fragment = TimerSettingFragment.newInstance("setDeviceTimer",
                        selectedWeeks, openTiming, closeTiming);
                addFragmentToBackStack(contentViewId, fragment);
            }
        }));
    }

    @Override
    public void onTimingSaved(String openValue, String closeValue, ArrayList<String> selectedWeeks) {
        // Builds one-item action lists for open and close, each a curtain command with its onOff
        // flag, and Gson turns them into JSON for the server.
        List<SceneDeviceItem> open = new ArrayList<>(1);
        SceneDeviceItem openItem = new SceneDeviceItem();
        openItem.setDeviceName(deviceInfos.getDeviceName());
        openItem.setInstruct(DeviceCommand.openCurtain());
        openItem.setOnOff("1");
        open.add(openItem);
        List<SceneDeviceItem> close = new ArrayList<>(1);
        SceneDeviceItem closeItem = new SceneDeviceItem();
        closeItem.setDeviceName(deviceInfos.getDeviceName());
        closeItem.setInstruct(DeviceCommand.closeCurtain());
        closeItem.setOnOff("0");
        close.add(closeItem);

        Gson gson = new Gson();
        final String jsonOpen = gson.toJson(open);
        final String jsonClose = gson.toJson(close);

        if (timerId != null && !timerId.isEmpty()) {
            // selectedWeeks here is the editor's parameter, not the field; saved [1, 3] and
            // selected [3, 5] give addWeeks [5] and removeWeeks [1].
            List<String> addWeeks = new ArrayList<>(selectedWeeks);
            List<String> removeWeeks = new ArrayList<>(savedWeeks);
            addWeeks.removeAll(savedWeeks);
            removeWeeks.removeAll(selectedWeeks);

            // A task value is null when that time is unchanged, the new time when it changed, and
            // "0" when a time that existed was cleared, e.g. an original open time with a null new
            // value sends "0".
            String openTask = null;
            if (openValue == null && openTiming != null) {
                openTask = "0";
                openValue = openTask;
            } else if (openValue != null && !openValue.equals(openTiming)) {
                openTask = openValue;
            }
            String closeTask = null;
            if (closeValue == null && closeTiming != null) {
                closeTask = "0";
                closeValue = closeTask;
            } else if (closeValue != null && !closeValue.equals(closeTiming)) {
                closeTask = closeValue;
            }

            addDestroyDisposable(api.updateDeviceTiming(timerId, addWeeks, removeWeeks, jsonOpen, jsonClose,
                    openTask, closeTask, new ResultCallbackAdapter<Void, Void>() {
                @Override
                public void onSuccess(Void data) {
                    ToastUtils.showLong(R.string.modify_success);

                    // Posted sticky, so the event stays available to a TimerListFragment
                    // subscriber that registers after this post.
                    MessageEvent event = new MessageEvent<>(TimerListFragment.class, "update");
                    EventBus.getDefault().postSticky(event);
                    backToPreviousFragment();
                }
            }));
        } else {
            // On create, a side's action JSON is sent only when that side has a time, so a timer
            // can hold only an open task or only a close task.
            String openAction = openValue == null? null: jsonOpen;
            String closeAction = closeValue == null? null: jsonClose;
            addDestroyDisposable(api.addDeviceTiming(1, selectedWeeks, deviceInfos.getDeviceName(), openAction, closeAction,
                    openValue, closeValue, new ResultCallbackAdapter<DeviceTiming, Void>() {
                @Override
                public void onError(Void aVoid) {
                    super.onError(aVoid);

                    ToastUtils.showLong(R.string.build_fail);
                }

                @Override
                public void onSuccess(DeviceTiming data) {
                    // A new timing travels with the event as "insert", while the update path sends
                    // only "update".
                    MessageEvent event = new MessageEvent<>(TimerListFragment.class, "insert");
                    event.setExtra(data);
                    // A plain post, unlike the sticky update, so only subscribers already
                    // registered receive the new timing.
                    EventBus.getDefault().post(event);
                    onBack();
                }
            }));
        }
    }

    private void loadCurtainState() {
        showLoading();
        addDestroyDisposable(api.getDeviceStatusArray(deviceInfos.getDeviceName(), new ResultCallbackAdapter<Integer[], Throwable>() {
            @Override
            public void onSuccess(Integer[] data) {
                // data[0] is the position and is passed to the fragment with data[1]; 40 makes
                // curtainOpen true, while 100 makes it false.
                curtainOpen = data[0] < 100;
                PowerDrivenCurtainFragment powerDrivenCurtainFragment
                        = PowerDrivenCurtainFragment.newInstance(deviceInfos, data[0], data[1], shareAllowed);
                addFragment(contentViewId, powerDrivenCurtainFragment);
                hideLoading();
            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);

                hideLoading();
                // No toast for the messages "network error" and "timeout"; every error still hides
                // loading and leaves through onBack, since no curtain screen was added.
                if (!"network error".equals(throwable.getMessage()) && !"timeout".equals(throwable.getMessage()))
                    ToastUtils.showLong(R.string.get_something_fail, getString(R.string.curtain_state));
                onBack();
            }
        }));
    }
}
