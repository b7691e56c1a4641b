/*
 * Shows, in one RecyclerView, either the users the current user shares devices with (action
 * "sharedManager") or the users who share devices with the current user (action
 * "acceptedManager"). Each user row can be expanded into its shared devices or deleted. The flat
 * items list mixes user rows (view type 0) and device rows (view type 1), and an expanded user's
 * devices sit directly after it. expandedDevices caches each user's device list under the other
 * user's id. Loading, expanding and deleting all run through CloudApi callbacks that edit items in
 * place, notify the adapter by position, and release the itemBusy flag so the next click is
 * handled.
 */
package com.norratra.iot.fragment;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.norratra.iot.R;
import com.norratra.iot.adapter.ShareUserDeviceAdapter;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.entity.DeviceInfos;
import com.norratra.iot.entity.IViewType;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.entity.ShareUserInfo;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 共享用户、接受用户
 */
public class ShareUserManagerFragment
        extends BaseFragment
        implements BaseQuickAdapter.OnItemChildClickListener,
        BaseQuickAdapter.OnItemClickListener {

    /**
     * Remote API for the user list, each user's device list and share deletion; each call's
     * returned handle is passed to addDestroyDisposable.
     */
    private CloudApi shareService = ApiService.getInstance();
    private RecyclerView recyclerView;
    private ShareUserDeviceAdapter adapter;

    /**
     * The adapter is built on this list, and the code edits it in place and then notifies the
     * adapter of the same positions, so every list change must stay paired with its notify call.
     */
    private List<IViewType> items = new ArrayList<>();
    //防止连续多次点击
    private boolean itemBusy;
    //展开的共享用户及其设备
    private Map<String, List<DeviceInfos>> expandedDevices = new ArrayMap<>();

    /**
     * Either "sharedManager" or "acceptedManager"; it chooses the loader, the empty-view text, and
     * which id field names the other user.
     */
    private String action;

    /**
     * Stores the mode in the arguments so that onCreate reads it back into action.
     */
    public static ShareUserManagerFragment newInstance(String action) {
        ShareUserManagerFragment fragment = new ShareUserManagerFragment();
        Bundle args = new Bundle();
        args.putString("action", action);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments()!=null) {
            action = getArguments().getString("action");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_share_user_device_manager;
    }

    @Override
    protected void initView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.userRcv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        clearContentPadding();
    }

    @Override
    protected void initData() {
        // With an unknown or missing action no request is made and the adapter is never created.
        if ("sharedManager".equals(action)) {
            loadSharedUsers();
        }else if ("acceptedManager".equals(action)) {
            loadAcceptedUsers();
        }
        initListeners();
    }

    // 查看向我共享的用户
    private void loadAcceptedUsers() {
        // Fetches the users sharing with the current user; success and error both end in
        // refreshList, so the adapter and its empty view exist even when the request fails.
        addDestroyDisposable(shareService.getShareUserDetails(App.currentUser.getUserId(), new ResultCallbackAdapter<List<ShareUserInfo>, Throwable>() {
            @Override
            public void onSuccess(List<ShareUserInfo> data) {
                items.clear();
                // A null result leaves the list empty, which shows the empty view.
                if (data != null) {
                    for (ShareUserInfo user : data) {
                        user.setViewType(0);
                        user.setBindUserId(App.currentUser.getUserId());//没有角色的信息，只能来自当前用户
                        items.add(user);
                    }
                }
                refreshList();
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                refreshList();
                ToastUtils.showLong(R.string.get_something_fail, getString(R.string.shared_user_list));
            }
        }));
    }


    // 查看我分享的用户
    private void loadSharedUsers() {
        // Mirror of loadAcceptedUsers for the users the current user shares with; here the current
        // user is the sharer, so shareUserId is filled in and bindUserId names the other user.
        addDestroyDisposable(shareService.getShareUsers(App.currentUser.getUserId(), new ResultCallbackAdapter<List<ShareUserInfo>, Throwable>() {
            @Override
            public void onSuccess(List<ShareUserInfo> data) {
                items.clear();
                if (data != null) {
                    for (ShareUserInfo user : data) {
                        user.setViewType(0);
                        user.setShareUserId(App.currentUser.getUserId());//没有角色的信息，只能来自当前用户
                        items.add(user);
                    }
                }
                refreshList();
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                refreshList();
                ToastUtils.showLong(R.string.get_something_fail, getString(R.string.been_shared_user_list));
            }
        }));
    }

    @Override
    protected void initListeners() {

    }

    /**
     * Does nothing before the first load has built the adapter or while the list is empty;
     * otherwise it flips the adapter's edit flag.
     */
    public void toggleEditMode() {
        if (adapter != null && items.size() > 0) {
            adapter.setEditMode(!adapter.isEditMode());
        }
    }

    // 更新数据
    private void refreshList() {
        // The first call builds the adapter on items, binds it and sets up the empty view, whose
        // explanation depends on the mode; later calls only redraw the list.
        if (adapter == null) {
            adapter = new ShareUserDeviceAdapter(items);
            adapter.bindToRecyclerView(recyclerView);
            adapter.setEmptyView(R.layout.view_no_device);
            View view = adapter.getEmptyView();
            TextView explain = (TextView) view.findViewById(R.id.explain);
            TextView addition = (TextView) view.findViewById(R.id.addition);
            explain.setText("acceptedManager".equals(action) ? R.string.there_is_no_one_share_device_with_you
                    : R.string.has_not_share_device_with_others);
            addition.setText(R.string.you_can_share_device_with_family_and_friend_so_that_they_can_control_device_as_you);
            adapter.setOnItemClickListener(this);
            adapter.setOnItemChildClickListener(this);
            recyclerView.setAdapter(adapter);
            LogUtils.d(action);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Every path below releases the busy flag, either directly or in the loadDevices callback,
        // so a second tap is ignored while a device request is pending.
        if (itemBusy || App.isRapidClick()) {
            return;
        }
        itemBusy = true;
        // May be null when the row's view is not on screen; the collapse branch then animates from
        // rotation 0.
        ImageView indicator = (ImageView) adapter.getViewByPosition(position, R.id.indicator);
        IViewType item = items.get(position);
        if (item.getViewType() == 0) {
            ShareUserInfo shareUserInfo = (ShareUserInfo) item;
            // 对方用户的id
            String userId = "sharedManager".equals(action) ? shareUserInfo.getBindUserId() : shareUserInfo.getShareUserId();
            // userId is the other party: bindUserId when the current user is the sharer,
            // shareUserId otherwise, matching the keys that loadDevices and deleteShare use.
            if (shareUserInfo.isOn()) {
                // 收缩
                // 小箭头旋转
                ObjectAnimator.ofFloat(indicator, "rotation", indicator != null ? indicator.getRotation() : 0, 0).setDuration(200).start();
                if (expandedDevices.containsKey(userId)) {
                    List<DeviceInfos> devices = expandedDevices.get(userId);// 分享的多个设备
                    // Always removes index position + 1 because the following rows shift up. For a
                    // user at 2 with 3 cached devices, index 3 is removed three times and the
                    // range starting at 3 with count 3 is notified. The cached list length must
                    // equal the number of rows shown.
                    for (int i = 0; i < devices.size(); i++) {
                        // 一个设备删除一个
                        items.remove(position + 1);
                    }
                    this.adapter.notifyItemRangeRemoved(position + 1, devices.size());
                }
                shareUserInfo.toggle();
                itemBusy = false;
            } else {
                // 展开
                //小箭头旋转
                ObjectAnimator.ofFloat(indicator, "rotation", 0, 90).setDuration(200).start();
                if (expandedDevices.containsKey(userId)) {
                    // 有缓存数据
                    List<DeviceInfos> devices = expandedDevices.get(userId);
                    // Cached devices go back directly after the user row, the same slots the
                    // collapse branch clears.
                    items.addAll(position + 1, devices);
                    this.adapter.notifyItemRangeInserted(position + 1, devices.size());
                    shareUserInfo.toggle();
                    itemBusy = false;
                } else {
                    // 没有缓存数据，先获取网络
                    loadDevices(position, shareUserInfo);
                }
            }
        } else {
            itemBusy = false;
        }
    }

    // 加载网络数据
    private void loadDevices(int position, ShareUserInfo item) {
        // Requests the devices shared between the row's sharer and bound user; the row is toggled
        // open only when data arrives, so a null result leaves it closed.
        addDestroyDisposable(shareService.getShareDevices(item.getShareUserId(),
                item.getBindUserId(), new ResultCallbackAdapter<List<DeviceInfos>, Throwable>() {
            @Override
            public void onSuccess(List<DeviceInfos> data) {
                if (data != null) {
                    // Marking each device as type 1 lets the click handlers tell device rows from
                    // user rows.
                    for (DeviceInfos device : data) {
                        device.setViewType(1);
                    }
                    // 分享的多个设备
                    List<DeviceInfos> devices = data;
                    // Caches the list under the other user's id, the same key that onItemClick and
                    // deleteShare derive from action.
                    if ("sharedManager".equals(action)) {
                        expandedDevices.put(item.getBindUserId(), devices);
                    } else {
                        expandedDevices.put(item.getShareUserId(), devices);
                    }
                    item.toggle();
                    items.addAll(position + 1, devices);
                    adapter.notifyItemRangeInserted(position + 1, devices.size());
                }
                // Released after success or null data; onError releases it too.
                itemBusy = false;
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                itemBusy = false;
                ToastUtils.showLong(R.string.get_something_fail, getString(R.string.shared_device_list));
            }
        }));
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        if (itemBusy || App.isRapidClick()) {
            return;
        }
        itemBusy = true;
        IViewType item = items.get(position);
        // Only the delete child view is handled; any other child click just releases the busy
        // flag.
        if (item.getViewType() == 1 && view.getId() == R.id.delete) {
            // 设备数据，向上查找其所属的共享用户
            ShareUserInfo parent = null;
            int index = 0;
            // Device rows follow their own user directly, so the nearest user row at or above
            // position is the owner, and index keeps that row's position for deleteShare.
            for (int i = position; i > -1; i--) {
                if (items.get(i) instanceof ShareUserInfo) {
                    parent = (ShareUserInfo) items.get(i);
                    index = i;
                    break;
                }
            }
            // Without an owner row there are no ids to send, so the click is dropped.
            if (parent == null) {
                itemBusy = false;
                return;
            }
            DeviceInfos deviceInfos = (DeviceInfos) item;
            // The request carries view type 1 and one device name, which makes deleteShare take
            // the single-device path.
            ShareUserInfo shareUserInfo = new ShareUserInfo();
            shareUserInfo.setViewType(item.getViewType());
            shareUserInfo.setShareUserId(parent.getShareUserId());
            shareUserInfo.setBindUserId(parent.getBindUserId());
            // 只删除这一个设备
            List<String> deviceNames = new ArrayList<>(1);//减小开辟的空间
            deviceNames.add(deviceInfos.getDeviceName());
            shareUserInfo.setDeviceNames(deviceNames);
            deleteShare(shareUserInfo, position, index);
        } else if (item.getViewType() == 0 && view.getId() == R.id.delete){
            ShareUserInfo shareUserInfo = (ShareUserInfo)item;
            // A user-level request has view type 0 and no device names; parent is -1 because the
            // user path never reads it.
            ShareUserInfo userInfo = new ShareUserInfo();
            userInfo.setViewType(item.getViewType());
            userInfo.setShareUserId(shareUserInfo.getShareUserId());
            userInfo.setBindUserId(shareUserInfo.getBindUserId());
            // 用户删除，用户所有分享设备也全部删除（需要对应角色）
            deleteShare(userInfo, position, -1);
        } else {
            itemBusy = false;
        }
    }


    private void deleteShare(final ShareUserInfo shareUserInfo, final int position, final int parent) {
        // The list changes only after the server confirms the deletion; on error it stays as it
        // was and a toast is shown.
        addDestroyDisposable(shareService.deleteShare(shareUserInfo, new ResultCallbackAdapter<List<String>, Throwable>() {
            @Override
            public void onSuccess(List<String> data) {
                // 共享用户信息（外层ShareUserInfo或者共享设备DeviceInfos）
                String userId = "sharedManager".equals(action) ? shareUserInfo.getBindUserId()
                        : shareUserInfo.getShareUserId();

                if (shareUserInfo.getViewType() == 0) {
                    // 删除一个用户所有设备
                    List<DeviceInfos> devices = null;
                    int removed = 0;
                    // Drops the cache entry and removes up to its size of the non-user rows that
                    // follow. A collapsed user has another user row or nothing after it, so
                    // removed stays 0. For a user at 1 expanded with 2 devices, index 2 is removed
                    // twice, then index 1, and the range starting at 1 with count 3 is notified.
                    if (expandedDevices.containsKey(userId) &&
                            (devices = expandedDevices.remove(userId)) != null) {
                        int size = devices.size();
                        for (int i = 0; i < size; i++) {
                            // 只删除紧跟在该用户后面的设备项
                            if (items.size() >= 2 && position + 1 < items.size()
                                    && !(items.get(position + 1) instanceof ShareUserInfo)) {
                                items.remove(position + 1);
                                removed++;
                            } else {
                                break;
                            }
                        }
                    }
                    // 删除共享用户
                    items.remove(position);
                    adapter.notifyItemRangeRemoved(position, removed + 1);
                    //通知HomeFragment更新共享设备
                    EventBus.getDefault().post(new MessageEvent(HomeFragment.class, "refreshShareDevices"));
                } else if (shareUserInfo.getViewType() == 1) {
                    // 共享用户删除各自设备
                    DeviceInfos deviceInfos = (DeviceInfos) items.remove(position);
                    // The cached list holds the same DeviceInfos instances that were inserted into
                    // items, so the deleted device also leaves the cache and a later expand will
                    // not show it.
                    expandedDevices.get(userId).remove(deviceInfos);
                    adapter.notifyItemRemoved(position);

                    //更新共享设备的数量
                    ShareUserInfo shareUserParent = (ShareUserInfo) items.get(parent);
                    // 最后一个设备，共享用户没有展开的设备，只删除共享用户
                    if (shareUserParent.getDeviceShareCount() > 1) {
                        // parent is still the owner's index after the device row is removed,
                        // because the owner sits above position. A count above 1 is lowered by one
                        // and the row redrawn; at 1 the last shared device is gone, so the user
                        // row and its cache entry go too.
                        shareUserParent.setDeviceShareCount(shareUserParent.getDeviceShareCount() - 1);
                        adapter.notifyItemChanged(parent);
                    } else {
                        expandedDevices.remove(userId);
                        items.remove(parent);
                        adapter.notifyItemRemoved(parent);
                    }
                    //通知HomeFragment更新共享设备
                    EventBus.getDefault().post(new MessageEvent(HomeFragment.class, "refreshShareDevices"));
                }
                // Reached after either branch, so the next click is accepted.
                itemBusy = false;
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                ToastUtils.showLong(R.string.delete_fail);
                itemBusy = false;
            }
        }));
    }
}
