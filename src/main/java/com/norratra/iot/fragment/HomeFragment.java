/*
 * Drives the home screen: it shows weather for the located address, a horizontal strip of scenes,
 * a column of rooms, and the device list of the selected room, or an add-device view when that
 * list is empty. initData starts requests through the CloudApi repository for themes, the unread
 * count, location, scenes, rooms and the first device page, and each callback updates shared lists
 * and adapters. The room column always starts with two fixed entries, "allDevices" and
 * "shared2me", and selectedRoomIndex decides which source fills availableDevices, the list the
 * device adapter shows. The full paged device list lives in devices and is reported to the host
 * activity through OnFragmentInteractionListener, which onAttach requires. EventBus events from
 * other screens trigger reloads of rooms, scenes, shared devices and the unread badge.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.norratra.iot.R;
import com.norratra.iot.activity.AddDeviceConfirmActivity;
import com.norratra.iot.activity.DeviceOperationActivity;
import com.norratra.iot.activity.FamilyStatusActivity;
import com.norratra.iot.activity.MessageTypeActivity;
import com.norratra.iot.activity.MyRoomActivity;
import com.norratra.iot.activity.SceneActivity;
import com.norratra.iot.activity.VoiceControlActivity;
import com.norratra.iot.adapter.AvailableDeviceListAdapter;
import com.norratra.iot.adapter.AvailableRoomListAdapter;
import com.norratra.iot.adapter.SceneHorizontalAdapter;
import com.norratra.iot.adapter.ThemeListAdapter;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.base.DialogHelper;
import com.norratra.iot.callback.NetworkErrorCallback;
import com.norratra.iot.callback.PageLoader;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.customView.SkipLastDividerItemDecoration;
import com.norratra.iot.entity.DeviceInfos;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.entity.Room;
import com.norratra.iot.entity.SceneMode;
import com.norratra.iot.entity.ShareDevices;
import com.norratra.iot.entity.WeatherInfos;
import com.norratra.iot.service.GetDeviceTypesService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

/**
 * The fragment is itself the listener for view clicks, pull-to-refresh, and item and child clicks
 * of the room, device and scene adapters. onClick and onItemClick tell the sources apart by
 * comparing the view or adapter reference, so those fields must still hold the exact objects that
 * were registered.
 */
