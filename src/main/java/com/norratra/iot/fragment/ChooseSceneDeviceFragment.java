/*
 * Lists devices that can be added as scene actions, leaving out the ones already chosen, and
 * reports the clicked device's name to the host through OnChooseDeviceListener. The full device
 * list is kept in App.cache under "sceneDeviceList". The server is asked only when that entry is
 * missing, and the result is written back there. Devices stored under "choosedSceneDeviceList" are
 * removed from the shown list, both on the cached path and after a fetch. The clicked index is
 * also stored in the static selectedPosition.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.norratra.iot.R;
import com.norratra.iot.adapter.ChooseSceneDeviceAdapter;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.entity.DeviceInfos;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择设备
 */

public class ChooseSceneDeviceFragment extends BaseFragment implements View.OnClickListener, BaseQuickAdapter.OnItemClickListener {
    private RecyclerView recycler;
    private TextView ifMeetText;


    private ChooseSceneDeviceFragment.OnChooseDeviceListener listener;

    private ChooseSceneDeviceAdapter adapter;

    /**
     * Index into the filtered devices list, not allDevices, so it matches the full list only when
     * no device was removed.
     */
    public static int selectedPosition;
    /**
     * Backing list for the adapter: allDevices minus the already-chosen devices. It is changed in
     * place so the adapter sees updates.
     */
    private List<DeviceInfos> devices = new ArrayList<>();
    /**
     * After a cache hit or a fetch, this is the same list object stored under "sceneDeviceList".
     */
    private List<DeviceInfos> allDevices = new ArrayList<>();
    private TextView egText;
    private CloudApi repository = ApiService.getInstance();

    public static ChooseSceneDeviceFragment newInstance() {
        ChooseSceneDeviceFragment fragment = new ChooseSceneDeviceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recycler = rootView.findViewById(R.id.caseTypeRcv);
        ifMeetText = rootView.findViewById(R.id.ifMeetTheCondition);
        egText = rootView.findViewById(R.id.eg);
        recycler.setLayoutManager(new LinearLayoutManager(context));
    }

    @Override
    protected void initData() {
        setTitleById(R.string.choose_device);
        ifMeetText.setText(R.string.execute_the_smart_device);
        egText.setText(R.string.eg_execute_close_curtain);

        boolean hasData = false;
        //设备列表从缓存中获取，初始化第一次进入调用接口获取设备列表
        if (App.cache.containsKey("sceneDeviceList")) {
            hasData = true;
            // The cast assumes the entry holds a List of DeviceInfos. devices gets copies of the
            // references, so the removals below leave the cached list untouched.
            allDevices = (List<DeviceInfos>) App.get("sceneDeviceList");
            devices.clear();
            devices.addAll(allDevices);
        }

        // removeAll relies on DeviceInfos equality, so a chosen device drops out only if it
        // compares equal to an entry here.
        if (devices.size() > 0 && App.cache.containsKey("choosedSceneDeviceList")) {
            List<DeviceInfos> list = (List<DeviceInfos>) App.get("choosedSceneDeviceList");
            devices.removeAll(list);
        }

        adapter = new ChooseSceneDeviceAdapter(devices);
        // The empty view with the no-supported-device message shows whenever devices is empty,
        // including while the first fetch is pending.
        View emptyView = getLayoutInflater().inflate(R.layout.layout_content_empty, null);
        ((TextView) emptyView.findViewById(R.id.tvTips)).setText(R.string.you_has_not_device_supporting_smart_scene);
        adapter.setEmptyView(emptyView);
        recycler.setAdapter(adapter);

        // A fetch happens only when nothing was cached. A cache entry, even an empty one, prevents
        // the request.
        if (!hasData && devices.isEmpty()) {
            loadDevices();
        }
        initListeners();
    }

    private void loadDevices() {
        addDestroyDisposable(repository.getAllDevices(new ResultCallbackAdapter<List<DeviceInfos>, Throwable>() {

            @Override
            public void onSuccess(List<DeviceInfos> devicesInfo) {
                // Both lists are refilled in place. A null response leaves them empty and still
                // caches the empty list, so later visits skip the fetch.
                devices.clear();
                allDevices.clear();
                if (devicesInfo != null) {
                    devices.addAll(devicesInfo);
                }
                allDevices.addAll(devices);
                // The unfiltered list is cached so that later visits can filter it again against
                // the chosen devices current at that time.
                App.cache.put("sceneDeviceList", allDevices);
                if (devices.size() > 0 && App.cache.containsKey("choosedSceneDeviceList")) {
                    List<DeviceInfos> list = (List<DeviceInfos>) App.get("choosedSceneDeviceList");
                    devices.removeAll(list);
                }
                // The adapter holds the devices list, so one full refresh shows the new rows.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                // The device-list name is formatted into the generic load-failure message.
                ToastUtils.showLong(R.string.get_something_fail, getString(R.string.device_list));
            }
        }));
    }

    @Override
    protected void initListeners() {
        adapter.setOnItemClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_choose_scene_condition;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnChooseDeviceListener fails at attach time with a
        // RuntimeException.
        if (context instanceof ChooseSceneDeviceFragment.OnChooseDeviceListener) {
            listener = (ChooseSceneDeviceFragment.OnChooseDeviceListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The position comes from the adapter built on devices, so the lookup is done there, and
        // only the device name is passed on.
        selectedPosition = position;
        listener.onDeviceChosen(devices.get(position).getDeviceName());
    }

    @Override
    public void onLeftTopClick(View view) {
        super.onLeftTopClick(view);
        listener.onBack();
    }

    /**
     * Implemented by the host activity to receive the chosen device name or a request to go back.
     */
    public interface OnChooseDeviceListener {
        /**
         * 选择了某个设备动作回调
         *
         * @param deviceName 设备名称
         */
        void onDeviceChosen(String deviceName);

        /**
         * 返回上一个页面
         */
        void onBack();
    }
}
