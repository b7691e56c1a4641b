package com.norratra.iot.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.norratra.iot.R;
import com.norratra.iot.adapter.SceneDeviceAdapter;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.callback.NetworkErrorCallback;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.entity.ConditionType;
import com.norratra.iot.entity.DeviceInfos;
import com.norratra.iot.entity.SceneDeviceItem;
import com.norratra.iot.entity.SceneMode;
import com.norratra.iot.entity.SceneModeInfos;
import com.norratra.iot.fragment.ChooseSceneDeviceFragment;
import com.norratra.iot.fragment.HomeFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建/编辑场景界面
 */
public class EditSceneActivity extends BaseActivity implements TextWatcher,
        View.OnClickListener {
    private RecyclerView taskRecycler;
    private ConstraintLayout conditionBox;
    private Button startButton;
    private EditText nameEdit;
    private FrameLayout conditionContainer;
    private ImageView sceneImage;
    private List<DeviceInfos> devices = new ArrayList<>();
    private SceneDeviceAdapter deviceAdapter;
    private CloudApi sceneService;
    private int conditionLayoutRes;

    private ConditionType conditionType;
    private String province;
    private String city;
    private ArrayList<String> weekdays = new ArrayList<>(7);
    private ArrayList<String> initialWeekdays = new ArrayList<>(7);
    private String startTime;
    private String initialStartTime;
    private List<SceneDeviceItem> deviceItems = new ArrayList<>();
    private List<SceneDeviceItem> initialDeviceItems = new ArrayList<>();
    private int editingDeviceIndex = -1;
    private int position = -1; // 编辑场景的时候使用

    public EditSceneActivity() {
        sceneService = ApiService.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared cache entries used by this screen and its chooser, so the next opening
        // fetches condition types again and starts with no chosen devices.
        if (App.cache.containsKey("sceneDeviceList")) {
            App.cache.remove("sceneDeviceList");
        }

        if (App.cache.containsKey("choosedSceneDeviceList")) {
            App.cache.remove("choosedSceneDeviceList");
        }

        if (App.cache.containsKey("conditionList")) {
            App.cache.remove("conditionList");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_scene;
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            position = intent.getIntExtra("pos", -1);
        }

        // -1 means a new scene; otherwise pos indexes HomeFragment.sceneModes.
        setTitleById(position < 0 ? R.string.buid_mode : R.string.edit_mode);
        adjustHeadPadding();

        nameEdit = findViewById(R.id.edtModeName);
        conditionBox = findViewById(R.id.addConditionBox);
        taskRecycler = findViewById(R.id.taskRcv);
        startButton = findViewById(R.id.btnStart);
        conditionContainer = findViewById(R.id.actualCondition);
        sceneImage = findViewById(R.id.scenePic);
        taskRecycler.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void initData() {
        // Condition types are fetched only when they are not cached. Loading the scene, its
        // details and the listeners all start from this result.
        if (!App.cache.containsKey("conditionList")) {
            addDestroyDisposable(sceneService.getConditionTypes(new ResultCallbackAdapter() {

                public void handleConditionTypes(List<ConditionType> conditionTypes) {
                    if (conditionTypes != null) {
                        App.cache.put("conditionList", conditionTypes);

                        if (position >= 0) {
                            SceneMode sceneMode = HomeFragment.sceneModes.get(position);
                            // applySceneMode must run first, because it creates the conditionType
                            // that the built-in branch below reads.
                            applySceneMode(sceneMode);

                            String sceneName = sceneMode.getSceneName();
                            // 内置场景只能编辑设备联动设置
                            if (sceneName.equals("回家模式")
                                    || sceneName.equals("离家模式")
                                    || sceneName.equals("休息模式")) {

                                if (sceneName.equals("回家模式")) {
                                    sceneImage.setImageResource(R.mipmap.ic_scene_go_home_show);
                                } else if (sceneName.equals("离家模式")) {
                                    sceneImage.setImageResource(R.mipmap.ic_scene_leave_home_show);
                                } else if (sceneName.equals("休息模式")) {
                                    sceneImage.setImageResource(R.mipmap.ic_scene_rest_show);
                                }

                                // Built-in scenes keep their name and condition; only the device
                                // list stays editable.
                                conditionContainer.setEnabled(false);
                                nameEdit.setFocusable(false);
                                nameEdit.setFocusableInTouchMode(false);
                                nameEdit.setOnKeyListener(null);
                                showConditionView(sceneMode.getConditionName());
                                // 内置场景没有条件类型ID时，使用"手动执行"类型的ID
                                if (conditionType.getId() == null) {
                                    // Every type is checked, so if several carry that name, the
                                    // last one's id wins.
                                    for (ConditionType type : conditionTypes) {
                                        if (type.getConditionName().equals("手动执行")) {
                                            conditionType.setId(type.getId());
                                        }
                                    }

                                    // No manual type was found either, so the screen is closed.
                                    if (conditionType.getId() == null) {
                                        ToastUtils.showLong(R.string.return_data_error);
                                        finish();
                                    }
                                }
                            }

                            // A scene with a server id has saved details to load. Without one, the
                            // device list starts empty.
                            if (sceneMode.getId() != null) {
                                // Enabled up front; handleError turns it off again if the details
                                // cannot be loaded.
                                startButton.setEnabled(true);
                                loadSceneDetail(sceneMode);
                            } else {
                                initDeviceAdapter();
                                initListeners();
                            }
                        } else {
                            initDeviceAdapter();
                            initListeners();
                        }
                    } else {
                        onError(null);
                    }
                }

                @SuppressWarnings("unchecked")
                @Override
                public void onSuccess(Object data) {
                    handleConditionTypes((List<ConditionType>)data);
                }

                @Override
                public void onError(Object error) {
                    // Errors arrive as Object and are cast to Throwable. This overload also closes
                    // the screen.
                    onError((Throwable) error);
                }

                public void onError(Throwable e) {
                    super.onError(e);
                    finish();
                }
            }));
        }
    }

    private void applySceneMode(SceneMode sceneMode) {
        switch (sceneMode.getSceneName()) {
            case "回家模式":
                nameEdit.setText(getString(R.string.a_mode, getString(R.string.go_home)));

                break;
            case "离家模式":
                nameEdit.setText(getString(R.string.a_mode, getString(R.string.leave_home)));

                break;
            case "休息模式":
                nameEdit.setText(getString(R.string.a_mode, getString(R.string.rest)));

                break;
            default:
                nameEdit.setText(sceneMode.getSceneName());

                break;
        }

        // The cursor goes to the end of the name but never past 12, so a 15-character name puts it
        // at 12.
        int selection = nameEdit.getText().length();
        selection = selection > 12 ? 12 : selection;
        nameEdit.setSelection(selection);

        conditionBox.setVisibility(View.INVISIBLE);

        String conditionName = sceneMode.getConditionName();
        // A fresh ConditionType built from the scene's stored fields. Its id may be null for
        // built-in scenes, which initData handles.
        conditionType = new ConditionType();
        conditionType.setId(sceneMode.getConditionId());
        conditionType.setCreateAt(sceneMode.getCreateAt());
        conditionType.setConditionName(conditionName);
        province = sceneMode.getProvince();
        city = sceneMode.getCity();
    }

    private void loadSceneDetail(SceneMode sceneMode) {
        addDestroyDisposable(sceneService.getSceneModeInfo(sceneMode.getId(), new NetworkErrorCallback() {
            @Override
            public void onError(Object error) {
                handleError((Throwable) error);
            }

            @Override
            public void onSuccess(Object data) {
                handleSceneModeInfos((SceneModeInfos) data);
            }

            public void handleError(Throwable e) {
                startButton.setEnabled(false);
                ToastUtils.showLong(getString(R.string.get_something_fail, getString(R.string.scene_mode)));
            }

            public void handleSceneModeInfos(SceneModeInfos sceneModeInfos) {
                if (conditionType != null
                        && conditionType.getConditionName() != null) {
                    showConditionView(conditionType.getConditionName());
                }

                // Listeners attach before the null check so the screen still responds when no
                // details come back.
                initListeners();

                if (sceneModeInfos == null) {
                    initDeviceAdapter();
                    return;
                }

                // Builds devices and deviceItems in step, one entry each per perform entry, so
                // index i in both lists refers to the same device. An onOff of "1" shows as
                // enabled; any other value shows as disabled.
                for (SceneModeInfos.ScenePerformBean performBean : sceneModeInfos.getScenePerform()) {
                    DeviceInfos deviceInfos = new DeviceInfos();
                    deviceInfos.setDeviceName(performBean.getDeviceName());
                    deviceInfos.setCustomName(performBean.getCustomName());
                    deviceInfos.setDeviceTypeId(performBean.getDeviceTypeId());
                    deviceInfos.setDeviceStatus(performBean.getOnOff().equals("1") ? "enable" : "disable");
                    devices.add(deviceInfos);

                    SceneDeviceItem sceneDeviceItem = new SceneDeviceItem();
                    sceneDeviceItem.setInstruct(performBean.getInstruct());
                    sceneDeviceItem.setDeviceName(performBean.getDeviceName());
                    sceneDeviceItem.setOnOff(performBean.getOnOff());
                    deviceItems.add(sceneDeviceItem);
                }

                // Snapshot of the loaded items that updateScene diffs against. It holds the same
                // objects, not copies.
                initialDeviceItems.addAll(deviceItems);
                initDeviceAdapter();

                weekdays.clear();
                initialWeekdays.clear();
                // Every timing entry adds its weekday, while startTime ends up as the last entry's
                // time.
                for (SceneModeInfos.TimingBean timingBean : sceneModeInfos.getTiming()) {
                    startTime = timingBean.getTime();
                    weekdays.add(timingBean.getWeek());
                }

                // Baselines for detecting weekday and start time changes in updateScene.
                initialStartTime = startTime;
                initialWeekdays.addAll(weekdays);
                // Shown again now that the timer's time and weekdays are known.
                if (conditionType.getConditionName() != null) showConditionView(conditionType.getConditionName());
            }
        }));
    }

    /**
     * Builds the adapter only once, so later calls do nothing. The adapter keeps using the devices
     * list it was given here.
     */
    private void initDeviceAdapter() {
        if (deviceAdapter == null) {
            deviceAdapter = new SceneDeviceAdapter(devices);

            deviceAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    // devices and deviceItems are kept index-aligned, so both must lose the same
                    // index together.
                    devices.remove(position);
                    deviceItems.remove(position);
                    if (position > 0) {
                        // The adapter carries a divider header, so data index i sits at adapter
                        // position i + 1. Removing index 0 triggers a full refresh instead.
                        deviceAdapter.notifyItemRemoved(position + 1);
                    } else {
                        deviceAdapter.notifyDataSetChanged();
                    }
                }
            });

            deviceAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    // A true tag swallows one click and resets to false. The chooser opens only on
                    // a click without it.
                    if (view.getTag() != null
                            && (boolean) view.getTag() == true) {
                        // 视图标记为 true 时只清除标记，不打开选择界面
                        view.setTag(false);
                        return;
                    }

                    Intent intent = new Intent(EditSceneActivity.this, ChooseSceneItemActivity.class);
                    intent.putExtra("action", "changeSwitchState");
                    intent.putExtra("enable_disable", deviceItems.get(position).getOnOff().equals("1") ? "enable" : "disable");
                    intent.putExtra("deviceTypeId", devices.get(position).getDeviceTypeId());
                    intent.putExtra("deviceName", devices.get(position).getDeviceName());
                    editingDeviceIndex = position;
                    // Request 12 is shared with adding devices; editingDeviceIndex tells the two
                    // apart on return.
                    startActivityForResult(intent, 12);
                }
            });

            View addView = getLayoutInflater().inflate(R.layout.item_scene_continue_add, null);
            addView.findViewById(R.id.continueAdd).setOnClickListener(this);

            // 添加一个自定义的分隔符作为列表头
            View divider = new View(this);
            // A 0.5dp line is used as the header, which is why adapter positions are one past the
            // data indexes.
            divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConvertUtils.dp2px(0.5f)));
            divider.setBackgroundColor(ContextCompat.getColor(this, R.color.graye1));
            deviceAdapter.addHeaderView(divider);

            deviceAdapter.addFooterView(addView);
            // Shown when there are no devices. Its button, like the footer's, opens the device
            // chooser.
            View empty = getLayoutInflater().inflate(R.layout.view_add_scene_device, null);
            empty.findViewById(R.id.addDeviceBg).setOnClickListener(this);
            deviceAdapter.setEmptyView(empty);
            taskRecycler.setAdapter(deviceAdapter);

            DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
            itemDecoration.setDrawable(getResources().getDrawable(R.drawable.gray_divider_vertical));
            taskRecycler.addItemDecoration(itemDecoration);
        }
    }

    @Override
    protected void initListeners() {
        startButton.setOnClickListener(this);
        conditionBox.setOnClickListener(this);
        nameEdit.addTextChangedListener(this);
        conditionContainer.setOnClickListener(this);
    }

    @Override
    public void onLeftTopClick(View view) {
        super.onLeftTopClick(view);
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view == conditionBox || view == conditionContainer) {
            Intent intent = new Intent(this, ChooseSceneItemActivity.class);
            intent.putExtra("action", "chooseCondition");
            intent.putExtra("conditionType", conditionType);
            intent.putExtra("curCity", city);
            intent.putExtra("curProvince", province);
            intent.putStringArrayListExtra("weekdays", weekdays);
            intent.putExtra("startTime", startTime);
            // Request 11 returns the chosen condition together with its time, weekdays or
            // location.
            startActivityForResult(intent, 11);
        } else if (view.getId() == R.id.addDeviceBg
                || view.getId() == R.id.continueAdd) {
            // A row opened earlier whose chooser was left without a result is not the target.
            editingDeviceIndex = -1;
            Intent intent = new Intent(this, ChooseSceneItemActivity.class);
            intent.putExtra("action", "chooseDevice");
            intent.putExtra("conditionType", conditionType);

            if (!App.cache.containsKey("choosedSceneDeviceList")) {
                // Stores this activity's own devices list, not a copy, so the chooser sees the
                // devices already added. The entry stays until onDestroy.
                App.cache.put("choosedSceneDeviceList", devices);
            }

            startActivityForResult(intent, 12);
        } else if (view == startButton) {
            String sceneName = nameEdit.getText().toString().trim();
            if (sceneName.isEmpty()) {
                ToastUtils.showLong(R.string.please_set_a_name_for_mode);
                return;
            }

            SceneMode curSceneMode = null;
            if (position >= 0) {
                curSceneMode = HomeFragment.sceneModes.get(position);
            }

            // 内置场景的名称不能用于其他场景
            if (sceneName.equals("回家模式")
                    || sceneName.equals("离家模式")
                    || sceneName.equals("休息模式")) {
                // A built-in name is accepted only when editing that same built-in scene. New
                // scenes and other scenes cannot take it.
                if (curSceneMode == null
                        || (curSceneMode != null
                        && sceneName.compareTo(curSceneMode.getSceneName()) != 0)) {
                    ToastUtils.showLong(R.string.can_not_use_this_name_as_scene_name);
                    return;
                }
            }

            // Scenes without a server id are created rather than updated. An unsaved built-in
            // scene is saved under its own stored name; any other scene without an id is not saved
            // from here.
            if (curSceneMode == null || curSceneMode.getId() == null) {
                if (curSceneMode != null) {
                    // 自动创建的场景第一次编辑的时候也应该走自动创建分支
                    String name = curSceneMode.getSceneName();
                    switch (name) {
                        case "回家模式":
                        case "离家模式":
                        case "休息模式":
                            sceneName = name;
                            saveNewScene(sceneName);
                            break;
                    }
                } else { // 新建场景的时候
                    saveNewScene(sceneName);
                }
            } else {
                updateScene(sceneName, curSceneMode);
            }
        }
    }

    private void updateScene(String sceneName, SceneMode curSceneMode) {
        List<SceneDeviceItem> creationSceneDeviceItems = new ArrayList<>();
        List<SceneDeviceItem> updateSceneDeviceItems = new ArrayList<>();

        // Diff by equals. An item also in the snapshot is sent as an update only when its onOff
        // differs; an item absent from the snapshot is sent as new.
        for (SceneDeviceItem instruct : deviceItems) {
            if (initialDeviceItems.contains(instruct)) {
                SceneDeviceItem initialInstruct = initialDeviceItems.get(initialDeviceItems.indexOf(instruct));
                if (!instruct.getOnOff().equals(initialInstruct.getOnOff())) {
                    updateSceneDeviceItems.add(instruct);
                }
            } else {
                creationSceneDeviceItems.add(instruct);
            }
        }

        // Snapshot items no longer present are sent for removal.
        List<SceneDeviceItem> terminationSceneDeviceItems = new ArrayList<>(initialDeviceItems);
        // 得到将要被删除的项。
        terminationSceneDeviceItems.removeAll(deviceItems);

        String newSceneName = null;
        String curName = curSceneMode.getSceneName();

        // 只有自定义的场景可以被改名
        if (!curName.equals(sceneName)
                && !curName.equals("回家模式")
                && !curName.equals("离家模式")
                && !curName.equals("休息模式")) {
            // null means unchanged to updateSceneMode. The same convention applies to the
            // condition id, province, city and start time below.
            newSceneName = sceneName;
        }

        // conditionType must carry a non-null id here, or equals throws.
        String newConditionTypeId = conditionType.getId();
        String conditionName = conditionType.getConditionName();
        if (newConditionTypeId.equals(curSceneMode.getConditionId())) {
            newConditionTypeId = null;
        } else {
            newConditionTypeId = conditionType.getId();
        }

        String newProvince = null;
        String newCity = null;
        List<String> creationWeekdays = null;
        List<String> terminationWeekdays = null;
        String newStartTime = null;
        // Weekday diff example: initial [Monday, Friday] and current [Friday, Sunday] give added
        // [Sunday] and removed [Monday]. An empty side yields null rather than an empty list.
        if ("定时执行".equals(conditionName)) {
            creationWeekdays = getAddedWeekdays();
            terminationWeekdays = getRemovedWeekdays();

            newStartTime = startTime;
            if (newStartTime != null
                    && newStartTime.equals(initialStartTime)) {
                newStartTime = null;
            }
        } else if ("sunrise".equals(conditionName)
                || "sunset".equals(conditionName)) {
            newProvince = province;
            if (newProvince != null
                    && newProvince.equals(curSceneMode.getProvince())) {
                newProvince = null;
            }

            newCity = city;
            if (newCity != null
                    && newCity.equals(curSceneMode.getCity())) {
                newCity = null;
            }

            creationWeekdays = getAddedWeekdays();
            terminationWeekdays = getRemovedWeekdays();
        } else if (initialWeekdays.size() > 0) {
            // 其他条件类型：删除原有的全部星期
            terminationWeekdays = new ArrayList<>(initialWeekdays);
        }

        addDestroyDisposable(sceneService.updateSceneMode((curSceneMode.getId()), newSceneName,
                newConditionTypeId, newProvince, newCity, null, creationWeekdays,
                terminationWeekdays, newStartTime, creationSceneDeviceItems, terminationSceneDeviceItems,
                updateSceneDeviceItems, new ResultCallbackAdapter() {
                    public void handleUpdated(String message) {
                        Intent intent = new Intent(EditSceneActivity.this, SceneActivity.class);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onSuccess(Object data) {
                        handleUpdated((String) data);
                    }

                    @Override
                    public void onError(Object error) {
                        onError((Throwable) error);
                    }

                    public void onError(Throwable e) {
                        super.onError(e);
                        ToastUtils.showLong(R.string.modify_fail);
                    }
                }));
    }

    /**
     * Weekdays in the snapshot that are no longer selected; null when the snapshot is empty.
     */
    private List<String> getRemovedWeekdays() {
        List<String> removedWeekdays = null;
        if (initialWeekdays.size() > 0) {
            removedWeekdays = new ArrayList<>(initialWeekdays);
            if (weekdays.size() > 0) {
                removedWeekdays.removeAll(weekdays);
            }
        }

        return removedWeekdays;
    }

    /**
     * Weekdays selected now but absent from the snapshot; null when none are selected.
     */
    private List<String> getAddedWeekdays() {
        List<String> addedWeekdays = null;
        if (weekdays.size() > 0) {
            addedWeekdays = new ArrayList<>(weekdays);
            if (initialWeekdays.size() > 0) {
                addedWeekdays.removeAll(initialWeekdays);
            }
        }

        return addedWeekdays;
    }

    private void saveNewScene(String sceneName) {
        Gson gson = new Gson();
        // Device items go to the server as a JSON array string.
        String children = gson.toJson(deviceItems);

        StringBuilder weeks = new StringBuilder();
        // Joined with commas and the trailing comma dropped, so [Monday, Friday] becomes
        // "Monday,Friday". No weekdays gives an empty string.
        for (String weekday : weekdays) {
            weeks.append(weekday);
            weeks.append(",");
        }

        if (weeks.length() > 0) {
            weeks.deleteCharAt(weeks.length() - 1);
        }

        addDestroyDisposable(sceneService.saveSceneMode(sceneName, conditionType.getId(),
                1, province, city, null, weeks.toString(),
                startTime, children, new ResultCallbackAdapter() {
                    public void handleSceneSaved(SceneMode sceneMode) {
                        Intent intent = new Intent(EditSceneActivity.this,SceneActivity.class);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onSuccess(Object data) {
                        handleSceneSaved((SceneMode)data);
                    }

                    @Override
                    public void onError(Object error) {
                        onError((Throwable) error);
                    }

                    public void onError(Throwable e) {
                        super.onError(e);
                        // The server's resource-already-exists message maps to a duplicate-name
                        // toast; any other failure shows the generic build failure.
                        if (e != null && e.getMessage() != null && e.getMessage().contains("资源已存在")) {
                            ToastUtils.showLong(R.string.name_is_exist);
                        } else {
                            ToastUtils.showLong(R.string.build_fail);
                        }
                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 12:
                    SceneDeviceItem sceneDeviceItem = data.getParcelableExtra("sceneDeviceItem");

                    // A non-negative index means an existing row was opened from a row click. -1
                    // means the result came from the add buttons, so a new device is appended.
                    if (editingDeviceIndex >= 0) {
                        deviceItems.set(editingDeviceIndex, sceneDeviceItem);
                        devices.get(editingDeviceIndex).setDeviceStatus(sceneDeviceItem.getOnOff().equals("1") ? "enable" : "disable"); // 在item中修改设备状态
                        deviceAdapter.notifyDataSetChanged();

                        // Reset so that the next request-12 result without a row click is treated
                        // as an addition.
                        editingDeviceIndex = -1;
                    } else {  // 新增设备
                        deviceItems.add(sceneDeviceItem);
                        List<DeviceInfos> curDevices = new ArrayList<>(App.get("sceneDeviceList"));
                        // removeAll relies on DeviceInfos equality. The chooser's selected
                        // position is then applied to this filtered list, so both must list the
                        // remaining devices in the same order.
                        curDevices.removeAll(devices); // 排除已添加的设备
                        DeviceInfos info = curDevices.get(ChooseSceneDeviceFragment.selectedPosition);
                        info.setDeviceStatus(sceneDeviceItem.getOnOff().equals("1") ? "enable" : "disable"); // 在item中修改设备状态
                        devices.add(info); // 传到item中用于显示
                        updateSaveButton();
                        // After the add, the new entry's data index is size - 1, and the header
                        // shifts it to adapter position size. For example, with 3 devices the new
                        // row is at position 3.
                        deviceAdapter.notifyItemInserted(devices.size());
                    }

                    break;
                case 11:
                    // Replaces conditionType with the returned object. Timing and sun conditions
                    // replace weekdays with the returned list; any other condition clears them.
                    conditionType = data.getParcelableExtra("conditionType");
                    String conditionName = conditionType.getConditionName();
                    if ("定时执行".equals(conditionName)) {
                        startTime = data.getStringExtra("startTime");
                        weekdays = data.getStringArrayListExtra("weekdays");
                    } else if ("sunrise".equals(conditionName)
                            || "sunset".equals(conditionName)) {
                        city = data.getStringExtra("curCity");
                        province = data.getStringExtra("curProvince");
                        weekdays = data.getStringArrayListExtra("weekdays");
                    } else {
                        weekdays.clear();
                    }

                    updateSaveButton();
                    showConditionView(conditionName);

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * conditionName must be non-null, because switching on a null String throws. Any unrecognised
     * name shows the manual layout.
     */
    private void showConditionView(String conditionName) {
        conditionBox.setVisibility(View.INVISIBLE);
        switch (conditionName) {
            case "sunrise":
                setConditionLayout(R.layout.view_condition_sunrise_sunset);
                TextView conditionRules = conditionContainer.findViewById(R.id.conditionRules);
                conditionRules.setText(R.string.sunrise);
                break;
            case "sunset":
                setConditionLayout(R.layout.view_condition_sunrise_sunset);
                conditionRules = conditionContainer.findViewById(R.id.conditionRules);
                conditionRules.setText(R.string.sunset);
                break;
            case "定时执行":
                setConditionLayout(R.layout.view_condition_timing_execute);
                TextView weekdaysView = findViewById(R.id.conditionName);
                TextView startTimeView = findViewById(R.id.conditionRules);
                // Each recognised day adds its short name and a comma, and the trailing comma is
                // then dropped. Unrecognised day names are skipped.
                StringBuilder ruleBuilder = new StringBuilder(getString(R.string.week));
                for (String weekday : weekdays) {
                    switch (weekday) {
                        case "Monday":
                            ruleBuilder.append(getString(R.string.mon)).append(",");
                            break;
                        case "Tuesday":
                            ruleBuilder.append(getString(R.string.tue)).append(",");
                            break;
                        case "Wednesday":
                            ruleBuilder.append(getString(R.string.wed)).append(",");
                            break;
                        case "Thursday":
                            ruleBuilder.append(getString(R.string.thu)).append(",");
                            break;
                        case "Friday":
                            ruleBuilder.append(getString(R.string.fri)).append(",");
                            break;
                        case "Saturday":
                            ruleBuilder.append(getString(R.string.sat)).append(",");
                            break;
                        case "Sunday":
                            ruleBuilder.append(getString(R.string.sun)).append(",");
                            break;
                    }
                }

                if (ruleBuilder.length() > getString(R.string.week).length()) {
                    ruleBuilder.deleteCharAt(ruleBuilder.length() - 1);
                }

                weekdaysView.setText(getString(R.string.repeat_weekdays, ruleBuilder.toString()));
                startTimeView.setText(startTime);

                break;
            default:
                setConditionLayout(R.layout.view_condition_manual_execute);
                break;
        }
    }

    private void setConditionLayout(int layoutRes) {
        // Re-inflates only when the layout changes. conditionLayoutRes starts at 0, so the first
        // call always inflates; switching from sunrise to sunset keeps the view and only changes
        // its text.
        if (layoutRes != conditionLayoutRes) {
            conditionContainer.removeAllViews();

            getLayoutInflater().inflate(layoutRes, conditionContainer, true);
            conditionContainer.setVisibility(View.VISIBLE);
            conditionLayoutRes = layoutRes;
        }
    }

    private void updateSaveButton() {
        String sceneName = nameEdit.getText().toString().trim();
        // Saving is possible only with a non-blank name, a chosen condition and at least one
        // device.
        if (sceneName.isEmpty() || conditionType == null || devices.size() <= 0) {
            startButton.setEnabled(false);
        } else {
            startButton.setEnabled(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        updateSaveButton();
    }
}
