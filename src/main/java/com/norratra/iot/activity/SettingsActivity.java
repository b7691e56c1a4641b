/*
 * Builds the settings menu as a list of MenuItem rows: app upgrade, firmware upgrade, a blank row
 * and about. On start it asks the server for a newer app version and, if none is held yet, for the
 * firmware list; each successful reply turns on the badge of the matching row, found by its title,
 * and keeps the data for when that row is tapped. The firmware list is also put in App.cache under
 * "firmwareInfos", and that key is removed in onDestroy. When the user returns from the firmware
 * screen, onResume redraws that row's badge from the list held here.
 */
package com.norratra.iot.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.norratra.iot.R;
import com.norratra.iot.adapter.MenuListAdapter;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.callback.NetworkErrorCallback;
import com.norratra.iot.entity.ApkVersionEntity;
import com.norratra.iot.entity.FirmwareInfo;
import com.norratra.iot.entity.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, BaseQuickAdapter.OnItemClickListener {
    private ImageView backButton;
    private TextView titleView;
    private RecyclerView settingsRecycler;
    private FrameLayout spaceView;

    private MenuListAdapter menuAdapter;
    private List<MenuItem> menuItems = new ArrayList<>();

    /**
     * Stays null until the update check succeeds; it is passed to UpgradeActivity as is, and that
     * screen shows its "no upgrade" page for null.
     */
    private ApkVersionEntity versionEntity;
    /**
     * Null means no firmware list has been fetched, which is the only case where initData requests
     * one.
     */
    private List<FirmwareInfo> firmwareInfos; // 固件列表

    private CloudApi apiService = ApiService.getInstance();
    // 从固件升级页返回时刷新固件升级项的角标
    private boolean pendingFirmwareRefresh;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        backButton = (ImageView) findViewById(R.id.back);
        titleView = (TextView) findViewById(R.id.tvTitle);
        spaceView = (FrameLayout) findViewById(R.id.space);
        settingsRecycler = (RecyclerView) findViewById(R.id.settingsRcv);

        settingsRecycler.setLayoutManager(new LinearLayoutManager(this));

        // 为RecyclerView添加列表项分隔符
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.grayf0_divider_vertical);

        if(drawable != null) {
            itemDecoration.setDrawable(drawable);
        }

        settingsRecycler.addItemDecoration(itemDecoration);
    }

    /**
     * Returns menuItems.size() when no title matches. Callers should only look up titles that
     * initMenu added.
     */
    private int findMenuIndex(String title) {
        int position;
        // Titles are compared with equals, so with the four rows from initMenu the firmware title
        // gives 1 and an unknown title gives 4.
        for (position=0; position<menuItems.size(); position++) {
            if(title.equals(menuItems.get(position).getTitle())) {
                return position;
            }
        }
        return position;
    }

    @Override
    protected void initData() {
        titleView.setText(R.string.settings);
        initMenu();

        // The installed version name is sent with the check; any successful reply is treated as a
        // newer version and badges the check-for-upgrade row.
        String version = AppUtils.getAppVersionName();
        addDestroyDisposable(
                apiService.checkAppUpdate(version, new NetworkErrorCallback<ApkVersionEntity, Throwable>() {
                    @Override
                    public void onSuccess(ApkVersionEntity apkVersionEntity) {
                        String checkForUpgrade = getString(R.string.check_for_upgrade);
                        // The row is found by the same localized string that initMenu used as its
                        // title.
                        int position = findMenuIndex(checkForUpgrade);
                        menuItems.get(position).setShowBadge(true);
                        versionEntity = apkVersionEntity;
                        menuAdapter.notifyItemChanged(position);
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }
                })
        );

        if(null == firmwareInfos) {
            addDestroyDisposable(
                    apiService.getFirmwareList(new NetworkErrorCallback<List<FirmwareInfo>, Throwable>() {
                        @Override
                        public void onSuccess(List<FirmwareInfo> firmwareInfos) {
                            SettingsActivity.this.firmwareInfos = firmwareInfos;
                            App.cache.put("firmwareInfos", SettingsActivity.this.firmwareInfos);

                            // Every fetched firmware entry starts with the localized "upgrade"
                            // label as its status.
                            for(FirmwareInfo item : firmwareInfos) {
                                item.setUpgradeStatus(getString(R.string.upgrade));
                            }

                            // The badge is turned on after any successful reply, even an empty
                            // list; onResume later shows it only for a non-empty list.
                            int position = findMenuIndex(getString(R.string.firmware_upgrade));
                            menuItems.get(position).setShowBadge(true);
                            menuAdapter.notifyItemChanged(position);
                        }

                        @Override
                        public void onError(Throwable throwable) {

                        }
                    })
            );
        }

        initListeners();
    }

    private void initMenu() {
        menuItems.add(new MenuItem.Builder()
                .title(getString(R.string.check_for_upgrade))
                .icon(R.mipmap.ic_upgrade)
                .showBadge(false)
                .build());
        menuItems.add(new MenuItem.Builder()
                .title(getString(R.string.firmware_upgrade))
                .icon(R.mipmap.ic_firmware_upgrade)
                .showBadge(false)
                .build());
        // This blank entry has a null title, so onItemClick ignores taps on it and findMenuIndex
        // never matches it.
        menuItems.add(new MenuItem());
        menuItems.add(new MenuItem.Builder()
                .title(getString(R.string.about))
                .icon(R.mipmap.ic_info)
                .build());

        // The adapter needs settingsRecycler, which initView finds, and it must exist before
        // initListeners attaches the click listener.
        menuAdapter = new MenuListAdapter(menuItems);
        settingsRecycler.setAdapter(menuAdapter);
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);

        menuAdapter.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Rows are told apart only by title text, matched against the same string resources used
        // to build them.
        String title = menuItems.get(position).getTitle();

        if(null != title) {
            if(getString(R.string.check_for_upgrade).equals(title)) {
                Intent intent = new Intent(this, UpgradeActivity.class);
                intent.putExtra("versionEntity", versionEntity);
                startActivity(intent);
            } else if(getString(R.string.firmware_upgrade).equals(title)) {
                startActivity(new Intent(this, FirmwareUpgradeActivity.class));
                // Set when the firmware screen is opened, so the next onResume, on return,
                // refreshes the badge once.
                pendingFirmwareRefresh = true;
            } else if(getString(R.string.about).equals(title)) {
                startActivity(new Intent(this, AboutActivity.class));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(pendingFirmwareRefresh) {
            pendingFirmwareRefresh = false;
            int firmwareUpdateIndex = findMenuIndex(getString(R.string.firmware_upgrade));
            MenuItem item = menuItems.get(firmwareUpdateIndex);
            // The badge shows only when a firmware list is held and not empty; a null list, such
            // as after a failed fetch, clears it.
            item.setShowBadge(firmwareInfos != null && firmwareInfos.size() > 0);
            menuAdapter.notifyItemChanged(firmwareUpdateIndex);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cached firmware list lasts only as long as this screen.
        if(App.cache.containsKey("firmwareInfos")) {
            App.cache.remove("firmwareInfos");
        }
    }

    @Override
    public void onClick(View v) {
        if(v == backButton) {
            finish();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }
}