public class HomeFragment extends BaseFragment
        implements View.OnClickListener, BaseQuickAdapter.OnItemChildClickListener,
        BaseQuickAdapter.OnItemClickListener, OnRefreshListener, PageLoader {

    /**
     * Static and public, so the list is shared by every instance and readable from other classes.
     * loadScenes seeds index 0, 1 and 2 with the three built-in scenes, and server scenes with
     * other names are appended after them.
     */
    public static List<SceneMode> sceneModes = new ArrayList<>();
    private RecyclerView sceneListView;
    private SceneHorizontalAdapter sceneAdapter;
    /**
     * Holds the subset of sceneModes shown in the strip: only scenes whose condition name equals
     * the literal that the built-in scenes carry. It is cleared and refilled in place, never
     * reassigned, because sceneAdapter was built over this list object.
     */
    public List<SceneMode> horizontalScenes = new ArrayList<>();
    private AvailableRoomListAdapter roomAdapter;
    private AvailableDeviceListAdapter deviceAdapter;
    /**
     * Holds every device fetched so far across pages. reloadDevices clears it and each page
     * response appends to it, so it is the list the all-devices room and the host activity see.
     */
    private List<DeviceInfos> devices = new ArrayList<>();

    /**
     * Both lists are filled by loadThemes. themeIds feeds the theme dialog's adapter, and
     * themeNames holds the mipmap names picked by the same position, so a tap at position p
     * applies themeNames.get(p).
     */
    private List<Integer> themeIds = new ArrayList<>();
    private List<String> themeNames = new ArrayList<>();
    /**
     * Room column data. Index 0 is the all-devices entry and index 1 the shared entry; server
     * rooms follow from index 2.
     */
    private List<Room> rooms = new ArrayList<>();
    /**
     * The list the device adapter shows for the selected room. Positions from device clicks, child
     * clicks and renames index into this list, not into devices.
     */
    private List<DeviceInfos> availableDevices = new ArrayList<>();
    private ImageView themeIcon, msgBoxIcon, actionIcon, roomSettingsIcon, msgStatusIcon;
    private TextView degreeText, addressText, weatherText, paramsText;
    /**
     * pageIndex is zero-based and is compared with the totalPages value read from App.cache. With
     * pageIndex 1 and totalPages 3, the check 1 + 1 < 3 holds, so another page can be loaded;
     * pageSize is the number of devices asked for per request.
     */
    private int pageIndex = 0, pageSize = 20;
    /**
     * Index into rooms of the highlighted room. It starts at 0, matching the all-devices entry
     * that loadRooms creates already checked.
     */
    private int selectedRoomIndex = 0;
    private View deviceListContainer, addDeviceView;
    private PopupWindow menuPopup;
    /**
     * Set in initData before its loads start. onClick and onItemClick return early while it is
     * false, so taps and programmatic selections made before then are dropped.
     */
    private boolean viewReady;

    private AMapLocationClient locationClient;
    private TextView roomNameText;
    private String currentRoomName;
    private RecyclerView roomListView;
    private FrameLayout rightSideContent;
    private boolean hasMorePages;
    private FloatingActionButton voiceFab;
    /**
     * Every network call and the location client go through this repository object.
     */
    private CloudApi repository = ApiService.getInstance();
    /**
     * Receives location fixes from the client created in initData. It caches the fix and a joined
     * address, asks for weather by province and city, and fills the weather card when the answer
     * arrives.
     */
    private AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            App.cache.put("aMapLocation", aMapLocation);
            // The weather request gets province and city with every occurrence of their suffix
            // character removed. The cached display address keeps the full names and adds the
            // district.
            String pName = aMapLocation.getProvince().replace("省", "");
            String cName = aMapLocation.getCity().replace("市", "");
            String address = aMapLocation.getProvince() + aMapLocation.getCity() + aMapLocation.getDistrict();
            App.cache.put("address", address);
            Disposable disposable = repository.getWeather(pName, cName, new NetworkErrorCallback<WeatherInfos, Throwable>() {
                @Override
                public void onError(Throwable error) {
                }

                @Override
                public void onSuccess(WeatherInfos weatherInfos) {
                    App.cache.put("result", weatherInfos);
                    // Reads the address back from App.cache, so the card shows the address stored
                    // by the most recent fix.
                    String address = (String) App.cache.get("address");
                    addressText.setText(address);
                    degreeText.setText(weatherInfos.getTemperature());
                    weatherText.setText(String.format(Locale.CHINA, "°C      %s", weatherInfos.getWeather()));
                    paramsText.setText(getString(R.string.air_quality_and_humidity_format, weatherInfos.getPollutionIndex(), weatherInfos.getHumidity()));
                }
            });
            // Hands the subscription to addDestroyDisposable, as every request in this class does.
            addDestroyDisposable(disposable);
        }
    };

    private OnFragmentInteractionListener mListener;

    /**
     * Throws a RuntimeException when the host does not implement OnFragmentInteractionListener.
     * Because of this, the later mListener calls can assume a non-null listener while the fragment
     * is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached activity is not kept through this field.
        mListener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscription is delegated to the base class; onMessageEvent below is the subscriber
        // method.
        enableEventBusOnCreate();
    }


    /**
     * Only binds views and sets fixed configuration; data arrives later in initData. Click
     * listeners for these views are attached by initListeners, which loadRooms calls.
     */
    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RefreshLayout refreshLayout = (RefreshLayout) rootView.findViewById(R.id.refreshLayout);
        themeIcon = rootView.findViewById(R.id.ivHomeTheme);
        msgBoxIcon = rootView.findViewById(R.id.ivMsgBox);
        msgStatusIcon = rootView.findViewById(R.id.ivMsgBoxStatus);
        actionIcon = rootView.findViewById(R.id.ivAction);
        degreeText = rootView.findViewById(R.id.tvDegree);
        addressText = rootView.findViewById(R.id.tvAddress);
        weatherText = rootView.findViewById(R.id.tvWeather);
        paramsText = rootView.findViewById(R.id.tvParams);
        sceneListView = rootView.findViewById(R.id.sceneRcv);
        roomListView = rootView.findViewById(R.id.roomListRcv);
        roomSettingsIcon = rootView.findViewById(R.id.ivRoomSettings);
        rightSideContent = rootView.findViewById(R.id.flRightSideContent);
        voiceFab = rootView.findViewById(R.id.fab);

        ClassicsHeader header = new ClassicsHeader(context);
        header.setAccentColorId(R.color.whiteText);
        refreshLayout.setRefreshHeader(header);
        // Pull-to-refresh calls onRefresh, which reruns initData.
        refreshLayout.setOnRefreshListener(this);

        // The theme name is the one the theme dialog stores. "bg_theme1" is the default both here
        // and in applyTheme's fallback.
        String themeName = App.prefs.getString("themeName", "bg_theme1");
        applyTheme(themeName);

        sceneListView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        roomListView.setLayoutManager(new LinearLayoutManager(context));

        // The voice button starts hidden; the host activity changes this through setFabVisible.
        voiceFab.hide();

    }

    /**
     * Looks the theme name up as a mipmap resource at run time. getIdentifier returns 0 for a name
     * with no matching resource, and in that case bg_theme1 is used instead.
     */
    private void applyTheme(String themeName) {
        int drawableId = this.getResources().getIdentifier(themeName, "mipmap", context.getPackageName());
        if (drawableId == 0) {
            drawableId = R.mipmap.bg_theme1;
        }
        rootView.setBackgroundResource(drawableId);
    }

    /**
     * Runs on first load and again on every pull-to-refresh through onRefresh. viewReady is set
     * before the loads whose callbacks call onItemClick, because onItemClick does nothing while it
     * is false.
     */
    @Override
    protected void initData() {
        // While the device type list is still empty, a spinner covers a 4 second wait. If the list
        // is still empty after the wait, GetDeviceTypesService is started. getActivity is checked
        // for null because the fragment may have been detached during the wait.
        if (App.deviceTypes.isEmpty()) {
            showLoading();
            Disposable disposable = Completable.timer(4L, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action() {
                        @Override
                        public void run() throws Exception {
                            hideLoading();
                            if (App.deviceTypes.isEmpty()) {
                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    activity.startService(new Intent(activity, GetDeviceTypesService.class));
                                }
                            }
                        }
                    });
            addDestroyDisposable(disposable);
        }
        viewReady = true;
        // The add-device view acts as the starting placeholder. onDevicesLoaded replaces it with
        // the list once the first page holds any devices.
        showAddDeviceView();
        loadThemes();
        loadUnreadCount();

        // A refresh reruns this: the previous client is released before a new one locates.
        if (locationClient != null) {
            locationClient.onDestroy();
        }
        // The repository builds the client with locationListener passed in. onDestroyView
        // unregisters that listener and destroys the client.
        locationClient = repository.createLocationClient(context, locationListener);

        loadScenes();
        loadRooms();
        reloadDevices();
    }

    /**
     * Seeds rooms with the two fixed entries, their icons encoded as Base64 PNG text in the string
     * form the Room constructor gets here, and then asks the server for the rest. The all-devices
     * entry is created checked to match the starting selectedRoomIndex of 0.
     */
    private void loadRooms() {
        Bitmap defaultRoomIconBmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_device_list_show);
        String defaultIcon = Base64.encodeToString(ConvertUtils.bitmap2Bytes(defaultRoomIconBmp, Bitmap.CompressFormat.PNG), Base64.DEFAULT);

        Bitmap sharedBmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_shared_devices);
        String sharedIcon = Base64.encodeToString(ConvertUtils.bitmap2Bytes(sharedBmp, Bitmap.CompressFormat.PNG), Base64.DEFAULT);

        // Cleared first so a refresh does not stack a second copy of the fixed entries.
        rooms.clear();

        rooms.add(new Room("allDevices", getString(R.string.all_devices), defaultIcon, true));

        rooms.add(new Room("shared2me", getString(R.string.device_share), sharedIcon, false));

        // The two fixed entries appear right away, before loadRoomList answers. The first call
        // also creates the room adapter.
        refreshRoomAdapter();
        loadRoomList();
        // Runs on every loadRooms, so on each refresh as well; setting a click listener again
        // replaces the earlier one.
        initListeners();
    }

    /**
     * Shows the unread badge for a count above zero. Zero or less makes it INVISIBLE, which keeps
     * its place in the layout.
     */
    private void loadUnreadCount() {
        Disposable disposable = repository.getUnreadCount(new ResultCallbackAdapter<Integer, Throwable>() {

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                ToastUtils.showLong(R.string.get_something_fail, getString(R.string.message_status));
            }

            @Override
            public void onSuccess(Integer unReadCount) {
                if (unReadCount > 0) {
                    msgStatusIcon.setVisibility(View.VISIBLE);
                } else {
                    msgStatusIcon.setVisibility(View.INVISIBLE);
                }

            }
        });
        addDestroyDisposable(disposable);
    }

    /**
     * On success themeIds takes the server list, and themeNames is rebuilt with the four local
     * mipmap names. On failure both lists keep their earlier contents, which are empty on the
     * first load, so the dialog then has nothing to show.
     */
    private void loadThemes() {
        Disposable disposable = repository.getThemePictures(new NetworkErrorCallback<List<Integer>, Throwable>() {
            @Override
            public void onError(Throwable error) {
                ToastUtils.showLong(R.string.request_fail);
            }

            @Override
            public void onSuccess(List<Integer> onlineStatus) {
                themeIds.clear();
                themeIds.addAll(onlineStatus);

                themeNames.clear();
                themeNames.add("bg_theme1");
                themeNames.add("bg_theme2");
                themeNames.add("bg_theme3");
                themeNames.add("bg_theme4");

            }
        });
        addDestroyDisposable(disposable);
    }

    /**
     * Resets sceneModes to the three built-in scenes, builds the strip adapter on the first call,
     * and then merges in the server's scene list. Server scenes named like a built-in take that
     * slot but keep its local name and icon. All other scenes get the customized icon and are
     * appended.
     */
    private void loadScenes() {
        sceneModes.clear();
        sceneModes.add(new SceneMode("回家模式", R.mipmap.ic_scene_go_home, "手动执行"));
        sceneModes.add(new SceneMode("离家模式", R.mipmap.ic_scene_leave_home, "手动执行"));
        sceneModes.add(new SceneMode("休息模式", R.mipmap.ic_scene_rest, "手动执行"));

        // The adapter is built only on the first call. Later calls, such as the reloadSceneData
        // event, reuse it and rely on the callback to refill horizontalScenes.
        if (sceneAdapter == null) {
            horizontalScenes.clear();
            horizontalScenes.addAll(sceneModes);

            sceneAdapter = new SceneHorizontalAdapter(horizontalScenes);
            // The header cell opens SceneActivity through its own click listener, so it never goes
            // through onItemClick. Its width is fixed at 66 dp.
            TextView textView = (TextView) getLayoutInflater().inflate(R.layout.item_scene_hsv, null);
            textView.setText(getString(R.string.scene));
            textView.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_scene_manager, 0, 0);
            textView.setLayoutParams(new LinearLayout.LayoutParams(ConvertUtils.dp2px(66), ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(context, SceneActivity.class));
                }
            });
            sceneAdapter.addHeaderView(textView, -1, LinearLayout.HORIZONTAL);
            sceneAdapter.setOnItemClickListener(this);
            sceneListView.setAdapter(sceneAdapter);
            SkipLastDividerItemDecoration dividerItemDecoration = new SkipLastDividerItemDecoration(context, LinearLayoutManager.HORIZONTAL);
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.divider_transparent);
            // The transparent drawable spaces the cells. If it cannot be loaded, the decoration
            // keeps its own default drawable.
            if (drawable != null) {
                dividerItemDecoration.setDrawable(drawable);
            }


            sceneListView.addItemDecoration(dividerItemDecoration);
        }

        Disposable disposable = repository.getSceneModeList(new ResultCallbackAdapter<List<SceneMode>, Throwable>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                ToastUtils.showLong(R.string.get_something_fail, getString(R.string.scene_mode));
            }

            @Override
            public void onSuccess(List<SceneMode> sceneModes) {
                if (sceneModes != null) {
                    for (SceneMode sceneMode : sceneModes) {
                        String sceneName = sceneMode.getSceneName();
                        // The three names match the seeded entries at index 0, 1 and 2.
                        switch (sceneName) {
                            case "回家模式":
                                applySceneMode(sceneMode, 0);
                                break;
                            case "离家模式":
                                applySceneMode(sceneMode, 1);
                                break;
                            case "休息模式":
                                applySceneMode(sceneMode, 2);
                                break;
                            default:
                                sceneMode.setResId(R.mipmap.ic_scene_customized);
                                HomeFragment.sceneModes.add(sceneMode);
                                break;
                        }
                    }
                }
                // The strip is rebuilt from scratch. Only scenes carrying the same condition
                // literal as the built-ins pass, so a server scene with any other condition stays
                // in sceneModes but is not shown in the strip.
                horizontalScenes.clear();
                for (SceneMode sceneMode : HomeFragment.sceneModes) {
                    if ("手动执行".equals(sceneMode.getConditionName())) {
                        horizontalScenes.add(sceneMode);
                    }
                }
                sceneAdapter.notifyDataSetChanged();
                // Posts to SceneActivity that its scene adapter should refresh now that sceneModes
                // has changed.
                EventBus.getDefault().post(new MessageEvent<>(SceneActivity.class, "refreshSceneAdapter"));
            }

            // Copies the seeded entry's name and icon onto the server scene, then puts the server
            // object in that slot, so the slot gains the server id and condition. For example, a
            // server scene named like the first built-in lands at index 0 with that entry's icon.
            private void applySceneMode(SceneMode sceneMode, int index) {
                sceneMode.setSceneName(sceneModes.get(index).getSceneName());
                sceneMode.setResId(sceneModes.get(index).getResId());
                sceneModes.set(index, sceneMode);
            }
        });

        addDestroyDisposable(disposable);

    }

    /**
     * Fetches the user's rooms and appends them after the two fixed entries. On failure, rooms
     * keeps what it had and only a toast is shown.
     */
    private void loadRoomList() {
        Disposable disposable = repository.getRoomList(new ResultCallbackAdapter<List<Room>, Throwable>() {

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                ToastUtils.showLong(R.string.get_something_fail, getString(R.string.room_list));
            }

            @Override
            public void onSuccess(List<Room> roomList) {
                // This relies on rooms already holding the two fixed entries, "allDevices" and
                // "shared2me", added in loadRooms. They are kept in front and the server
                // rooms follow from index 2.
                Room allDevicesRoom = rooms.get(0);
                Room sharedRoom = rooms.get(1);
                rooms.clear();
                rooms.add(allDevicesRoom);
                rooms.add(sharedRoom);
                rooms.addAll(roomList);
                // refreshRoomAdapter then moves the selection back to index 0.
                refreshRoomAdapter();
            }
        });
        addDestroyDisposable(disposable);
    }

    /**
     * The first call creates the adapter over rooms. Later calls notify the adapter and select
     * index 0 through onItemClick, which does nothing when index 0 is already selected. Both
     * branches read rooms.get(0), which loadRooms guarantees exists.
     */
    private void refreshRoomAdapter() {
        if (roomAdapter == null) {
            roomAdapter = new AvailableRoomListAdapter(rooms);
            roomListView.setAdapter(roomAdapter);
            // currentRoomName only titles the device list when showDeviceList creates it; later
            // titles come from showRoomDevices.
            currentRoomName = rooms.get(0).getRoomName();
            roomAdapter.setOnItemClickListener(this);
        } else {
            roomAdapter.notifyDataSetChanged();
            currentRoomName = rooms.get(0).getRoomName();
            onItemClick(roomAdapter, null, 0);
        }
    }

    @Override
    protected void initListeners() {
        themeIcon.setOnClickListener(this);
        msgBoxIcon.setOnClickListener(this);
        actionIcon.setOnClickListener(this);
        degreeText.setOnClickListener(this);
        roomSettingsIcon.setOnClickListener(this);
        voiceFab.setOnClickListener(this);
    }

    /**
     * Ignores taps until initData has set viewReady. The stored views are compared by reference,
     * while the popup and placeholder layouts are matched by id, since they are inflated later and
     * never kept in fields.
     */
    @Override
    public void onClick(View v) {
        if (!viewReady) {
            return;
        }
        if (v == themeIcon) {
            showThemeDialog();
        } else if (v == msgBoxIcon) {
            Intent intent = new Intent(getContext(), MessageTypeActivity.class);
            startActivity(intent);
        } else if (v == actionIcon) {
            showMenu();
        } else if (v == degreeText) {
            // The family status screen opens only after a weather response has been cached under
            // "result".
            if (App.cache.containsKey("result")) {
                Intent intent = new Intent(getContext(), FamilyStatusActivity.class);
                startActivity(intent);
            }
        } else if (v == roomSettingsIcon) {
            Intent intent = new Intent(getContext(), MyRoomActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.llAddFirstWifiDevice || v.getId() == R.id.llAddDevice) {
            dismissMenu();
            mListener.onAddDeviceClicked();
        } else if (v.getId() == R.id.llScanner) {
            dismissMenu();
            // Without the camera permission only a toast is shown, and no permission request is
            // made.
            if (!PermissionUtils.isGranted("android.permission.CAMERA")) {
                ToastUtils.showLong(R.string.need_permission, getString(R.string.permission_name_camera));
                return;
            }
            // Request code 1 is the value onActivityResult checks for a scan result.
            startActivityForResult(new Intent(getContext(), CaptureActivity.class), 1);
        } else if (v == voiceFab) {
            startActivity(new Intent(context, VoiceControlActivity.class));
        }
    }

    /**
     * Handles only scan results. result_type 1 carries the scanned text, which the server resolves
     * into a device name, type id and image for AddDeviceConfirmActivity. Type 2 shows the parse
     * failure toast, and any other type is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && data != null) {
            Bundle extras = data.getExtras();
            if (extras == null) return;
            if (extras.getInt("result_type") == 1) {
                String result = extras.getString("result_string");
                Disposable disposable = repository.getDeviceImage(result, new ResultCallbackAdapter<Map<String, String>, Throwable>() {

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        ToastUtils.showLong(R.string.parse_fail);
                    }

                    @Override
                    public void onSuccess(Map<String, String> resultMap) {
                        Intent intent = new Intent(context, AddDeviceConfirmActivity.class);
                        String deviceName = resultMap.get("deviceName");
                        String deviceTypeId = resultMap.get("deviceTypeId");
                        String image = resultMap.get("addDeviceImg");
                        // The device name from the server's reply is passed on under the key
                        // "mac".
                        intent.putExtra("mac", deviceName);
                        intent.putExtra("deviceTypeId", deviceTypeId);
                        intent.putExtra("image", image);
                        startActivity(intent);
                    }
                });
                addDestroyDisposable(disposable);


            } else if (extras.getInt("result_type") == 2) {
                showToast(R.string.parse_fail);
            }
        }
    }

    /**
     * Builds a new popup on each call. Measuring with UNSPECIFIED gives the content's natural
     * width before it is shown, so the x offset lines the popup's right edge up with the icon's
     * right edge: a 300 px menu under a 48 px icon is shifted 252 px left and 10 dp down.
     */
    private void showMenu() {
        View contentView = getLayoutInflater().inflate(R.layout.pop_menu_home, null, false);
        menuPopup = new PopupWindow(context);
        menuPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        menuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        menuPopup.setContentView(contentView);
        menuPopup.setFocusable(true);
        // The background drawable, together with setFocusable, lets a touch outside the popup
        // dismiss it.
        menuPopup.setBackgroundDrawable(new BitmapDrawable());
        menuPopup.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = menuPopup.getContentView().getMeasuredWidth();

        menuPopup.showAsDropDown(actionIcon, -width + actionIcon.getWidth(), ConvertUtils.dp2px(10));

        LinearLayout scannerLayout = contentView.findViewById(R.id.llScanner);
        LinearLayout addDeviceLayout = contentView.findViewById(R.id.llAddDevice);
        // Both items go to onClick, which closes the popup through dismissMenu before acting.
        scannerLayout.setOnClickListener(this);
        addDeviceLayout.setOnClickListener(this);
    }

    private void dismissMenu() {
        if (menuPopup != null) {
            menuPopup.dismiss();
        }
    }

    /**
     * Runs on the main thread. Operations aimed at a class are handled only when the event names
     * this class, but the switch that follows runs for every event, whatever class it names.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(MessageEvent event) {
        if (MessageEvent.isMatchCls(HomeFragment.this.getClass(), event)) {
            //通知刷新房间列表
            if (MessageEvent.isMatchOp("refreshRoomList", event)) {
                loadRoomList();
            } else if (MessageEvent.isMatchOp("refreshUnreadCount", event)) {
                // The unread count arrives as the event's int value.
                int count = event.getIntVal();
                if (count > 0) {
                    msgStatusIcon.setVisibility(View.VISIBLE);
                } else {
                    msgStatusIcon.setVisibility(View.INVISIBLE);
                }
            } else if (MessageEvent.isMatchOp("refreshScenesInHome", event)) {   //通知刷新HomePage的horizontalScenes
                // The int value is the position in the strip, and the string value is the
                // operation.
                int position = event.getIntVal();
                String operate = event.getStrVal();
                if ("reloadSceneData".equals(operate)) {
                    loadScenes();
                } else {
                    // With an empty scene list a full refresh is used, and so is "del". "ins" and
                    // "mod" use the index sent with the event. Scenes gone from sceneModes leave
                    // the strip first.
                    horizontalScenes.retainAll(sceneModes);
                    if (sceneModes.isEmpty()) {
                        sceneAdapter.notifyDataSetChanged();
                    } else {
                        if ("del".equals(operate)) {
                            sceneAdapter.notifyDataSetChanged();
                        } else if ("ins".equals(operate)) {
                            sceneAdapter.notifyItemInserted(position);
                        } else if ("mod".equals(operate)) {
                            sceneAdapter.notifyItemChanged(position);
                        }
                    }
                }
            } else if (MessageEvent.isMatchOp("refreshShareDevices", event)) {
                // Shared devices are reloaded only while the shared entry is the one selected.
                if (selectedRoomIndex == 1) {
                    loadSharedDevices();
                }
            } else if (MessageEvent.isMatchOp("refreshUserDevices", event)) {
                // Ends a loading spinner, passes the device list to the host when it holds any
                // devices, and redraws the list if it has been built.
                hideLoading();
                if (deviceAdapter != null) {
                    if (devices.size() > 0) {
                        mListener.onDevicesUpdated(devices, hasMorePages);
                    }
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        }

        String operation = event.getOperation();
        switch (operation) {
            // Moves the selection to all devices and reloads the device list from page 0.
            case "refreshUserDeviceListInHome":
                onItemClick(roomAdapter, null, 0);
                reloadDevices();
                break;
        }
    }


    /**
     * Releases the location client along with the view; only initData creates a new one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.onDestroy();
            locationClient = null;
            locationListener = null;
        }
    }

    /**
     * Resets paging, selects all devices, and reruns initData. The header animation ends after
     * 1200 ms whether or not the requests have finished.
     */
    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        pageIndex = 0;
        onItemClick(roomAdapter, null, 0);
        initData();
        refreshLayout.finishRefresh(1200);
    }

    /**
     * Shows themeIds in a full-screen dialog with a transparent window background. A tap applies
     * the name in themeNames at the same position and stores it, so the next initView starts with
     * that theme.
     */
    private void showThemeDialog() {
        AppCompatDialog dialog = new AppCompatDialog(context);
        View contentView = getLayoutInflater().inflate(R.layout.dialog_choose_theme, null);
        ImageView closeView = contentView.findViewById(R.id.ivClose);
        RecyclerView themeRecycler = contentView.findViewById(R.id.themeRcv);
        themeRecycler.setLayoutManager(new LinearLayoutManager(context));
        ThemeListAdapter listAdapter = new ThemeListAdapter(themeIds);
        themeRecycler.setAdapter(listAdapter);
        dialog.setContentView(contentView);
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new BitmapDrawable());
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        listAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                String themeName = themeNames.get(position);
                applyTheme(themeName);
                // Stored under "themeName", the key initView reads.
                App.prefs.put("themeName", themeName);
                dialog.dismiss();
            }
        });
    }

    /**
     * Called after devices were removed, and relies on devices already being updated. It records
     * the deletion in App.cache under "onDeviceDeleted". With all devices selected,
     * availableDevices is copied from devices; otherwise the selection moves to the all-devices
     * room, which shows devices as well.
     */
    public void onDevicesRemoved() {
        App.cache.put("onDeviceDeleted", true);
        if (selectedRoomIndex == 0) {
            availableDevices.clear();
            availableDevices.addAll(devices);
            deviceAdapter.notifyDataSetChanged();
        } else {
            onItemClick(roomAdapter, null, 0);
        }
    }

    /**
     * Appends one page, recomputes hasMorePages, and switches between the list and the
     * placeholder. If totalPages is missing from the cache it counts as 0, so paging stops;
     * pageIndex 0 with totalPages 1 also gives false.
     */
    private void onDevicesLoaded(List<DeviceInfos> deviceInfos) {
        if (deviceInfos != null) {
            devices.addAll(deviceInfos);
        }

        int totalPages = 0;
        if (App.cache.containsKey("totalPages")) {
            totalPages = (int) App.cache.get("totalPages");
        }

        hasMorePages = pageIndex + 1 < totalPages;
        if (devices.size() > 0) {
            // availableDevices takes the whole of devices, so the list shown after a page load is
            // the all-devices list.
            availableDevices.clear();
            availableDevices.addAll(devices);
            showDeviceList();
        } else {
            showAddDeviceView();
        }

        // The host is notified after every page, even when the list is empty.
        mListener.onDevicesUpdated(devices, hasMorePages);
        mListener.onDeviceCountChanged();
    }

    /**
     * Hides the placeholder and restores the white card background. On first use it creates the
     * list container and device adapter; after that it only shows the container and notifies the
     * adapter.
     */
    private void showDeviceList() {
        if (addDeviceView != null && addDeviceView.getVisibility() == View.VISIBLE) {
            addDeviceView.setVisibility(View.GONE);
            rightSideContent.setBackgroundResource(R.drawable.white_bg_corner_5);
        }

        if (deviceListContainer == null) {
            deviceListContainer = getLayoutInflater().inflate(R.layout.fragment_home_available_device, rightSideContent, false);
            rightSideContent.addView(deviceListContainer);

            roomNameText = deviceListContainer.findViewById(R.id.tvRoomName);
            roomNameText.setText(currentRoomName);

            RecyclerView recyclerView = deviceListContainer.findViewById(R.id.lvDeviceList);

            deviceAdapter = new AvailableDeviceListAdapter(availableDevices, context);
            // showRoomDevices later fills this empty view with a room-specific explanation.
            View emptyView = getLayoutInflater().inflate(R.layout.view_room_no_device, null);
            deviceAdapter.setEmptyView(emptyView);

            DividerItemDecoration itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.gray_divider_vertical);
            if (drawable != null) {
                itemDecoration.setDrawable(drawable);
                // The divider is added only when its drawable loads.
                recyclerView.addItemDecoration(itemDecoration);
            }
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            recyclerView.setAdapter(deviceAdapter);
            deviceAdapter.setOnItemClickListener(this);
            deviceAdapter.setOnItemChildClickListener(this);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Direction 1 asks whether the list can still scroll toward its end.
                        // The next page is requested only when it is idle and cannot, and only
                        // while the first room is selected.
                        if (!recyclerView.canScrollVertically(1)) {
                            if (selectedRoomIndex == 0) {
                                loadNextPage();
                            }
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }


            });
        } else {
            deviceListContainer.setVisibility(View.VISIBLE);
            deviceAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Inflates the placeholder once and adds it to the right-side frame; later calls only toggle
     * visibility. The device list is made INVISIBLE rather than removed, so showDeviceList can
     * show it again, and the transparent background here pairs with the white one set there.
     */
    private void showAddDeviceView() {
        if (addDeviceView == null) {
            addDeviceView = getLayoutInflater().inflate(R.layout.fragment_home_add_device, null);
            LinearLayout addFirstDeviceLayout = addDeviceView.findViewById(R.id.llAddFirstWifiDevice);
            addFirstDeviceLayout.setOnClickListener(HomeFragment.this);
            rightSideContent.addView(addDeviceView);
        }
        rightSideContent.setVisibility(View.VISIBLE);
        rightSideContent.setBackgroundColor(Color.TRANSPARENT);
        if (deviceListContainer != null) {
            deviceListContainer.setVisibility(View.INVISIBLE);
        }
        addDeviceView.setVisibility(View.VISIBLE);
    }

    /**
     * Starts paging over from page 0 with an empty list, so the next response counts as the first
     * page.
     */
    private void reloadDevices() {
        pageIndex = 0;
        devices.clear();
        requestDevicePage();
    }

    /**
     * When hasMorePages is set, advances pageIndex by one and requests that page, which
     * onDevicesLoaded appends to devices.
     */
    public void loadNextPage() {
        if (hasMorePages) {
            pageIndex += 1;
            requestDevicePage();
        }
    }

    /**
     * Requests the page at the current pageIndex. On failure only a toast is shown and devices is
     * left unchanged.
     */
    private void requestDevicePage() {
        Disposable disposable = repository.getDeviceList(pageIndex, pageSize, new NetworkErrorCallback<List<DeviceInfos>, Throwable>() {
            @Override
            public void onError(Throwable error) {
                ToastUtils.showLong(R.string.get_device_info_fail);
            }

            @Override
            public void onSuccess(List<DeviceInfos> deviceInfos) {
                onDevicesLoaded(deviceInfos);
            }
        });
        addDestroyDisposable(disposable);
    }

    @Override
    public void onDeviceRenamed(String deviceName, int position) {
        // position indexes the shown availableDevices; the same device in devices is found by
        // deviceName (DeviceInfos.equals) for the device tab.
        DeviceInfos renamed = availableDevices.get(position);
        renamed.setCustomName(deviceName);
        // The shown row is redrawn at once, before devices is checked.
        deviceAdapter.notifyItemChanged(position);
        int index = devices.indexOf(renamed);
        if (index >= 0) {
            devices.get(index).setCustomName(deviceName);
            // The host receives the index in devices, the list it was given through
            // onDevicesUpdated.
            mListener.onDeviceRenamed(index);
        }
    }

    /**
     * Fills availableDevices for the selected room, treating a null list as empty. An empty
     * all-devices room brings back the add-device placeholder. Any other room keeps the list view,
     * and when that room is empty, the empty view's text is picked by room id.
     */
    private void showRoomDevices(List<DeviceInfos> deviceInfos) {
        Room room = rooms.get(selectedRoomIndex);
        if (roomNameText != null) {
            roomNameText.setText(room.getRoomName());
        }
        availableDevices.clear();
        if (deviceInfos != null && deviceInfos.size() > 0) {
            availableDevices.addAll(deviceInfos);
        }
        if (availableDevices.isEmpty() && room.getId().equals("allDevices")) {//去添加设备界面
            showAddDeviceView();
        } else {
            if (addDeviceView != null && addDeviceView.getVisibility() == View.VISIBLE) {
                addDeviceView.setVisibility(View.GONE);
            }

            if (deviceListContainer == null) {
                // showDeviceList builds the container and adapter the first time, so deviceAdapter
                // is non-null in the empty-list branch below.
                showDeviceList();
            } else {
                deviceListContainer.setVisibility(View.VISIBLE);
                deviceAdapter.notifyDataSetChanged();
            }

            if (availableDevices.isEmpty()) {
                TextView explain = deviceAdapter.getEmptyView().findViewById(R.id.explain);
                int resId;
                switch (room.getId()) {
                    case "allDevices":
                        resId = R.string.has_not_bind_device_yet;
                        break;
                    case "shared2me":
                        resId = R.string.there_is_no_one_share_device_with_you;
                        break;
                    default:
                        resId = R.string.this_room_has_not_add_any_device;
                        break;
                }
                explain.setText(resId);
            }
        }
    }

    /**
     * One handler serves three adapters, told apart by reference. In the room column, a tap on the
     * position already selected does nothing. Otherwise the check mark moves, both rows are
     * redrawn, and the device source is chosen by room id: the cached devices, the shared list, or
     * a server request for that room.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (!viewReady) {
            return;
        }

        if (adapter == roomAdapter) {
            if (selectedRoomIndex != position) {
                if (selectedRoomIndex < rooms.size()) {//防止reload界面的时候越界
                    rooms.get(selectedRoomIndex).setChecked(false);
                }

                Room currentRoom = rooms.get(position);
                currentRoom.setChecked(true);

                // The old index is notified before selectedRoomIndex changes, so both the old and
                // the new row redraw.
                adapter.notifyItemChanged(selectedRoomIndex);
                adapter.notifyItemChanged(position);

                selectedRoomIndex = position;

                if (currentRoom.getId().equals("allDevices")) {
                    showRoomDevices(devices);
                } else if (currentRoom.getId().equals("shared2me")) {
                    loadSharedDevices();
                } else {
                    loadRoomDevices(currentRoom.getId());
                }
            }
        } else if (adapter == deviceAdapter) {
            // position indexes availableDevices, the list this adapter shows.
            DeviceInfos deviceInfos = availableDevices.get(position);
            Intent intent = new Intent(getContext(), DeviceOperationActivity.class);
            intent.putExtra("deviceInfos", deviceInfos);
            if (rooms.get(selectedRoomIndex).getId().equals("shared2me")) {
                // Devices opened from the shared entry get canShare false.
                intent.putExtra("canShare", false);
            }
            startActivity(intent);
        } else if (adapter == sceneAdapter) {
            // A scene with no name is ignored, and one named like the header text opens
            // SceneActivity. Any other scene runs on tap only if it has an id and carries the
            // manual condition literal; a missing id or condition shows the no-device toast
            // instead.
            SceneMode sceneMode = horizontalScenes.get(position);
            if (sceneMode.getSceneName() == null) return;
            if (getString(R.string.scene).equals(sceneMode.getSceneName())) {
                startActivity(new Intent(context, SceneActivity.class));
            } else {
                if ((sceneMode.getId() == null) || (sceneMode.getConditionName() == null)) {
                    ToastUtils.showLong(R.string.this_scene_has_not_bind_any_devivce);
                } else {
                    if ("手动执行".equals(sceneMode.getConditionName())) {
                        executeScene(sceneMode.getId());
                    }
                }
            }
        }
    }

    /**
     * One specific server error message maps to the no-device toast; any other failure shows the
     * generic execute failure.
     */
    private void executeScene(String id) {
        Disposable disposable = repository.performScene(id, new ResultCallbackAdapter<String, Throwable>() {

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if ("设备任务不存在".equals(e.getMessage())) {
                    ToastUtils.showLong(R.string.this_scene_has_not_bind_any_devivce);
                } else {
                    ToastUtils.showLong(R.string.execute_fail);
                }
            }

            @Override
            public void onSuccess(String s) {
                ToastUtils.showLong(R.string.executed);
            }

        });
        addDestroyDisposable(disposable);
    }


    /**
     * Shows the devices of a server room. On failure the room is shown as empty before the toast.
     */
    private void loadRoomDevices(String id) {
        Disposable disposable = repository.getDevicesInRoom(id, new ResultCallbackAdapter<List<DeviceInfos>, Throwable>() {

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                showRoomDevices(null);
                ToastUtils.showLong(R.string.get_something_fail, getString(R.string.device_list));
            }

            @Override
            public void onSuccess(List<DeviceInfos> deviceInfos) {
                showRoomDevices(deviceInfos);
            }
        });
        addDestroyDisposable(disposable);
    }

    /**
     * Asks for devices shared with the current user and unwraps each share record to its device. A
     * null list is shown as an empty room.
     */
    private void loadSharedDevices() {
        Disposable disposable = repository.getSharedDevices(App.currentUser.getUserId(), new ResultCallbackAdapter<List<ShareDevices>, Throwable>() {

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                showRoomDevices(null);
                ToastUtils.showLong(R.string.get_something_fail, getString(R.string.shared_device_list));
            }

            @Override
            public void onSuccess(List<ShareDevices> shareDevices) {
                if (shareDevices == null) {
                    showRoomDevices(null);
                } else {
                    List<DeviceInfos> deviceInfos = new ArrayList<>(shareDevices.size());
                    for (ShareDevices sd : shareDevices) {
                        deviceInfos.add(sd.getDevice());
                    }
                    showRoomDevices(deviceInfos);
                }
            }

        });
        addDestroyDisposable(disposable);
    }

    /**
     * Only the device-name view reacts, and not in the shared entry, so shared devices cannot be
     * renamed from this screen.
     */
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        if (view.getId() == R.id.tvDeviceName) {
            Room room = rooms.get(selectedRoomIndex);
            if (room.getId().equals("shared2me")) {
                return;
            }

            DeviceInfos deviceInfos = availableDevices.get(position);

            String text = deviceInfos.getCustomName();
            DialogHelper.showInputDialog(getLayoutInflater(), R.string.modify_device_name,
                    R.string.set_device_name, text, 12, R.string.confirm, R.string.cancel, new DialogHelper.InputTextProvider() {
                        // Returns a prompt text for empty input, an error text for rejected input,
                        // and an empty string once the update has been started.
                        @Override
                        public String getText(View view) {
                            EditText editText = (EditText) view;
                            String content = editText.getText().toString().trim();
                            if (content.isEmpty()) {
                                return getString(R.string.set_device_name);
                            } else {
                                // Accepts one or more word characters or CJK ideographs in U+4E00
                                // to U+9FA5, and the lookbehind rejects a trailing underscore:
                                // "lamp_2" passes, while "lamp_" and "lamp-2" fail. The device id,
                                // new name, position and this fragment go to the repository, and
                                // onSuccess does nothing here.
                                if (Pattern.matches("^[\\w\\u4e00-\\u9fa5]+(?<!_)$", content)) {
                                    Disposable disposable = repository.updateCustomName(deviceInfos.getDeviceId(), content, position, HomeFragment.this, new NetworkErrorCallback<Boolean, Throwable>() {
                                        @Override
                                        public void onError(Throwable error) {
                                            ToastUtils.showLong(R.string.modify_fail);
                                        }

                                        @Override
                                        public void onSuccess(Boolean aBoolean) {
                                        }
                                    });
                                    addDestroyDisposable(disposable);
                                    return "";
                                } else {
                                    return getString(R.string.maybe_contains_special_symbol_retry_please);
                                }

                            }
                        }

                    });
        }
    }

    /**
     * Lets the host show or hide the voice button through the FloatingActionButton show and hide
     * calls.
     */
    public void setFabVisible(boolean visibility) {
        if (visibility) {
            voiceFab.show();
        } else {
            voiceFab.hide();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    /**
     * Implemented by the host activity and required in onAttach. It receives the device list with
     * its paging state, along with add-device requests, renamed devices and device-count changes.
     */
    public interface OnFragmentInteractionListener {
        void onAddDeviceClicked();

        void onDeviceCountChanged();

        /**
         * position indexes the devices list last sent through onDevicesUpdated.
         */
        void onDeviceRenamed(int position);

        /**
         * hasMorePages tells whether loadNextPage can fetch another page.
         */
        void onDevicesUpdated(List<DeviceInfos> devices, boolean hasMorePages);
    }
}
