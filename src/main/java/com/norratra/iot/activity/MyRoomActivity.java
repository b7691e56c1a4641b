/*
 * Manages the user's rooms: getRoomList fills a list, or shows an empty-state view, and the loaded
 * list is cached under "roomList" while the screen is open. A long press enters edit mode, where
 * taps toggle checks, the right-hand action selects all and delete sends the checked ids to
 * deleteRooms. deleteRooms reports back through onDeleted or onDeleteFailed. checkedCount and
 * isEditMode are shared state that updateEditUi turns into the title, buttons and bottom bar. On
 * destroy, a hash of the first list shown is compared with the final list to decide whether
 * HomeFragment gets a sticky "refreshRoomList" event. A sticky event of that name addressed to
 * this class makes it reload.
 */
package com.norratra.iot.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.norratra.iot.R;
import com.norratra.iot.adapter.RoomListAdapter;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.callback.Callbacks;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.entity.Room;
import com.norratra.iot.fragment.HomeFragment;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyRoomActivity extends BaseActivity implements View.OnClickListener, BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemLongClickListener, Callbacks.LifecycleCallback, Callbacks.DismissibleCallback {
    private ImageView backButton;
    private TextView titleView;
    private TextView actionRightButton;
    private TextView cancelButton;
    private TextView deleteButton;
    private FrameLayout bottomBox;
    private RecyclerView recyclerView;

    private RoomListAdapter adapter;
    private List<Room> rooms = new ArrayList<>();
    private View emptyView;
    private FrameLayout contentFrame;
    /**
     * Hash of the first list shown; 0 means none has been recorded yet.
     */
    private int roomListHash;
    private CloudApi repository = ApiService.getInstance();


    private boolean isEditMode;
    /**
     * Set after a successful load. Until then, every button except back is ignored.
     */
    boolean isDataLoaded;
    /**
     * Counts rooms currently checked. It is kept in step by toggleRoomChecked and reset to 0 by
     * updateEditUi outside edit mode.
     */
    private int checkedCount;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_room;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.tvTitle);
        cancelButton = findViewById(R.id.cancel);
        actionRightButton = findViewById(R.id.actionRight);
        recyclerView = findViewById(R.id.recyclerView);
        contentFrame = findViewById(R.id.flContent);
        deleteButton = findViewById(R.id.delete);
        bottomBox = findViewById(R.id.bottomBox);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The subscriber is sticky, so a refreshRoomList event already posted for this class is
        // delivered on registration and calls initData.
        registerEventBusOnCreate();
        initListeners();
    }

    @Override
    protected void initData() {
        Disposable disposable = repository.getRoomList(new ResultCallbackAdapter<List<Room>, Throwable>() {
            @Override
            public void onSuccess(List<Room> result) {
                showRooms(result);
                isDataLoaded = true;
            }

            @Override
            public void onError(Throwable exception) {
                super.onError(exception);
                // A failed reload keeps the list an earlier load has shown usable.
                isDataLoaded = adapter != null || emptyView != null;
                ToastUtils.showLong(R.string.get_something_fail, getString(R.string.room_list));
            }
        });
        addDestroyDisposable(disposable);
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        actionRightButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (!isDataLoaded) return;
        if (v == actionRightButton) {
            // In edit mode the right action means select all. For example, with 4 rooms every room
            // is checked and checkedCount becomes 4 before the title is redrawn. Outside edit mode
            // it opens room creation instead.
            if (isEditMode) {
                for (Room room : rooms) {
                    room.setChecked(true);
                }
                checkedCount = rooms.size();
                updateEditUi();
                adapter.notifyDataSetChanged();
            } else {
                startActivity(new Intent(this, ChooseRoomIconActivity.class));
            }
        } else if (v == deleteButton) {
            // Joins the checked ids with commas. Ids 3 and 7 give "3,7" once the trailing comma is
            // dropped. With nothing checked, no request is sent.
            StringBuilder builder = new StringBuilder();
            for (Room room : rooms) {
                if (room.isChecked()) {
                    builder.append(room.getId());
                    builder.append(",");
                }
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
                repository.deleteRooms(this, builder.toString());
            }
        } else if (v == cancelButton) {
            // updateEditUi with edit mode off also resets checkedCount to 0. The rooms are then
            // unchecked one by one.
            isEditMode = false;
            updateEditUi();
            for (Room room : rooms) {
                room.setChecked(false);
            }
            adapter.setCheckMode(false);
        }
    }

    public void showRooms(List<Room> roomList) {
        // The adapter was built on this same list, so clearing and refilling it in place changes
        // the adapter's data.
        rooms.clear();
        if (roomList == null || roomList.isEmpty()) {
            // The empty view is inflated and added to contentFrame once, then only shown or hidden
            // on later loads.
            if (emptyView == null) {
                emptyView = getLayoutInflater().inflate(R.layout.layout_content_empty, null);
                TextView textView = emptyView.findViewById(R.id.tvTips);
                textView.setText(R.string.there_is_no_room_added);
                contentFrame.addView(emptyView);
            }
            emptyView.setVisibility(View.VISIBLE);
            if (adapter != null) adapter.setCheckMode(false);
        } else {
            rooms.addAll(roomList);
            if (emptyView != null) emptyView.setVisibility(View.GONE);
            // The adapter and its click listeners are created on the first non-empty list. Later
            // loads only switch check mode off.
            if (adapter == null) {
                adapter = new RoomListAdapter(rooms);
                recyclerView.setAdapter(adapter);
                adapter.setOnItemClickListener(this);
                adapter.setOnItemLongClickListener(this);
            } else adapter.setCheckMode(false);
        }
        // The cache holds this list object itself, and onDestroy removes it.
        App.cache.put("roomList", rooms);
        // remember the first loaded list to detect changes on destroy
        if (roomListHash == 0) roomListHash = rooms.hashCode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A List hash combines its elements' hashes, so the event fires when the final list
        // differs by that measure from the first one. An empty ArrayList hashes to 1, so an empty
        // first list is recorded too. The event is sticky, so HomeFragment receives it even if it
        // registers later.
        if (roomListHash != rooms.hashCode()) {
            MessageEvent messageEvent = new MessageEvent<>(HomeFragment.class, "refreshRoomList");
            EventBus.getDefault().postSticky(messageEvent);
        }
        if (App.cache.containsKey("roomList")) App.cache.remove("roomList");
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(MessageEvent event) {
        // Reacts only to refreshRoomList events addressed to this class.
        if (MessageEvent.isMatch(getClass(), "refreshRoomList", event)) {
            initData();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // In edit mode a tap toggles the room's check. Otherwise it opens EditRoomActivity with
        // the room's name, id and icon and the action "edit".
        if (isEditMode) {
            toggleRoomChecked(position);
            updateEditUi();
            this.adapter.notifyItemChanged(position);
        } else {
            Intent intent = new Intent(this, EditRoomActivity.class);
            Room room = rooms.get(position);
            intent.putExtra("roomName", room.getRoomName());
            intent.putExtra("roomId", room.getId());
            intent.putExtra("roomIcon", room.getIcon());
            intent.putExtra("action", "edit");
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
        // The pressed room is toggled first, so entering edit mode starts with it checked:
        // checkedCount goes from 0 to 1 and the title shows the count. Returning true consumes the
        // long press.
        toggleRoomChecked(position);
        if (!isEditMode) {
            isEditMode = true;
            updateEditUi();
            if (!this.adapter.isCheckMode()) this.adapter.setCheckMode(true);
        } else {
            updateEditUi();
            this.adapter.notifyItemChanged(position);
        }
        return true;
    }

    /**
     * Keeps checkedCount in step with the toggle by adding or removing 1.
     */
    private void toggleRoomChecked(int position) {
        Room room = rooms.get(position);
        room.setChecked(!room.isChecked());
        if (room.isChecked()) {
            checkedCount += 1;
        } else {
            checkedCount -= 1;
        }
    }

    private void updateEditUi() {
        // INVISIBLE keeps the swapped buttons' layout space, so the title does not shift between
        // modes.
        cancelButton.setVisibility(isEditMode ? View.VISIBLE : View.INVISIBLE);
        backButton.setVisibility(isEditMode ? View.INVISIBLE : View.VISIBLE);
        if (isEditMode) {
            // The title shows the checked count, or a prompt to choose when the count is 0.
            titleView.setText(checkedCount > 0 ? getString(R.string.checked_some_item, checkedCount) : getString(R.string.please_choose_room));
            actionRightButton.setText(R.string.select_all);
        } else {
            checkedCount = 0;
            titleView.setText(R.string.room_manage);
            actionRightButton.setText(R.string.build_room);
        }
        // The bottom bar holding delete appears only in edit mode with at least one room checked.
        bottomBox.setVisibility(isEditMode && checkedCount > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDeleted() {
        // Called by deleteRooms on success: it leaves edit mode, which resets the count, and
        // reloads the list.
        isEditMode = false;
        updateEditUi();
        initData();
    }

    @Override
    public void onDeleteFailed() {
        showToast(R.string.delete_fail);
    }
}
