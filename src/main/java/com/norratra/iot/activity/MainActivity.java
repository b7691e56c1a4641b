/*
 * Runs the main screen: a three-tab bottom bar whose tabs map by index to the home, device-list
 * and mine fragments. It also relays calls between those fragments. For example, a device-list
 * change reaches the home or mine fragment through the listener methods here, which look up the
 * fragment by its fixed index and cast it. On start it makes sure JPush carries the current user's
 * alias, builds the tabs and shows the first one. It also handles the "gotoLogin" event, an exit
 * that needs a second back press, and the unbinding of devices.
 */
package com.norratra.iot.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.base.DialogHelper;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.dao.EntityDao;
import com.norratra.iot.entity.DeviceInfos;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.entity.User;
import com.norratra.iot.entity.User_;
import com.norratra.iot.fragment.DeviceListFragment;
import com.norratra.iot.fragment.HomeFragment;
import com.norratra.iot.fragment.MineFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements
        TabLayout.OnTabSelectedListener,
        DeviceListFragment.DeviceListListener,
        HomeFragment.OnFragmentInteractionListener,
        MineFragment.MineFragmentListener {

    /**
     * fragments, tabTitles, tabIconsNormal and tabIconsSelected are filled in the same order, so
     * index i of each list describes tab i.
     */
    private final int tabCount = 3;
    private long lastBackPressTime = 0;
    /**
     * checkJPushAlias returns at once while this is negative.
     */
    private int aliasState = 1;

    private TabLayout tabLayout;
    private List<Fragment> fragments = new ArrayList<>(tabCount);
    private List<Integer> tabTitles = new ArrayList<>(tabCount);
    private List<Integer> tabIconsNormal = new ArrayList<>(tabCount);
    private List<Integer> tabIconsSelected = new ArrayList<>(tabCount);
    private int containerId = R.id.flContent;
    private CloudApi deviceRepository = ApiService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView() {
        tabLayout = findViewById(R.id.tabLayout);
        registerEventBusOnCreate();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Every activity is finished first, and then LoginActivity is launched, so login becomes
        // the only screen left.
        if (MessageEvent.isMatch(getClass(), "gotoLogin", event)) {
            ActivityUtils.finishAllActivities();
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    protected void initData() {
        clearContentPadding();
        checkJPushAlias();
        // The order of these adds fixes the indexes used by the casts below: 0 home, 1 device
        // list, 2 mine.
        HomeFragment homeFragment = new HomeFragment();
        DeviceListFragment deviceListFragment = new DeviceListFragment();
        MineFragment mineFragment = new MineFragment();
        fragments.add(homeFragment);
        fragments.add(deviceListFragment);
        fragments.add(mineFragment);
        tabTitles.add(R.string.home_page);
        tabTitles.add(R.string.device);
        tabTitles.add(R.string.mine);
        tabIconsNormal.add(R.mipmap.ic_home_normal);
        tabIconsNormal.add(R.mipmap.ic_device_normal);
        tabIconsNormal.add(R.mipmap.ic_mine_normal);
        tabIconsSelected.add(R.mipmap.ic_home_selected);
        tabIconsSelected.add(R.mipmap.ic_device_selected);
        tabIconsSelected.add(R.mipmap.ic_mine_selected);
        // Each tab gets the custom layout with its normal icon and title. The selected look is
        // applied later by updateTabState.
        for (int i = 0; i < tabCount; i++) {
            final TabLayout.Tab tab = tabLayout.newTab();
            tab.setCustomView(R.layout.item_bottom_tab_nav);
            // The icon and text are set only when the custom view was created.
            if (tab.getCustomView() != null) {
                ImageView tabIcon = tab.getCustomView().findViewById(R.id.tabIcon);
                TextView tabIndicator = tab.getCustomView().findViewById(R.id.tabIndicator);
                tabIcon.setImageResource(tabIconsNormal.get(i));
                tabIndicator.setText(tabTitles.get(i));
            }
            tabLayout.addTab(tab);
        }
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The indicator is hidden because selection is shown by the icon and text colour.
        tabLayout.setSelectedTabIndicatorHeight(0);
        // The listener is added only after all tabs exist, and tab 0 is then selected by hand.
        // This shows the first fragment and sets its selected look.
        initListeners();
        onTabSelected(tabLayout.getTabAt(0));
    }

    @Override
    protected void initListeners() {
        tabLayout.addOnTabSelectedListener(this);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        final int position = tab.getPosition();
        final Fragment fragment = fragments.get(position);
        // A fragment is added to flContent the first time its tab is chosen. After that it is only
        // shown.
        if (fragment.isAdded()) {
            showFragment(fragment);
        } else {
            addFragment(containerId, fragment);
        }
        updateTabState(tab, true);
    }

    private void updateTabState(TabLayout.Tab tab, boolean selected) {
        final View customView = tab.getCustomView();
        if (customView == null) {
            return;
        }
        ImageView tabIcon = customView.findViewById(R.id.tabIcon);
        TextView tabIndicator = customView.findViewById(R.id.tabIndicator);
        int position = tab.getPosition();
        // Example: selecting position 1 sets ic_device_selected with cyanText, and leaving it sets
        // ic_device_normal with gray99.
        tabIcon.setImageResource(selected ? tabIconsSelected.get(position) : tabIconsNormal.get(position));
        tabIndicator.setTextColor(ContextCompat.getColor(this, selected ? R.color.cyanText : R.color.gray99));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        final int position = tab.getPosition();
        // Only a tab whose fragment is already in place is reset to the normal look.
        if (fragments.get(position) != null && fragments.get(position).isAdded()) {
            updateTabState(tab, false);
        }
        // Leaving the device tab (index 1) ends its edit mode.
        if (position == 1) {
            ((DeviceListFragment) fragments.get(position)).cancelEditMode();
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    private void checkJPushAlias() {
        if (aliasState < 0) {
            return;
        }
        // This pref records the userId the JPush alias was last set for, so the alias is set once
        // per user. Example: stored "" and current user "u1" sets the alias and stores "u1". A
        // later start as "u1" skips the call.
        String jPushAlisForWho = App.prefs.getString("setJPushAlisForWho", "");
        if (App.currentUser == null) {
            // If no user is held in memory, it is loaded from the local store by the userId saved
            // in prefs.
            App.currentUser = new EntityDao<User>(User.class).findFirstBy(User_.userId, App.prefs.getString("userId"));
        }
        if (App.currentUser != null && App.currentUser.getUserId() != null && !jPushAlisForWho.equals(App.currentUser.getUserId())) {
            JPushInterface.setAlias(this, 1, App.currentUser.getUserId());
            App.prefs.put("setJPushAlisForWho", App.currentUser.getUserId());
        } else if (App.currentUser == null || App.currentUser.getUserId() == null) {
            // No user is found, so the screen cannot work: the notice closes it. When the alias
            // already matches the current user nothing is shown.
            new AlertDialog.Builder(this).setMessage(R.string.environment_has_changed_app_have_to_restart_to_adapt_operating_environment)
                    .setCancelable(false)
                    .setNeutralButton(R.string.okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            MainActivity.this.finish();
                        }
                    }).show();
        }
    }

    @Override
    public void onBackPressed() {
        long now = SystemClock.uptimeMillis();
        // Example: a press at 5000 ms shows the toast. A press at 5800 ms is 800 ms later, within
        // 1200, so it goes to the default back handling. A press at 6500 ms is 1500 ms later, so
        // the toast is shown again and the window restarts.
        if (now - lastBackPressTime > 1200) {
            lastBackPressTime = now;
            ToastUtils.showShort(R.string.press_back_again_to_quit);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The device list is told whether more pages exist before it gets the new data.
     */
    @Override
    public void onDevicesUpdated(List<DeviceInfos> deviceInfos, boolean enableLoadMore) {
        ((DeviceListFragment) fragments.get(1)).setEnableLoadMore(enableLoadMore);
        ((DeviceListFragment) fragments.get(1)).setDevices(deviceInfos);
    }

    @Override
    public void onDeviceCountChanged() {
        ((MineFragment) fragments.get(2)).refreshBoundDeviceCount();
    }

    @Override
    public void onAddDeviceClicked() {
        // A WeChat login user with no mobile number stored is asked to bind one before adding a
        // device. Everyone else goes straight to DeviceListActivity.
        if (App.getLoginType() == User.LOGIN_TYPE_WECHAT && (App.currentUser == null || App.currentUser.getMobileCode() == null || App.currentUser.getMobileCode().isEmpty())) {
            //未绑定手机号时提示绑定
            DialogHelper.showConfirmDialogByRes(
                    getLayoutInflater(),
                    R.string.device_binding,
                    R.string.has_not_bind_mobile_phone_number_bind_now,
                    R.string.bind_now,
                    R.string.not_now,
                    new DialogHelper.ConfirmListener() {
                        @Override
                        public boolean onConfirmClick(View v) {
                            Intent intent = new Intent(MainActivity.this, VerifyMobilePhoneNumberActivity.class);
                            // The "action" extra tells the verification screen this is a
                            // phone-binding flow.
                            intent.putExtra("action", "bindPhoneNumber");
                            startActivity(intent);
                            return true;
                        }
                    });
        } else {
            startActivity(new Intent(this, DeviceListActivity.class));
        }
    }

    @Override
    public void onLoadMoreDevices() {
        ((HomeFragment) fragments.get(0)).loadNextPage();
    }

    @Override
    public void onDevicesRemoved() {
        ((HomeFragment) fragments.get(0)).onDevicesRemoved();
        // Removing devices also refreshes the bound-device count on the mine tab.
        onDeviceCountChanged();
    }

    @Override
    public void onDeleteDevices(List<String> macs) {
        showLoading();
        // The list removes the names the server returns in its success result, which may differ
        // from the MAC list that was sent.
        addDestroyDisposable(deviceRepository.unbindDevices(macs, new ResultCallbackAdapter<List<String>, Throwable>() {
            @Override
            public void onSuccess(List<String> deviceNames) {
                hideLoading();
                ((DeviceListFragment) fragments.get(1)).removeDevices(deviceNames);
            }

            @Override
            public void onError(Throwable ex) {
                // The base adapter's error handling runs first. Then the loading indicator is
                // cleared and the failure toast is shown.
                super.onError(ex);
                hideLoading();
                ToastUtils.showLong(R.string.unbind_fail);
            }
        }));
    }

    @Override
    public void onDeviceRenamed(int position) {
        ((DeviceListFragment) fragments.get(1)).notifyDeviceChanged(position);
    }

    @Override
    public void onVoiceControlChanged(boolean voiceControlEnabled) {
        ((HomeFragment) fragments.get(0)).setFabVisible(voiceControlEnabled);
    }
}
