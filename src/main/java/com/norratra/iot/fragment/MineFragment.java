/*
 * Shows the signed-in user's profile card, a count of bound devices and a menu list, and routes
 * taps on them to other screens or to toggles stored in App.prefs. The host context must implement
 * MineFragmentListener, which onAttach checks, and it is told of voice-control changes. initView
 * builds the list and its adapter before initData fills in the profile and the count and attaches
 * click listeners, so initListeners relies on menuAdapter already existing. An EventBus event with
 * operation "updateUserInfo" runs initData again to refresh the profile.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.blankj.utilcode.util.SpanUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.norratra.iot.R;
import com.norratra.iot.activity.DeviceShareActivity;
import com.norratra.iot.activity.FeedbackActivity;
import com.norratra.iot.activity.ProfileActivity;
import com.norratra.iot.activity.SettingsActivity;
import com.norratra.iot.adapter.MenuListAdapter;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.base.DialogHelper;
import com.norratra.iot.entity.MenuItem;
import com.norratra.iot.entity.MessageEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 个人中心
 */
public class MineFragment extends BaseFragment implements View.OnClickListener,
        BaseQuickAdapter.OnItemClickListener {

    private ImageView avatarView;
    private TextView nicknameView;
    private TextView boundDeviceCountView;
    private ConstraintLayout userInfoBox;
    private RecyclerView settingsRecyclerView;
    /**
     * Mirrors the "receiveMessage" preference, which defaults to true; initMenuItems reads it and
     * setReceiveMessage keeps it in step.
     */
    private boolean receiveMessageEnabled;
    /**
     * Mirrors the "enableVoiceControl" preference, which defaults to false; onItemClick flips it
     * and stores it.
     */
    private boolean voiceControlEnabled;
    private MenuListAdapter menuAdapter;
    private MineFragmentListener listener;
    /**
     * Backing list handed to menuAdapter; the positions passed to the click handlers index into
     * it, so its order must match the adapter's data.
     */
    private List<MenuItem> menuItems = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here means later calls to listener only need to check for the null that
        // onDetach sets.
        if (context instanceof MineFragmentListener) {
            listener = (MineFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so nothing is reported to a detached host; onItemClick checks for null before
        // calling it.
        listener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the EventBus subscription that updateUserInfo depends on.
        enableEventBusOnCreate();
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        avatarView = rootView.findViewById(R.id.ivAvatar);
        nicknameView = rootView.findViewById(R.id.tvNickname);
        boundDeviceCountView = rootView.findViewById(R.id.tvBoundDeviceCount);
        userInfoBox = rootView.findViewById(R.id.userInfoBox);
        settingsRecyclerView = rootView.findViewById(R.id.settingsRcv);
        settingsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(context,
                DividerItemDecoration.VERTICAL);
        // getDrawable can return null; the decoration then keeps its default divider.
        Drawable divider = ContextCompat.getDrawable(context, R.drawable.grayf0_divider_vertical);
        if (divider != null) {
            itemDecoration.setDrawable(divider);
        }
        settingsRecyclerView.addItemDecoration(itemDecoration);
        // Must run after settingsRecyclerView is found, because it attaches the adapter to that
        // view.
        initMenuItems();
    }

    /**
     * Builds six entries, with default-constructed MenuItem entries at positions 0, 2 and 4 and
     * titled rows at 1, 3 and 5, then wraps the list in menuAdapter.
     */
    private void initMenuItems() {
        receiveMessageEnabled = App.prefs.getBoolean("receiveMessage", true);
        voiceControlEnabled = App.prefs.getBoolean("enableVoiceControl", false);
        // empty
        menuItems.add(new MenuItem());
        menuItems.add(new MenuItem.Builder().title(getString(R.string.device_share)).icon(R.mipmap.ic_link).build());
        // empty
        menuItems.add(new MenuItem());
        menuItems.add(new MenuItem.Builder().title(getString(R.string.help_and_feedback)).icon(R.mipmap.ic_help_feedback).build());
        // empty
        menuItems.add(new MenuItem());
        // setting
        menuItems.add(new MenuItem.Builder().title(getString(R.string.settings)).icon(R.mipmap.ic_settings).build());
        menuAdapter = new MenuListAdapter(menuItems);
        settingsRecyclerView.setAdapter(menuAdapter);
    }

    @Override
    protected void initData() {
        // When no user is signed in, the avatar and nickname are left unset, but the count and the
        // listeners are still set up.
        if (App.currentUser != null) {
            if (App.currentUser.getImageUrl() != null) {
                // 头像为 Base64 编码的图片数据
                byte[] decodedString = Base64.decode(App.currentUser.getImageUrl(), Base64.DEFAULT);
                RequestOptions options = new RequestOptions();
                options.transform(new CircleCrop());
                // The signature from uptimeMillis differs on each call, so Glide treats every load
                // as a new cache key and shows the current avatar rather than a cached one.
                options.signature(new ObjectKey(SystemClock.uptimeMillis()));
                Glide.with(this).load(decodedString).apply(options).into(avatarView);
            }
            nicknameView.setText(App.currentUser.getNickName());
        }
        refreshBoundDeviceCount();
        initListeners();
    }

    /**
     * Public so the count can be refreshed from outside; it reads "totalElements" from App.cache
     * and falls back to 0 when the key is missing.
     */
    public void refreshBoundDeviceCount() {
        int boundCount = App.cache.containsKey("totalElements") ?
                (int) App.cache.get("totalElements") : 0;
        // Skipped while not attached, because getString and the colour lookup need the fragment's
        // context.
        if (isAdded()) {
            // SpanUtils colours only the part appended last, so with a count of 3 the label stays
            // plain and only "3" is shown in cyan.
            SpannableStringBuilder ssb = new SpanUtils().append(getString(R.string.device_count))
                    .append(String.valueOf(boundCount))
                    .setForegroundColor(ContextCompat.getColor(context, R.color.cyan16))
                    .create();
            boundDeviceCountView.setText(ssb);
        }
    }

    @Override
    protected void initListeners() {
        userInfoBox.setOnClickListener(this);
        menuAdapter.setOnItemClickListener(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateUserInfo(MessageEvent event) {
        // Both the target class and the operation must match; any other event delivered here is
        // ignored.
        if (MessageEvent.isMatchCls(getClass(), event) &&
                MessageEvent.isMatchOp("updateUserInfo", event)) {
            // Running initData again reloads the avatar and nickname, refreshes the count and sets
            // the same click listeners again.
            initData();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == userInfoBox) {
            startActivity(new Intent(getContext(), ProfileActivity.class));
        }
    }

    private void toggleReceiveMessage(int position) {
        // Switching off asks for confirmation first, while switching on is applied at once.
        if (receiveMessageEnabled) {
            AppCompatDialog dialog = DialogHelper.createConfirmDialog(getLayoutInflater());
            DialogHelper.setConfirmTexts(dialog, getString(R.string.message_tips),
                    getString(R.string.you_will_not_receive_notification_after_close_it),
                    getString(R.string.cancel), getString(R.string.continue_));
            dialog.show();
            // The first listener is the cancel button, which only closes the dialog; the second
            // applies the change and then closes it.
            DialogHelper.setConfirmClickListeners(dialog, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setReceiveMessage(position, false);
                    dialog.dismiss();
                }
            });
        } else {
            setReceiveMessage(position, true);
        }
    }

    /**
     * 设置是否接收消息推送
     */
    private void setReceiveMessage(int position, boolean isChecked) {
        // Keeps the field, the menu item, the list row and the stored preference in step; position
        // must be the row that was tapped.
        receiveMessageEnabled = isChecked;
        menuItems.get(position).setEnable(isChecked);
        menuAdapter.notifyItemChanged(position);
        App.prefs.put("receiveMessage", isChecked);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Rows are told apart by comparing their title with localized strings, so changing a
        // string resource changes what a row does; entries whose title is null do nothing.
        MenuItem menuItem = menuItems.get(position);
        String title = menuItem.getTitle();
        if (title != null) {
            if (getString(R.string.device_share).equals(title)) {
                startActivity(new Intent(context, DeviceShareActivity.class));
            } else if (getString(R.string.voice_control).equals(title)) {
                // 语音控制
                voiceControlEnabled = !voiceControlEnabled;
                // Stored before the host is told, so the preference already holds the new value
                // when onVoiceControlChanged runs.
                App.prefs.put("enableVoiceControl", voiceControlEnabled);
                menuItem.setEnable(voiceControlEnabled);
                adapter.notifyItemChanged(position);
                if (listener != null) listener.onVoiceControlChanged(voiceControlEnabled);
            } else if (getString(R.string.wechat_applet).equals(title)) {
                // 微信小程序
            } else if (getString(R.string.message_setting).equals(title)) {
                // 消息接收设置
                toggleReceiveMessage(position);
            } else if (getString(R.string.help_and_feedback).equals(title)) {
                // 帮助与反馈
                startActivity(new Intent(context, FeedbackActivity.class));
            } else if (getString(R.string.settings).equals(title)) {
                // 设置
                startActivity(new Intent(context, SettingsActivity.class));
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    public interface MineFragmentListener {
        /**
         * 语音控制开关发生变化
         */
        void onVoiceControlChanged(boolean voiceControlEnabled);
    }
}
