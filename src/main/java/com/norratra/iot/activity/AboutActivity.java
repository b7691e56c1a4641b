/*
 * Shows the about screen: the app version name and a three-row menu whose taps open the site
 * address in a browser, open the dialer with the hotline after a phone permission request, or open
 * ProtocolActivity. initData builds the rows, sets the adapter and only then calls initListeners,
 * because the click listener is attached to the adapter it has just created. menuItems is shared
 * between the adapter and onItemClick, which reads a row's content from it by position.
 */
package com.norratra.iot.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.norratra.iot.R;
import com.norratra.iot.adapter.MenuListAdapter;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.base.DialogHelper;
import com.norratra.iot.entity.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {

    private ImageView logoView;
    private TextView versionText;
    private RecyclerView itemRecyclerView;
    private List<MenuItem> menuItems = new ArrayList<>();
    private MenuListAdapter menuAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void initView() {
        setTitleById(R.string.about);

        logoView = (ImageView) findViewById(R.id.ivLogo);
        versionText = (TextView) findViewById(R.id.tvVersion);
        itemRecyclerView = (RecyclerView) findViewById(R.id.itemRcv);
        // Rows stack vertically, one per menu item.
        itemRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        // The divider drawable is looked up in resources; only a non-null result replaces the
        // decoration's default divider, so a missing resource leaves the standard divider in
        // place.
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.grayf0_divider_vertical);
        if (drawable != null) {
            itemDecoration.setDrawable(drawable);
        }
        itemRecyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    protected void initData() {
        String appVersionName = AppUtils.getAppVersionName();
        // The version name fills the placeholder in the localized current_version_is format
        // string.
        versionText.setText(getString(R.string.current_version_is, appVersionName));

        initMenuItems();
        menuAdapter = new MenuListAdapter(menuItems);
        itemRecyclerView.setAdapter(menuAdapter);

        initListeners();
    }

    private void initMenuItems() {
        // Clearing first keeps a repeated call from appending a second copy of the three rows.
        menuItems.clear();
        menuItems.add(new MenuItem.Builder()
                .title(getString(R.string.official_site))
                .icon(R.mipmap.ic_info)
                .content("www.vendor.example")
                .showArrow(false)
                .build());
        menuItems.add(new MenuItem.Builder()
                .title(getString(R.string.service_hotline))
                .icon(R.mipmap.ic_service_hotline)
                .content("400-000-0000")
                .showArrow(false)
                .build());
        // This row sets no content and leaves showArrow at the builder's default, unlike the two
        // rows above.
        menuItems.add(new MenuItem.Builder()
                .title(getString(R.string.use_terms_and_privacy_policy))
                .icon(R.mipmap.ic_terms)
                .build());
    }

    @Override
    protected void initListeners() {
        // Must run after menuAdapter is assigned in initData; called earlier it would dereference
        // a null adapter.
        menuAdapter.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Rows are told apart by comparing their titles with localized strings, so every title set
        // in initMenuItems must stay unique.
        MenuItem menuItem = menuItems.get(position);
        String title = menuItem.getTitle();
        if (getString(R.string.official_site).equals(title)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://" + menuItem.getContent()));
            startActivity(intent);
        } else if (getString(R.string.service_hotline).equals(title)) {
            // 动态权限申请
            AndPermission.with(this)
                    .permission(Manifest.permission.CALL_PHONE)
                    .onGranted(new Action() {
                        // This callback runs only once CALL_PHONE has been granted; the lint
                        // suppression covers the permission check that lint cannot see inside the
                        // callback.
                        @SuppressLint("MissingPermission")
                        @Override
                        public void onAction(List<String> grantPermissions) {
                            // The dialer opens with the row's content as a tel: URI.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + menuItem.getContent()));
                            startActivity(intent);
                        }
                    })
                    .onDenied(new Action() {
                        // Runs when the request is refused; a dialog appears only when
                        // AndPermission reports the denial as permanent through
                        // hasAlwaysDeniedPermission, otherwise the tap simply ends.
                        @Override
                        public void onAction(List<String> deniedPermissions) {
                            // 权限申请失败回调。
                            if (AndPermission.hasAlwaysDeniedPermission(AboutActivity.this, deniedPermissions)) {
                                // 用自定义的提示语。
                                String message = getString(R.string.need_permission, Permission.transformText(AboutActivity.this, deniedPermissions));
                                // The message names the denied permissions in readable text via
                                // Permission.transformText; confirming opens the app's permission
                                // settings page, where the user can grant the permission by hand.
                                DialogHelper.showConfirmDialog(getLayoutInflater(), R.string.tips, message, R.string.okay, R.string.cancel, new DialogHelper.ConfirmListener() {
                                    @Override
                                    public boolean onConfirmClick(View view) {
                                        // 如果用户同意去设置：
                                        AndPermission.permissionSetting(AboutActivity.this).execute();
                                        return true;
                                    }
                                });
                            }
                        }
                    }).start();
        } else if (getString(R.string.use_terms_and_privacy_policy).equals(title)) {
            // The terms and privacy row opens ProtocolActivity with no extras.
            startActivity(new Intent(this, ProtocolActivity.class));
        }
    }

    @Override
    public void onLeftTopClick(View v) {
        // The base handling runs first, then the screen closes.
        super.onLeftTopClick(v);
        finish();
    }
}
