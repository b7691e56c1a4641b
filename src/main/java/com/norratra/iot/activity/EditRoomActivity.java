/*
 * Lets the user create a room or edit an existing one by marking which listed devices belong to
 * it. initData reads the action, name, base64 icon and id from the launching Intent, shows the
 * icon and name, and asks the cloud API for devices by room name; the reply fills deviceList
 * through showDevices. Each row tap flips that device's checked flag and toggles it in
 * selectedDevices. The right action either writes the icon to a cache file and calls createRoom,
 * or calls updateRoom with the names to add and remove. On success backToRoomList returns to
 * MyRoomActivity and asks it to refresh.
 */
package com.norratra.iot.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.norratra.iot.R;
import com.norratra.iot.adapter.DeviceListInRoomAdapter;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.entity.DeviceInfos;
import com.norratra.iot.entity.MessageEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class EditRoomActivity extends BaseActivity implements View.OnClickListener,
        BaseQuickAdapter.OnItemClickListener {

    private ImageView roomPicture;
    private EditText roomNameEdit;
    private TextView leftText, rightText;
    private RecyclerView recyclerView;
    private DeviceListInRoomAdapter deviceAdapter;

    /**
     * Only the exact value "add" selects the create path in onClick; any other value, null
     * included, selects the update path.
     */
    private String action;
    /**
     * Keeps the name as received, so onClick can tell whether the edited name changed.
     */
    private String roomName;
    /**
     * Base64 text of the icon, decoded both for display and for the file uploaded on create.
     */
    private String roomIcon;
    private String roomId;

    /**
     * The adapter is given this same list object, so it is refilled in place rather than replaced.
     */
    private List<DeviceInfos> deviceList = new ArrayList<>();
    /**
     * Holds only devices tapped an odd number of times, since each tap adds or removes. Its
     * members are therefore the devices whose checked flag now differs from the loaded value.
     */
    private List<DeviceInfos> selectedDevices = new ArrayList<>();
    private CloudApi deviceApi = ApiService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_room;
    }

    @Override
    protected void initView() {
        roomPicture = (ImageView) findViewById(R.id.ivRoomPicture);
        roomNameEdit = (EditText) findViewById(R.id.edtRoomName);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        leftText = (TextView) findViewById(R.id.tvLeft);
        rightText = (TextView) findViewById(R.id.actionRight);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);

        Drawable dividerDrawable = ContextCompat.getDrawable(this, R.drawable.gray_divider_vertical);
        if (dividerDrawable != null) {
            itemDecoration.setDrawable(dividerDrawable);
        }
        recyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        action = intent.getStringExtra("action");
        roomName = intent.getStringExtra("roomName");
        roomIcon = intent.getStringExtra("roomIcon");
        roomId = intent.getStringExtra("roomId");

        // The icon bytes are decoded from base64 and then into a Bitmap for the image view.
        byte[] decode = Base64.decode(roomIcon, Base64.DEFAULT);
        Bitmap roomIconBitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
        roomPicture.setImageBitmap(roomIconBitmap);

        roomNameEdit.setText(roomName);
        // The cursor goes to the end of the name, but no further than index 12: an 11-character
        // name puts it at 11, a 20-character name at 12.
        int selectionIndex = (roomName.length() <= 12) ? roomName.length() : 12;
        roomNameEdit.setSelection(selectionIndex);

        // The request is registered through addDestroyDisposable like the other requests here. On
        // error the base handling runs and the screen closes, because there is no list to edit.
        addDestroyDisposable(deviceApi.getRoomDevices(roomName, new ResultCallbackAdapter() {
            @Override
            public void onError(Object param) {
                handleError((Throwable) param);
            }

            @Override
            public void onSuccess(Object param) {
                handleDevices((List<DeviceInfos>) param);
            }

            public void handleDevices(List<DeviceInfos> devices) {
                showDevices(devices);
            }

            public void handleError(Throwable e) {
                super.onError(e);
                finish();
            }
        }));

        initListeners();
    }

    @Override
    protected void initListeners() {
        leftText.setOnClickListener(this);
        rightText.setOnClickListener(this);
    }

    /**
     * 完成添加房间或设备划归房间
     */
    @Override
    public void onClick(View v) {
        if (v == leftText) {
            finish();
        } else if (v == rightText) {
            // This trimmed local shadows the roomName field; the field still holds the original
            // name for the comparison in the update branch.
            String roomName = roomNameEdit.getText().toString().trim();
            if (roomName.isEmpty()) {
                ToastUtils.showShort(R.string.room_name_is_not_set);
                return;
            }
            boolean isAddRoomAction = "add".equals(action);
            if (isAddRoomAction) {
                // A new room is sent with the comma-joined names of the selected devices that are
                // now checked.
                String deviceNames = buildDeviceNames(true);

                // createRoom takes a File, so the decoded icon is written to a fixed name in the
                // cache directory, overwriting any earlier copy.
                File roomIconFile = new File(getCacheDir(), "roomIcon.png");
                FileOutputStream fos = null;
                try {
                    // If the file neither exists nor can be created, the user sees a failure toast
                    // and the screen closes with no request sent. IOExceptions from the write are
                    // only printed, and execution goes on to createRoom.
                    if (roomIconFile.exists() || roomIconFile.createNewFile()) {
                        fos = new FileOutputStream(roomIconFile);
                        fos.write(Base64.decode(roomIcon, Base64.DEFAULT));
                        fos.flush();
                    }else {
                        ToastUtils.showShort(R.string.build_fail);
                        finish();
                        return;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }finally {
                    // Closing in finally releases the stream whether the write finished or threw.
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                addDestroyDisposable(deviceApi.createRoom(roomName, roomIconFile, deviceNames, new ResultCallbackAdapter() {
                    @Override
                    public void onError(Object param) {
                        handleError((Throwable) param);
                    }

                    @Override
                    public void onSuccess(Object param) {
                        handleSuccess((Void) param);
                    }

                    public void handleSuccess(Void result) {
                        backToRoomList();
                    }

                    public void handleError(Throwable e) {
                        super.onError(e);
                        String msg = e.getMessage();
                        // A message containing the checked text gets the toast about a possible
                        // duplicate room name. Any other error, or a null message, gets the
                        // generic failure toast.
                        if (msg != null && msg.contains("已存在")) {
                            ToastUtils.showLong(R.string.build_fail_cause_may_have_same_room_name);
                        } else {
                            ToastUtils.showLong(R.string.build_fail);
                        }
                    }
                }));
            } else {
                // Both lists come from selectedDevices. Newly checked devices are sent for adding
                // and newly unchecked ones for removing, so untouched devices appear in neither.
                String addDevices = buildDeviceNames(true);
                String removeDevices = buildDeviceNames(false);
                // An unchanged name is sent as null. For example, an original "Kitchen" edited to
                // "Kitchen " trims back to "Kitchen" and gives null.
                String newRoomName = roomName.equals(this.roomName) ? null : roomName;

                addDestroyDisposable(deviceApi.updateRoom(App.currentUser.getUserId(), roomId, addDevices, removeDevices, newRoomName, new ResultCallbackAdapter() {
                    @Override
                    public void onError(Object param) {
                        handleError((Throwable) param);
                    }

                    @Override
                    public void onSuccess(Object param) {
                        handleSuccess((String) param);
                    }

                    public void handleSuccess(String result) {
                        backToRoomList();
                    }

                    public void handleError(Throwable e) {
                        super.onError(e);
                        ToastUtils.showLong(R.string.modify_fail);
                    }
                }));
            }
        }
    }

    /**
     * 创建以英文逗号隔开的字符串
     */
    private String buildDeviceNames(boolean isChecked) {
        StringBuilder deviceNames = new StringBuilder();
        for (DeviceInfos deviceInfo : selectedDevices) {
            if (deviceInfo.isChecked() == isChecked) {
                deviceNames.append(deviceInfo.getDeviceName());
                deviceNames.append(",");
            }
        }
        // Drops the trailing comma. Matches A and B build "A,B," and return "A,B"; with no match
        // the empty string is returned unchanged.
        if (deviceNames.length() > 0) {
            deviceNames.deleteCharAt(deviceNames.length() - 1);
        }
        return deviceNames.toString();
    }

    /**
     * 展示设备列表
     */
    public void showDevices(List<DeviceInfos> devices) {
        // A null reply is treated as an empty list, so the empty view appears.
        deviceList.clear();
        if (devices != null) {
            deviceList.addAll(devices);
        }
        // The adapter, empty view and item listener are created on the first call only; later
        // calls just refresh the rows.
        if (deviceAdapter == null) {
            deviceAdapter = new DeviceListInRoomAdapter(deviceList);
            View emptyView = getLayoutInflater().inflate(R.layout.layout_content_empty, null);
            emptyView.setBackgroundColor(ContextCompat.getColor(this, R.color.grayf0));
            TextView emptyTips = (TextView) emptyView.findViewById(R.id.tvTips);
            emptyTips.setText(R.string.has_not_add_device);
            deviceAdapter.setEmptyView(emptyView);
            recyclerView.setAdapter(deviceAdapter);
            deviceAdapter.setOnItemClickListener(this);
        } else {
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 点击设备，设置变为选中状态或移除选中状态
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
        // The position indexes deviceList. The flag is flipped first, then the change is recorded
        // in selectedDevices, then only that row is redrawn.
        DeviceInfos deviceInfo = deviceList.get(position);
        deviceInfo.setChecked(!deviceInfo.isChecked());
        toggleSelection(deviceInfo);
        adapter.notifyItemChanged(position);
    }

    private void toggleSelection(DeviceInfos deviceInfo) {
        // A device already present is taken out, so tapping it twice leaves it out of both lists
        // sent by the update.
        if (selectedDevices.contains(deviceInfo)) {
            selectedDevices.remove(deviceInfo);
        } else {
            selectedDevices.add(deviceInfo);
        }
    }

    public void backToRoomList() {
        // The event is posted sticky, so MyRoomActivity receives it even if it subscribes after
        // the post. finishToActivity then closes the activities above it and keeps it open.
        MessageEvent<String> event = new MessageEvent<>(MyRoomActivity.class, "refreshRoomList");
        EventBus.getDefault().postSticky(event);
        ActivityUtils.finishToActivity(MyRoomActivity.class, false);
    }

}
