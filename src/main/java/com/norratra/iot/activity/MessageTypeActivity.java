/*
 * Shows a fixed three-row list of message categories (alarm, share, device) and overlays server
 * read state on it. initData first fills the rows with local placeholders, then getMessageTypes
 * replaces each row whose server data is present, keeping the placeholder icon and title. Every
 * handler finds a row by its position: 0 is alarm, 1 is share and 2 is device. Tapping a row opens
 * MessageActivity for a result, and the returned hasUnread flag flips that row's read state and
 * badge. On destroy, HomeFragment is told with 1 or 0 whether any badge is still shown.
 */
package com.norratra.iot.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.norratra.iot.R;
import com.norratra.iot.adapter.MessageTypeAdapter;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.entity.MessageType;
import com.norratra.iot.entity.MessageTypeList;
import com.norratra.iot.entity.NormalContent;
import com.norratra.iot.entity.ShareDeviceParams;
import com.norratra.iot.fragment.HomeFragment;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;

public class MessageTypeActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {
    private RecyclerView recyclerView;
    /**
     * Sized for the three categories added in initData. Positions 0, 1 and 2 are fixed there, and
     * onSuccess replaces rows by those same indexes.
     */
    private List<MessageType> messageTypes = new ArrayList<>(3);
    private MessageTypeAdapter adapter;
    /**
     * Row tapped last, read back in onActivityResult to know which row the returned flag applies
     * to.
     */
    private int selectedPosition;
    private CloudApi repository = ApiService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message_type;
    }

    @Override
    protected void initView() {
        setTitleById(R.string.message_notification);
        adjustHeadPadding();
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onDestroy() {
        // 1 while any message type still shows an unread badge
        int hasUnread = 0;
        for (MessageType messageType : messageTypes) {
            if (messageType.isShowBadge()) {
                hasUnread = 1;
                break;
            }
        }
        // The event is addressed to HomeFragment with the operation "refreshUnreadCount" and
        // carries hasUnread as its int value. It is posted before super.onDestroy.
        MessageEvent messageEvent = new MessageEvent<>(HomeFragment.class, "refreshUnreadCount");
        messageEvent.setIntVal(hasUnread);
        EventBus.getDefault().post(messageEvent);
        super.onDestroy();
    }

    @Override
    protected void initData() {
        // Placeholders fill the list until the request returns, and copyFields later copies their
        // icon, title and description onto the server rows.
        MessageType alarmMessage = new MessageType(R.mipmap.ic_alarm_message, getString(R.string.alarm_message), getString(R.string.there_has_not_unread_message), 1);
        MessageType shareMessage = new MessageType(R.mipmap.ic_share_message, getString(R.string.share_message), getString(R.string.there_has_not_unread_message), 1);
        MessageType deviceMessage = new MessageType(R.mipmap.ic_device_message, getString(R.string.device_message), getString(R.string.there_has_not_unread_message), 1);
        messageTypes.add(alarmMessage);
        messageTypes.add(shareMessage);
        messageTypes.add(deviceMessage);

        adapter = new MessageTypeAdapter(messageTypes);
        recyclerView.setAdapter(adapter);
        // The request is tied to the activity's lifetime through addDestroyDisposable below.
        Disposable disposable = repository.getMessageTypes(new ResultCallbackAdapter<MessageTypeList<ShareDeviceParams, String, NormalContent, String, NormalContent, String>, Throwable>() {
            @Override
            public void onSuccess(MessageTypeList<ShareDeviceParams, String, NormalContent, String, NormalContent, String> result) {
                if (result != null) {
                    MessageType<String, NormalContent> alarmData = result.getAlarm();
                    if (alarmData != null) {
                        // copyFields resets the description to the placeholder's text, so it must
                        // run before the unread check; the unread text set just after then
                        // overrides it.
                        copyFields(alarmData, messageTypes.get(0));
                        if (alarmData.getReadStatus() == 0) {
                            alarmData.setDescription(getString(R.string.your_device_is_alarming));
                        }
                        // The server object replaces the placeholder, so later clicks and results
                        // read the server's type and read status.
                        messageTypes.set(0, alarmData);
                    }
                    MessageType<ShareDeviceParams, String> shareMessageData = result.getShareMessage();
                    if (shareMessageData != null) {
                        copyFields(shareMessageData, messageTypes.get(1));
                        if (shareMessageData.getReadStatus() == 0) {
                            shareMessageData.setDescription(getString(R.string.you_have_new_sharing_message));
                        }
                        messageTypes.set(1, shareMessageData);
                    }
                    MessageType<NormalContent, String> deviceMessageData = result.getDeviceMessage();
                    if (deviceMessageData != null) {
                        copyFields(deviceMessageData, messageTypes.get(2));
                        if (deviceMessageData.getReadStatus() == 0) {
                            deviceMessageData.setDescription(getString(R.string.you_have_new_device_message));
                        }
                        messageTypes.set(2, deviceMessageData);
                    }
                    // One full refresh covers all three rows. A null result leaves the
                    // placeholders unchanged.
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable exception) {
                super.onError(exception);
                // On failure, the placeholder rows stay on screen and only a toast reports it.
                ToastUtils.showLong(R.string.get_something_fail, getString(R.string.message_type_status));
            }

            <Content, Extras> void copyFields(MessageType<Content, Extras> dest, MessageType placeholder) {
                // Keeps the server's type, read status and creation time, and takes display fields
                // from the placeholder. The badge is shown exactly when readStatus is 0.
                dest.setIcon(placeholder.getIcon());
                dest.setDescription(placeholder.getDescription());
                dest.setTitle(placeholder.getTitle());
                dest.setTimeDiff(TimeUtils.getFriendlyTimeSpanByNow(dest.getCreateAt()));
                dest.setShowBadge(dest.getReadStatus() == 0);
            }
        });
        addDestroyDisposable(disposable);
        // Listeners are attached here because the adapter exists only from this point on.
        initListeners();
    }

    @Override
    protected void initListeners() {
        adapter.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        selectedPosition = position;
        MessageType messageType = messageTypes.get(position);
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("messageType", messageType.getType());
        intent.putExtra("title", messageType.getTitle());
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result leaves the row untouched.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            boolean hasUnread = data.getBooleanExtra("hasUnread", false);
            MessageType messageType = messageTypes.get(selectedPosition);
            int readStatus = messageType.getReadStatus();
            // Only a mismatch is acted on. If the row is unread (0) and the return says nothing is
            // unread, it becomes read (1) and loses its badge. If the row is read (1) and
            // hasUnread is true, this reverses. Matching states skip the redraw.
            if (readStatus == 0 && !hasUnread) {
                messageType.setReadStatus(1);
                messageType.setShowBadge(false);
                adapter.notifyItemChanged(selectedPosition);
            } else if (readStatus == 1 && hasUnread) {
                messageType.setReadStatus(0);
                messageType.setShowBadge(true);
                adapter.notifyItemChanged(selectedPosition);
            }
        }
    }

    @Override
    public void onLeftTopClick(View v) {
        super.onLeftTopClick(v);
        finish();
    }
}
