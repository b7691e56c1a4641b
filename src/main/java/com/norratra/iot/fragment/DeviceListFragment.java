/*
 * Shows the user's bound devices in a list that loads in pages, with an edit mode for choosing up
 * to ten devices to unbind. The host must implement DeviceListListener. It supplies pages through
 * setDevices and setEnableLoadMore, is asked for the next page on load-more, receives the names of
 * the devices to unbind, and is told once removeDevices has removed them. The fragment stores the
 * list it is given and edits it in place: check flags live on each DeviceInfos, and removal
 * deletes entries. A long press enters edit mode; checkedCount tracks the checked items and drives
 * the title; cancelling or removing leaves edit mode and clears every flag.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.norratra.iot.R;
import com.norratra.iot.activity.DeviceOperationActivity;
import com.norratra.iot.adapter.DeviceListAdapter;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.base.DialogHelper;
import com.norratra.iot.entity.DeviceInfos;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeviceListFragment extends BaseFragment implements
        View.OnClickListener,
        BaseQuickAdapter.OnItemClickListener,
        BaseQuickAdapter.OnItemLongClickListener,
        OnLoadMoreListener, OnRefreshListener {

    // == Views ==

    private TextView leftText;
    private TextView rightText;
    private TextView titleText;
    private ImageView addIcon;
    private RecyclerView deviceRecycler;
    /**
     * Pull-to-refresh is turned off, so this layout only drives load-more.
     */
    private SmartRefreshLayout refreshLayout;
    private FrameLayout contentLayout;

    // == Data ==

    private int checkedCount = 0;       // count of elements which have been checked

    /**
     * While set, a tap toggles an item's check instead of opening the device. It is set by a long
     * press and cleared by cancel and by removeDevices.
     */
    private boolean editMode;            // is or not view in editing mode
    /**
     * Applied to the refresh layout only in refreshView, so it should be set before the matching
     * setDevices call.
     */
    private boolean enableLoadMore;      // is load more enabled or not

    private View emptyView;
    private DeviceListListener listener;
    private DeviceListAdapter adapter;
    /**
     * The same list object is shared with the adapter once it is created, so edits here show up
     * after a notify call.
     */
    private List<DeviceInfos> devices;

    /**
     * change states of certain device directly in list
     */
    public void notifyDeviceChanged(int devicePosition) {
        // The position is an index into devices; nothing happens before the first non-empty list
        // has created the adapter.
        if (adapter != null) { // avoid NPE when notifyItem
            adapter.notifyItemChanged(devicePosition);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DeviceListListener) {
            listener = (DeviceListListener) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface DeviceListListener {
        void onAddDeviceClicked();

        void onLoadMoreDevices();

        void onDeleteDevices(List<String> devices);

        void onDevicesRemoved();
    }

    public DeviceListFragment() {
        // Required empty public constructor
    }

    public void setDevices(List<DeviceInfos> devices) {
        this.devices = devices;
        // Before the fragment is attached, the list is only stored; initData's refreshView shows
        // it later.
        if (isAdded()) {
            refreshView(); // only do refresh when it had been attached to activity
        }
    }

    public void setEnableLoadMore(boolean enableLoadMore) {
        this.enableLoadMore = enableLoadMore;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        leftText = rootView.findViewById(R.id.tvLeft);
        rightText = rootView.findViewById(R.id.actionRight);
        titleText = rootView.findViewById(R.id.tvTitle);
        addIcon = rootView.findViewById(R.id.ivAdd);
        deviceRecycler = rootView.findViewById(R.id.lvDeviceList);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        contentLayout = rootView.findViewById(R.id.flContent);

        titleText.setText(R.string.device_list);
        deviceRecycler.setLayoutManager(new LinearLayoutManager(context));
    }

    @Override
    protected void initData() {
        refreshView();
        initListeners();
    }

    @Override
    protected void initListeners() {
        leftText.setOnClickListener(this);
        rightText.setOnClickListener(this);
        addIcon.setOnClickListener(this);

        // Only load-more is active; onRefresh is still registered but does nothing.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == addIcon) {
            listener.onAddDeviceClicked();
        } else if (v == leftText) { // cancel
            editMode = false;
            checkedCount = 0;
            showEditButtons(false);
            updateTitle();
            // Leaving check mode redraws every row so the checkboxes disappear, and then every
            // device flag is cleared.
            adapter.setCheckMode(false);
            adapter.notifyItemRangeChanged(0, devices.size());
            uncheckAll();
        } else if (v == rightText) { // unbind devices
            showUnbindDialog();
        }
    }

    /**
     * unbind checked devices from user after confirmation
     */
    private void showUnbindDialog() {
        // With nothing checked, no dialog is shown.
        if (checkedCount < 1) {
            return;
        }

        String content = String.format(Locale.CHINA,
                getString(R.string.certain_to_delete_those_device_has_been_chosen), checkedCount);

        DialogHelper.showConfirmDialog(getLayoutInflater(), R.string.tips, content,
                R.string.unbind, R.string.cancel, new DialogHelper.ConfirmListener() {
                    @Override
                    public boolean onConfirmClick(View view) {
                        // Names are collected from the per-device flags, not from checkedCount.
                        // The check for more than 10 repeats the cap that toggleChecked already
                        // enforces.
                        int size = devices.size();
                        List<String> devicesName = new ArrayList<>();
                        for (int i = 0; i < size; i++) {
                            DeviceInfos device = devices.get(i);
                            if (device.isChecked()) {
                                devicesName.add(device.getDeviceName());
                            }
                        }

                        // at most 10 devices can be unbound at once
                        if (devicesName.size() > 10) {
                            showToast(R.string.you_can_not_delete_more_than_10_at_once_time);
                            return false;
                        }

                        // Device names act as identifiers; removeDevices later matches entries by
                        // the same names.
                        listener.onDeleteDevices(devicesName);
                        return true;
                    }
                });
    }

    /**
     * uncheck all devices when cancel unbind
     */
    private void uncheckAll() {
        int size = devices.size();
        for (int i = 0; i < size; i++) {
            devices.get(i).setChecked(false);
        }
    }

    public void cancelEditMode() {
        if (editMode) {
            // Reuses the cancel button's handler so every exit from edit mode resets the state the
            // same way.
            leftText.performClick();
        }
    }

    /**
     * first execute after view been attached to a activity or called to refresh list
     */
    private void refreshView() {
        // Load-more availability is applied again on each refresh, so the host can turn it off
        // after the last page.
        refreshLayout.setEnableLoadMore(enableLoadMore);
        // A page has come in, empty or not: the load-more indicator stops.
        if (refreshLayout.isLoading()) {
            refreshLayout.finishLoadMore();
        }
        if (devices == null || devices.isEmpty()) {
            // The empty view is inflated and added to contentLayout only once; after that it is
            // only shown or hidden.
            if (emptyView == null) {
                emptyView = getLayoutInflater().inflate(R.layout.layout_content_empty, null, false);
                TextView contentText = emptyView.findViewById(R.id.tvTips);
                contentText.setText(R.string.has_not_bind_device_yet);
                contentLayout.addView(emptyView);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }

            if (adapter != null) {
                // Notifying the adapter here makes the rows disappear when the last devices have
                // been removed.
                adapter.notifyDataSetChanged();
            }
            return;
        }

        /* hide empty view on condition that list is not empty */
        if (emptyView != null) {
            emptyView.setVisibility(View.INVISIBLE);
        }

        // The adapter is built on the first non-empty list, wired to this fragment's click
        // handlers, and reused after that with only a data-changed notice.
        if (adapter == null) {  /* Handling the first time data visualization */
            adapter = new DeviceListAdapter(devices, context);
            adapter.setOnItemClickListener(this);
            adapter.setOnItemLongClickListener(this);
            deviceRecycler.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void removeDevices(List<String> deleteIds) {
        // The cached "totalElements" count drops by one for each name that is found. For example,
        // a total of 25 with 3 matching names becomes 22; names not in the list leave it
        // unchanged.
        int total = (int) App.cache.get("totalElements");

        for (String sid : deleteIds) {
            // The inner loop stops at the first match, so each name removes at most one entry.
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getDeviceName().equals(sid)) {
                    devices.remove(i);

                    total--;
                    break;
                }
            }
        }

        App.cache.put("totalElements", total);

        editMode = false;
        showEditButtons(false);
        checkedCount = 0;
        updateTitle();
        adapter.setCheckMode(false);
        uncheckAll();
        // Shows the empty view if every device has been removed.
        refreshView();
        listener.onDevicesRemoved();
    }

    private void toggleChecked(DeviceInfos device) {
        // Unchecking is always allowed. Checking an 11th device is refused with a message, leaving
        // the count at 10.
        if (device.isChecked()) {
            device.setChecked(false);
            checkedCount--;
        } else if (checkedCount >= 10) {
            ToastUtils.showShort(R.string.you_can_not_delete_more_than_10_at_once_time);
        } else {
            device.setChecked(true);
            checkedCount++;
        }

        updateTitle();
    }

    private void updateTitle() {
        if (checkedCount > 0) {
            // The title shows how many devices are checked, for example 3, and returns to the
            // plain device list title at zero.
            String title = String.format(Locale.CHINA, getString(R.string.checked_some_item), checkedCount);
            titleText.setText(title);
        } else {
            titleText.setText(R.string.device_list);
        }
    }

    /**
     * to show or hide edit mode buttons
     */
    private void showEditButtons(boolean showEditMode) {
        // Edit mode shows cancel and unbind and hides the add icon; leaving edit mode reverses
        // this.
        leftText.setVisibility(showEditMode ? View.VISIBLE : View.INVISIBLE);
        rightText.setVisibility(showEditMode ? View.VISIBLE : View.INVISIBLE);
        addIcon.setVisibility(showEditMode ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device;
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // load more is not handled here
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        listener.onLoadMoreDevices();
    }

    /**
     * Handling the default behavior of list RecyclerView
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The adapter position indexes the devices list directly.
        DeviceInfos device = devices.get(position);

        if (editMode) {  // change checked state
            toggleChecked(device);
            this.adapter.notifyItemChanged(position);
        } else {  // to operate device
            Intent intent = new Intent(getContext(), DeviceOperationActivity.class);
            intent.putExtra("deviceInfos", device);
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
        DeviceInfos device = devices.get(position);
        if (editMode) {
            toggleChecked(device);
            this.adapter.notifyItemChanged(position);
        } else {
            // A long press outside edit mode enters it, checks the pressed device, and redraws all
            // rows to show their checkboxes. Returning true consumes the press.
            editMode = true;
            showEditButtons(true);
            toggleChecked(device);  // make it to be checked default
            this.adapter.setCheckMode(editMode);
            this.adapter.notifyItemRangeChanged(0, devices.size());
        }

        return true;
    }
}
