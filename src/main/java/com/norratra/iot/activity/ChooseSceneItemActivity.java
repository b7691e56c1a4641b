/*
 * Hosts one screen at a time for picking a scene item: a trigger condition (manual, timed, or
 * sunrise/sunset with a city) or a device and its on/off state. The "action" extra chooses the
 * first fragment. Each fragment reports back through one of the listener interfaces implemented
 * here, and the activity keeps the choices in fields, opens follow-up fragments on the back stack,
 * and ends with a RESULT_OK intent. Every result intent carries the current conditionType.
 * Condition results add location, weekday or start-time extras, and device results add a
 * sceneDeviceItem.
 */
package com.norratra.iot.activity;

import android.content.Intent;

import com.norratra.iot.R;
import com.norratra.iot.fragment.ChooseCityFragment;
import com.norratra.iot.fragment.ChooseConditionFragment;
import com.norratra.iot.fragment.ChooseSceneDeviceFragment;
import com.norratra.iot.fragment.SunriseSunsetFragment;
import com.norratra.iot.fragment.SwitchDeviceFragment;
import com.norratra.iot.fragment.TimerSettingFragment;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.entity.ConditionType;
import com.norratra.iot.entity.DeviceCommand;
import com.norratra.iot.entity.DeviceInfos;
import com.norratra.iot.entity.SceneDeviceItem;

import java.util.ArrayList;
import java.util.List;

