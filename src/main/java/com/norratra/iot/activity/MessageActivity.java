/*
 * Shows one type of message, named by the intent extra "messageType", as a paged list. It loads
 * pageSize messages per request and grows the list as the user scrolls to load more. Each loaded
 * page has its display titles rewritten for its type: alarm, share, or fault/offline/online. The
 * user can mark one message or all loaded messages as read, clear up to a page at a time, and
 * accept device shares. pageIndex and totalPages are shared by onLoadMore, loadMessages,
 * showMessages and removeMessages. onLoadMore raises pageIndex before each fetch, and a failed
 * fetch lowers it again. Leaving the screen returns whether any unread message remains.
 */
package com.norratra.iot.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.norratra.iot.R;
import com.norratra.iot.adapter.MessageListAdapter;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.base.DialogHelper;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.entity.MessageType;
import com.norratra.iot.entity.NormalContent;
import com.norratra.iot.entity.PageContents;
import com.norratra.iot.entity.PageInfos;
import com.norratra.iot.entity.ShareDeviceParams;
import com.norratra.iot.fragment.HomeFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class MessageActivity extends BaseActivity implements View.OnClickListener, BaseQuickAdapter.OnItemChildClickListener, BaseQuickAdapter.OnItemClickListener, OnLoadMoreListener {

    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    private FloatingActionButton clearFab;

    /**
     * Zero-based page most recently requested. It starts at 0, so the first load asks for page 0.
     */
    private int pageIndex;
    private int pageSize = 15;
    /**
     * Taken from each successful response. It decides whether load-more stays on.
     */
    private int totalPages;

    private MessageListAdapter messageAdapter;
    private List<MessageType> messages = new ArrayList<>();
    private CloudApi messageRepository = ApiService.getInstance();
    /**
     * When this is null, no request is made and only the empty view appears.
     */
    String messageType;
    String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message;
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        messageType = intent.getStringExtra("messageType");
        title = intent.getStringExtra("title");
        setTitle2(title);
        adjustHeadPadding();
        recyclerView = findViewById(R.id.recyclerView);
        refreshLayout = findViewById(R.id.refreshLayout);
        clearFab = findViewById(R.id.fab);
        // The list only grows by load-more at the bottom; pull-to-refresh is turned off.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void initData() {
        setRightTopText(getString(R.string.flag_all_read));
        loadMessages();
        initListeners();
    }

    private void loadMessages() {
        // With no message type there is nothing to request, so the empty list is shown.
        if (messageType == null) {
            showMessages(null);
            return;
        }
        showLoading();
        addDestroyDisposable(messageRepository.getMessagePage(messageType, pageIndex, pageSize, new ResultCallbackAdapter<PageContents<PageInfos, MessageType>, Throwable>() {
            @Override
            public void onSuccess(PageContents<PageInfos, MessageType> pageContents) {
                totalPages = pageContents.getPageResult().getTotalPages();
                List<MessageType> messages = pageContents.getContent();
                // For alarms the place is read from the extras, while other types read it from the
                // content. Every alarm gets the same warning title.
                if ("Alarm".equals(messageType)) {//报警
                    for (MessageType message : messages) {
                        NormalContent content = (NormalContent) message.getExtras();
                        // A missing place, or the server's fixed placeholder place, is shown as
                        // the "whole" string.
                        if (content.getPlace() == null || "设备尚未添加房间".equals(content.getPlace())) {
                            content.setPlace(getString(R.string.whole));
                        }
                        message.setMsgTitle(getString(R.string.a_warning_signal_is_being_sent));
                    }
                } else if ("ShareMessage".equals(messageType)) {//分享
                    for (MessageType message : messages) {
                        ShareDeviceParams content = (ShareDeviceParams) message.getContent();
                        // Share titles name another user. DeviceShare uses the sharer's nickname,
                        // and ShareReceive uses the receiver's nickname. Other types keep the
                        // title they came with.
                        switch (content.getType()) {
                            case "DeviceShare":
                                message.setMsgTitle(getString(R.string.someone_shared_device_to_you, content.getShareNickname()));
                                break;
                            case "ShareReceive":
                                message.setMsgTitle(getString(R.string.someone_accept_your_device, content.getNickname()));
                                break;
                        }
                    }
                } else {//普通的:故障离线
                    for (MessageType message : messages) {
                        NormalContent content = (NormalContent) message.getContent();
                        if (content.getPlace() == null || "设备尚未添加房间".equals(content.getPlace())) {
                            content.setPlace(getString(R.string.whole));
                        }
                        // Fault, Offline and Online get matching titles. Any other type keeps its
                        // own title.
                        switch (content.getType()) {
                            case "Fault":
                                message.setMsgTitle(getString(R.string.equipment_failure));
                                break;
                            case "Offline":
                                message.setMsgTitle(getString(R.string.equipment_offline));
                                break;
                            case "Online":
                                message.setMsgTitle(getString(R.string.equipment_online));
                                break;
                        }
                    }
                }
                // The new page is merged and shown before the loading indicator is cleared.
                showMessages(messages);
                hideLoading();
            }

            @Override
            public void onError(Throwable ex) {
                super.onError(ex);
                hideLoading();
                // The page was not loaded, so the next load asks for it again.
                pageIndex--;
                // Passing false ends the load-more animation as failed.
                refreshLayout.finishLoadMore(false);
                ToastUtils.showLong(R.string.get_something_fail, getString(R.string.message_detail));
            }
        }));
    }

    @Override
    protected void initListeners() {
        clearFab.setOnClickListener(this);
        refreshLayout.setOnLoadMoreListener(this);
    }

    public void showMessages(List<MessageType> messageTypes) {
        // A null argument only redraws the list and updates load-more.
        if (messageTypes != null) {
            // A page fetched after a clear of fewer than pageSize can repeat messages still held;
            // those are skipped.
            Set<String> held = new HashSet<>();
            for (MessageType shown : messages) {
                held.add(shown.getMessageId());
            }
            for (MessageType message : messageTypes) {
                // HashSet.add returns false for an id already held. Example: held {a, b} and page
                // [b, c] adds only c.
                if (held.add(message.getMessageId())) {
                    messages.add(message);
                }
            }
        }
        if (messageAdapter == null) {
            // The adapter wraps the same messages list, so later changes need only a notify call.
            messageAdapter = new MessageListAdapter(messages);
            View emptyView = getLayoutInflater().inflate(R.layout.view_no_content, null);
            ((TextView) emptyView.findViewById(R.id.tvTips)).setText(R.string.no_message_data);
            messageAdapter.setEmptyView(emptyView);
            messageAdapter.setOnItemClickListener(this);
            messageAdapter.setOnItemChildClickListener(this);
            recyclerView.setAdapter(messageAdapter);
        } else {
            messageAdapter.notifyDataSetChanged();
        }
        this.refreshLayout.finishLoadMore();
        // Example: pageIndex 0 with totalPages 1 turns load-more off, and pageIndex 0 with
        // totalPages 3 keeps it on. A response with totalPages 0 also turns it off.
        if (pageIndex + 1 >= totalPages) {
            refreshLayout.setEnableLoadMore(false);
        } else {
            refreshLayout.setEnableLoadMore(true);
        }
    }

    public void removeMessages(List<String> messageIds) {
        for (String messageId : messageIds) {
            for (MessageType message : messages) {
                // Breaking right after the remove stops the loop from using the iterator after the
                // list has been changed.
                if (message.getMessageId().equals(messageId)) {
                    messages.remove(message);
                    break;
                }
            }
        }
        // A clear removes up to one page, so both counters drop by one. Example: pageIndex 2 of 5
        // becomes 1 of 4. From pageIndex 0 it goes to -1, and the reload through onLoadMore() brings it
        // back to 0. When fewer than a page went (pending share offers stay), the page loaded next
        // starts among the messages still held, and showMessages skips those.
        pageIndex--;
        totalPages--;
        // A full page still held, or no further page, means the list is only redrawn. Otherwise
        // onLoadMore() refetches the current page.
        if (messages.size() >= pageSize || pageIndex >= totalPages - 1) {
            // Example: 30 held, 15 cleared, 15 left. That is at least pageSize, so the list is
            // only redrawn.
            showMessages(null);
        } else {
            // Example: 20 held, 15 cleared, pageIndex 1 of 3 becomes 0 of 2. Only 5 are held and 0
            // < 1, so onLoadMore raises pageIndex to 1 and fetches that page.
            onLoadMore(refreshLayout);
        }
    }

    @Override
    public void onBackPressed() {
        boolean hasUnread = false;
        for (MessageType message : messages) {
            // A read status of 0 counts as unread, the same test used for mark-all-read.
            if (message.getReadStatus() == 0) {
                hasUnread = true;
                break;
            }
        }
        Intent intent = new Intent(this, MessageTypeActivity.class);
        intent.putExtra("hasUnread", hasUnread);
        // The caller gets hasUnread through the result intent.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onLeftTopClick(View v) {
        super.onLeftTopClick(v);
        // The top-left button takes the same path as back, so the unread result is always set
        // before closing.
        onBackPressed();
    }

    @Override
    public void onRightTopClick(View v) {
        super.onRightTopClick(v);
        boolean hasUnread = false;
        for (MessageType message : messages) {
            if (message.getReadStatus() == 0) {
                hasUnread = true;
                break;
            }
        }
        // If every loaded message is read, no dialog is shown.
        if (!hasUnread) {
            return;
        }
        DialogHelper.showConfirmDialogByRes(getLayoutInflater(),
                R.string.tips,
                R.string.whether_to_mark_all_messages_at_the_current_page_as_read,
                R.string.yes,
                R.string.no,
                new DialogHelper.ConfirmListener() {
                    @Override
                    public boolean onConfirmClick(View v) {
                        List<String> messageIds = new ArrayList<>();
                        // Only messages loaded so far are sent, and only those still unread.
                        for (MessageType message : messages) {
                            if (message.getReadStatus() == 0) {
                                messageIds.add(message.getMessageId());
                            }
                        }
                        addDestroyDisposable(messageRepository.markMessagesRead(messageIds, new ResultCallbackAdapter<List<String>, Throwable>() {
                            @Override
                            public void onSuccess(List<String> successes) {
                                // Only ids the server reports as done are marked read. The whole
                                // loaded range is then redrawn.
                                if (successes.size() > 0) {
                                    for (String success : successes) {
                                        for (MessageType message : messages) {
                                            if (message.getMessageId().equals(success)) {
                                                message.setReadStatus(1);
                                                break;
                                            }
                                        }
                                    }
                                    messageAdapter.notifyItemRangeChanged(0, messages.size());
                                }
                            }
                        }));
                        return true;
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v == clearFab) {
            confirmClearMessages();
        }
    }

    private void confirmClearMessages() {
        // With nothing loaded there is nothing to clear.
        if (messages.size() == 0) {
            return;
        }
        DialogHelper.showConfirmDialogByRes(getLayoutInflater(),
                R.string.clear_message,
                R.string.certain_to_clear_the_alarm_records,
                R.string.continue_,
                R.string.cancel,
                new DialogHelper.ConfirmListener() {
                    @Override
                    public boolean onConfirmClick(View v) {
                        // At most the first pageSize held messages are candidates. Example: with
                        // 20 held, only the first 15 are considered.
                        int messageSize = Math.min(messages.size(), pageSize);
                        List<String> messageIds = new ArrayList<>(messageSize);
                        for (int i = 0; i < messageSize; i++) {
                            MessageType message = messages.get(i);
                            if (messageType.equals("ShareMessage")) {
                                // Among share messages, only accept notices and offers already
                                // answered can be cleared. Pending offers stay in the list.
                                if ("ShareReceive".equals(((ShareDeviceParams) message.getContent()).getType()) || message.getReceiveStatus() != 0) {
                                    messageIds.add(message.getMessageId());
                                }
                            } else {
                                messageIds.add(message.getMessageId());
                            }
                        }
                        // When no candidate can be cleared, no request is sent.
                        if (messageIds.isEmpty()) {
                            return true;
                        }
                        addDestroyDisposable(messageRepository.clearMessages(messageIds, new ResultCallbackAdapter<List<String>, Throwable>() {
                            @Override
                            public void onSuccess(List<String> clearedIds) {
                                // Only the ids the server confirms are removed, and the paging
                                // counters are adjusted there.
                                removeMessages(clearedIds);
                            }

                            @Override
                            public void onError(Throwable ex) {
                                super.onError(ex);
                                ToastUtils.showShort(R.string.clear_fail);
                            }
                        }));
                        return true;
                    }

                });
    }

    /**
     * 加载更多
     */
    @Override
    public void onLoadMore(RefreshLayout refreshlayout) {
        // The page number is raised before the fetch. The error path in loadMessages lowers it
        // again.
        pageIndex++;
        loadMessages();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
        MessageType message = messages.get(position);
        // Messages already read, and taps that come too quickly, send no request.
        if (message.getReadStatus() > 0 || App.isRapidClick()) {
            return;
        }
        addDestroyDisposable(messageRepository.markMessageRead(message.getMessageId(), new ResultCallbackAdapter<Void, Throwable>() {
            @Override
            public void onSuccess(Void data) {
                // The position captured at tap time is used when the response arrives.
                messages.get(position).setReadStatus(1);
                adapter.notifyItemChanged(position);
            }
        }));
    }

    @Override
    public void onItemChildClick(final BaseQuickAdapter adapter, View view, final int position) {
        if (App.isRapidClick()) {
            return;
        }
        // Only the circle child view answers a share offer.
        if (view.getId() == R.id.circle) {
            MessageType message = messages.get(position);
            // An offer already answered is not sent again.
            if (message.getReceiveStatus() > 0) {
                return;
            }
            ShareDeviceParams content = (ShareDeviceParams) message.getContent();
            content.setMessageId(message.getMessageId());
            // The message id and status 1 are written into the share's own content object, which
            // is then sent as the answer.
            content.setStatus(1);
            addDestroyDisposable(messageRepository.answerShare(content, new ResultCallbackAdapter<Void, Void>() {
                @Override
                public void onSuccess(Void data) {
                    MessageType message = messages.get(position);
                    message.setReceiveStatus(1);
                    message.setReadStatus(1);
                    adapter.notifyItemChanged(position);
                    // HomeFragment is notified so it can refresh its shared devices after an
                    // accepted share.
                    EventBus.getDefault().post(new MessageEvent<>(HomeFragment.class, "refreshShareDevices"));
                }

                @Override
                public void onError(Void ex) {
                    super.onError(ex);
                    ToastUtils.showLong(R.string.execute_fail);
                }
            }));
        }
    }
}
