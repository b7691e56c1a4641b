/*
 * Shows whether a newer app version is offered and downloads and installs it through the system
 * DownloadManager. The download id is kept in App.cache under "download_id", with 0 meaning none,
 * so reopening the screen finds a running download and polls its progress every second. When the
 * completion broadcast reports success, installOrDownload installs the saved file only if its
 * version name matches the offered one and its package name and signatures match the installed
 * app; a file that fails is deleted and a fresh download starts, unless a download has just
 * completed, in which case a failure toast is shown instead. Tapping the button while a download
 * runs cancels it.
 */
package com.norratra.iot.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.LocaleList;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.norratra.iot.R;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.entity.ApkVersionEntity;
import com.norratra.iot.network.api.ApiClient;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class UpgradeActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton, appIcon;
    private TextView titleView;
    private TextView versionView;
    private TextView whatsNewView;
    private ConstraintLayout noUpgradeLayout;
    private Button upgradeButton;
    private DonutProgress progressView;

    private ApkVersionEntity versionEntity;
    /**
     * Reloaded from the cache by isDownloading; a value of 0 or less means no download.
     */
    private long downloadId; // Download任务ID
    private DownloadManager downloadManager;
    /**
     * Set when the completion broadcast reports success, so installOrDownload reports an install
     * failure instead of starting another download when the new file fails its checks.
     */
    private boolean downloadCompleted;

    private Handler handler = new Handler();
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(null == intent || intent.getAction() == null) return ;

            switch(intent.getAction()) {
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                    // The receiver gets every completion broadcast, but the query filters on
                    // downloadId, so only this app's recorded download is read.
                    DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
                    if(null != downloadManager) {
                        Cursor cursor = downloadManager.query(query);
                        if(cursor.moveToFirst()) {
                            int status = cursor
                                    .getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if(status == DownloadManager.STATUS_SUCCESSFUL) { // 下载成功
                                // Clearing the cached id to 0 makes the next isDownloading call
                                // also reset downloadId to 0.
                                App.cache.put("download_id", 0L);
                                downloadCompleted = true;
                                installOrDownload();
                            } else if(status == DownloadManager.STATUS_FAILED) {
                                App.cache.put("download_id", 0L);
                                ToastUtils.showLong(R.string.download_apk_fail_upgrade_fail);
                            }
                        }
                        // The cursor is closed whether or not a row was found.
                        cursor.close();
                    }
                    break;

                case DownloadManager.ACTION_NOTIFICATION_CLICKED: // 当下载通知栏被点击时
                    break;
                default: break;
            }
        }
    };
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int[] ret = queryDownloadProgress();
            progressView.setProgress(ret[0]);
            // Polling stops at 100% or on a failed or successful status; any other status
            // schedules the next check 1 second later.
            if(ret[0] == 100 || ret[1] == DownloadManager.STATUS_FAILED
                    || ret[1] == DownloadManager.STATUS_SUCCESSFUL) {
                // With the id cleared, a later tap on the button goes to installOrDownload instead
                // of cancelling.
                App.cache.put("download_id", 0L);
                upgradeButton.setText(R.string.upgrade_now);
                handler.removeCallbacks(this);
            } else {
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        // 下载完毕
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // 下载通知栏被点击
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // Registered here and unregistered in onDestroy, where the pending progress poll is also
        // removed, so neither the receiver nor the poll runs after the activity is gone.
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadReceiver);
        handler.removeCallbacks(progressRunnable);
    }

    @Override
    protected void initView() {
        backButton = (ImageView) findViewById(R.id.back);
        appIcon = (ImageView) findViewById(R.id.appIcon);
        titleView = (TextView) findViewById(R.id.tvTitle);
        versionView = (TextView) findViewById(R.id.version);
        whatsNewView = (TextView) findViewById(R.id.whatNews);
        noUpgradeLayout = (ConstraintLayout) findViewById(R.id.noUpgradePage);
        upgradeButton = (Button) findViewById(R.id.upgrade);
        progressView = (DonutProgress) findViewById(R.id.progress);
    }

    @Override
    protected void initData() {
        titleView.setText(R.string.check_for_upgrade);

        versionEntity = getIntent().getParcelableExtra("versionEntity");
        // A missing extra means no newer version is offered, so only the "no upgrade" page is
        // shown.
        if(null == versionEntity) { // 无可用的新版本提供升级
            noUpgradeLayout.setVisibility(View.VISIBLE);
        } else {
            showDownloadState();

            versionView.setText(getString(R.string.the_latest_version_is, versionEntity.getVersion()));
            String language;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On Android N and later the first locale in the user's list is used, otherwise
                // the default locale; "zh" selects the Chinese release notes and every other
                // language the English ones.
                language = LocaleList.getDefault().get(0).getLanguage();
            } else {
                language = Locale.getDefault().getLanguage();
            }

            String whatsNew = language.equals("zh") ? versionEntity.getWhatsNewCn() : versionEntity.getWhatsNewEn();
            whatsNewView.setText(whatsNew);
        }

        initListeners();
    }

    private void showDownloadState() {
        // 已有下载任务时显示取消按钮并轮询下载进度
        if(isDownloading()) {
            upgradeButton.setText(R.string.cancel);
            // The first poll runs after 2 seconds; progressRunnable then re-posts itself every
            // second.
            handler.postDelayed(progressRunnable, 2000L);
        } else {
            upgradeButton.setText(R.string.upgrade_now);
        }
    }

    // [下载进度百分比, 下载状态]
    private int[] queryDownloadProgress() {
        int[] ret = new int[2];
        // The defaults are 0% and STATUS_SUCCESSFUL, so when no download is recorded, or its row
        // is gone, the poller stops at once.
        ret[0] = 0; ret[1] = DownloadManager.STATUS_SUCCESSFUL;

        if(isDownloading()) {
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            Cursor cursor = getDownloadManager().query(query);
            if(null != cursor && cursor.moveToFirst()) {
                long soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long totalSize = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // The total size is unknown while the download is queued or before its headers
                // arrive: 0% with the download's own status, which also avoids dividing by zero.
                if(totalSize <= 0) {
                    ret[0] = 0;
                    ret[1] = status;
                    if(status == DownloadManager.STATUS_FAILED) {
                        ToastUtils.showLong(R.string.download_apk_fail_upgrade_fail);
                    }
                } else {
                    // Whole percent, in long so that files over 21 MB do not overflow; e.g.
                    // 2,500,000 of 10,000,000 bytes gives 25.
                    ret[0] = (int) (soFar * 100 / totalSize);
                    ret[1] = status;
                }
            }
            if(null != cursor) {
                cursor.close();
            }
        }
        return ret;
    }

    private DownloadManager getDownloadManager() {
        if(downloadManager == null) {
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        }
        return downloadManager;
    }

    private boolean isDownloading() {
        if(App.cache.containsKey("download_id")) {
            // The cached value replaces the field whenever the key exists, so clearing the key to
            // 0 elsewhere also ends the download here.
            downloadId = (long) App.cache.get("download_id");
        }
        return downloadId > 0;
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        upgradeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v == backButton) {
            finish();
        } else if(v == upgradeButton) {
            if(isDownloading()) {
                // remove cancels the download in DownloadManager; the button goes back to its
                // upgrade label.
                getDownloadManager().remove(downloadId);
                upgradeButton.setText(R.string.upgrade_now);
            } else {
                installOrDownload();
            }
        }
    }

    private void installOrDownload() {
        File extStrorageDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // 检查本地是否有新版本
        if(extStrorageDir != null) {
            // This is the same relative path the download request writes to, so a package
            // downloaded earlier is found here.
            File file = new File(extStrorageDir.getAbsolutePath(), "archive/ojb.apk");
            if(file.exists()) {
                PackageInfo packageInfo = getPackageManager()
                        .getPackageArchiveInfo(file.getAbsolutePath(),
                                PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
                // The file is installed only when it parses as a package, its version name equals
                // the offered version and its signatures match; a file failing any check is
                // deleted so a fresh copy can be downloaded.
                if(packageInfo != null && versionEntity.getVersion().equals(packageInfo.versionName)
                        && matchesInstalledSignature(packageInfo)) {
                    // The file is passed to the installer through the provider authority built
                    // from this package name plus ".provider".
                    AppUtils.installApp(file, getPackageName() + ".provider");
                    return ;
                } else {
                    file.delete();
                }
            }
        }

        // After a completed download whose file failed the checks, this stops without downloading
        // again, since another download would end the same way; the flag is reset so a later tap
        // can retry.
        if(downloadCompleted) {
            upgradeButton.setText(R.string.upgrade_now);
            showToast(R.string.download_apk_completed_but_install_fail);
            downloadCompleted = false;
            return ;
        }

        // 下载新包安装
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(ApiClient.url("http://www.appvendor.example/iot-user/v1/system/apkDownload"))
        ).setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "archive/ojb.apk")
        .setTitle(getString(R.string.app_name))
        .setDescription(getString(R.string.upgrading))
        .setMimeType("application/vnd.android.package-archive");

        // 将下载任务加入下载队列
        downloadId = getDownloadManager().enqueue(request);
        App.cache.put("download_id", downloadId);
        showDownloadState();
    }

    private boolean matchesInstalledSignature(PackageInfo archiveInfo) {
        // Archives with a different package name or no signatures are rejected before the
        // installed package is queried.
        if(!getPackageName().equals(archiveInfo.packageName) || archiveInfo.signatures == null
                || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signatures pairwise in order, so both arrays must have
            // the same length and the same signatures in the same positions.
            return installed.signatures != null
                    && Arrays.equals(installed.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // If the installed package cannot be found, the archive is treated as not matching.
            return false;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_upgrade;
    }
}