public class ChooseSceneItemActivity extends BaseActivity
        implements
        ChooseCityFragment.OnChooseCityListener,
        ChooseConditionFragment.OnChooseConditionListener,
        ChooseSceneDeviceFragment.OnChooseDeviceListener,
        SunriseSunsetFragment.SunriseSunsetListener,
        SwitchDeviceFragment.SwitchDeviceListener,
        TimerSettingFragment.OnTimerSettingListener {

    /**
     * Container view that every fragment in this activity is placed into.
     */
    private int parentViewId = R.id.parent;

    private ConditionType conditionType;
    /**
     * Holds the type picked in onTimedChosen until onTimingSaved commits it, so leaving the timer
     * screen without saving leaves conditionType as it was.
     */
    private ConditionType pendingConditionType;
    /**
     * Created by onDeviceChosen, or created in onStateChanged when the switch screen was opened
     * directly by the "changeSwitchState" action.
     */
    private SceneDeviceItem sceneDeviceItem;
    private String province;
    private String city;
    private ArrayList<String> weekdays;
    private String startTime;
    private String deviceName;
    /**
     * Set only by the "changeSwitchState" action; when it is null, onStateChanged derives the type
     * id from the chooser's selected row.
     */
    private String deviceTypeId;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_choose_scene_item;
    }


    @Override
    protected void initView() {
        clearContentPadding();
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        String action = intent.getStringExtra("action");
        // Read for every action so that it is included in whatever result is returned, even if the
        // user picks nothing new.
        conditionType = intent.getParcelableExtra("conditionType");
        // The start screen is added with addFragment, not the back-stack variant that the
        // follow-up screens use; an action matching none of these branches adds no fragment.
        if ("chooseCondition".equals(action)) {
            city = intent.getStringExtra("curCity");
            province = intent.getStringExtra("curProvince");
            weekdays = intent.getStringArrayListExtra("weekdays");
            startTime = intent.getStringExtra("startTime");

            ChooseConditionFragment fragment = ChooseConditionFragment.newInstance();
            addFragment(parentViewId, fragment);
        } else if ("chooseDevice".equals(action)) {
            ChooseSceneDeviceFragment fragment = ChooseSceneDeviceFragment.newInstance();
            addFragment(parentViewId, fragment);
        } else if ("changeSwitchState".equals(action)) {
            deviceTypeId = intent.getStringExtra("deviceTypeId");
            deviceName = intent.getStringExtra("deviceName");
            String onOff = intent.getStringExtra("enable_disable");
            // The state passed in from the editor preselects the switch; this path passes true,
            // while onDeviceChosen passes false.
            SwitchDeviceFragment fragment = SwitchDeviceFragment.newInstance(onOff, true);
            addFragment(parentViewId, fragment);
        }

        initListeners();

    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void onBack() {
        backToPreviousFragment();
    }

    @Override
    public void onCitySelected(String province, String city) {
        this.province = province;
        this.city = city;
        // The new city is pushed into the sunrise/sunset screen before popping back to it.
        SunriseSunsetFragment fragment = findFragment(SunriseSunsetFragment.class);
        fragment.setCity(this.city);
        onBack();
    }

    @Override
    public void onStateChanged(String onOff) {
        // instruct stays empty unless a branch below assigns a command; "enable" maps to on, and
        // any other value maps to off.
        String instruct = "";
        boolean on = "enable".equals(onOff);
        // The candidates are the scene device list minus the devices already chosen, and
        // selectedPosition is read as an index into this filtered list. A row opened from the
        // editor ("changeSwitchState") may come before any chooser has cached them.
        List<DeviceInfos> list = App.get("sceneDeviceList");
        List<DeviceInfos> restList = list == null ? null : new ArrayList<>(list);
        if (restList != null) restList.removeAll((List) App.get("choosedSceneDeviceList"));
        String deviceTypeId = this.deviceTypeId == null
                ? restList.get(ChooseSceneDeviceFragment.selectedPosition).getDeviceTypeId()
                : this.deviceTypeId;
        if (deviceTypeId != null) {
            // The second and third characters pick the command; for example, "ZDJ01" gives tag
            // "DJ", which together with the Z prefix selects the curtain open or close command.
            String tag = deviceTypeId.substring(1, 3);
            if (deviceTypeId.startsWith("Z")) {
                switch (tag) {
                    case "DJ":
                        instruct = on ? DeviceCommand.openCurtain() : DeviceCommand.closeCurtain();
                        break;
                    case "EV":

                        break;
                    case "SH":

                        break;
                    case "SW":

                        break;
                    case "TP":

                        break;
                }
            } else if (deviceTypeId.startsWith("Y")) {
            } else if (deviceTypeId.startsWith("D")) {
            } else if (deviceTypeId.startsWith("W")) {
                switch (tag) {
                    case "TT":

                        break;
                    case "ZJ":

                        break;
                    case "PJ":

                        break;
                    case "PF":

                        break;
                }
            }
        }
        // The item is reused when onDeviceChosen already set its name; otherwise the name comes
        // from the intent extra.
        if (sceneDeviceItem == null) {
            sceneDeviceItem = new SceneDeviceItem();
            sceneDeviceItem.setDeviceName(deviceName);
        }
        sceneDeviceItem.setInstruct(instruct);
        // State is stored as "1" for on and "0" for off.
        sceneDeviceItem.setOnOff(on ? "1" : "0");
        Intent intent = createResultIntent();
        intent.putExtra("sceneDeviceItem", sceneDeviceItem);
        finishWithResult(intent);
    }

    @Override
    public void onDeviceChosen(String deviceName) {

        sceneDeviceItem = new SceneDeviceItem();
        sceneDeviceItem.setDeviceName(deviceName);
        SwitchDeviceFragment fragment = SwitchDeviceFragment.newInstance("enable", false);  //Default open
        addFragmentToBackStack(parentViewId, fragment);
    }

    @Override
    public void onConditionSaved(ConditionType conditionType) {
        this.conditionType = conditionType;
        Intent intent = createResultIntent();
        intent.putExtra("curProvince", province);
        intent.putExtra("curCity", city);
        // The weekdays list is replaced with all seven days on every save, whatever came in
        // through the intent.
        weekdays = new ArrayList<>();
        weekdays.add("Sunday");
        weekdays.add("Monday");
        weekdays.add("Tuesday");
        weekdays.add("Wednesday");
        weekdays.add("Thursday");
        weekdays.add("Friday");
        weekdays.add("Saturday");
        intent.putStringArrayListExtra("weekdays", weekdays);
        finishWithResult(intent);

    }

    @Override
    public void onChooseCity() {
        ChooseCityFragment fragment = ChooseCityFragment.newInstance(province, city);
        addFragmentToBackStack(parentViewId, fragment);
    }

    @Override
    public void onTimingSaved(String startTime, String endTime, ArrayList<String> weekdays) {
        // Commits the type held since onTimedChosen before createResultIntent copies conditionType
        // into the result.
        this.conditionType = pendingConditionType;
        Intent intent = createResultIntent();
        intent.putExtra("startTime", startTime);
        intent.putStringArrayListExtra("weekdays", weekdays);
        finishWithResult(intent);

    }

    @Override
    public void onManualChosen(ConditionType conditionType) {
        this.conditionType = conditionType;
        Intent intent = createResultIntent();
        finishWithResult(intent);
    }

    /**
     * Every result goes through here, so conditionType is always attached; callers add their own
     * extras before calling finishWithResult.
     */
    private Intent createResultIntent() {
        Intent intent = new Intent(this, EditSceneActivity.class);
        intent.putExtra("conditionType", conditionType);
        return intent;
    }

    private void finishWithResult(Intent intent) {
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    public void onTimedChosen(ConditionType type) {
        this.pendingConditionType = type;
        // The weekdays and start time received in initData preselect the timer screen.
        TimerSettingFragment fragment = TimerSettingFragment.newInstance("setSceneTimer", weekdays, startTime, null);
        addFragmentToBackStack(parentViewId, fragment);
    }

    @Override
    public void onSunriseSunsetChosen(ArrayList<ConditionType> list) {
        // Uses the city from the intent or from a later onCitySelected, plus the current
        // conditionType, to preselect the screen.
        SunriseSunsetFragment fragment =
                SunriseSunsetFragment.newInstance(city, conditionType, list);
        addFragmentToBackStack(parentViewId, fragment);

    }
}
