/*
 * Runs a splash screen that loads the cached device types, checks notification access, requests
 * runtime permissions and runs auto-login, then opens the main screen or the login screen. The
 * permission and login callbacks each set their own flag and call navigateIfReady. Only when both
 * permissionsGranted and autoLoginDone are true is navigateRunnable posted, with a delay that
 * makes the splash last about 1.5 s from onStart. loggedIn chooses the destination. If
 * notifications are off, a dialog sends the user to the app settings, and coming back with request
 * code 2 reruns initData.
 */
package com.norratra.iot.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.blankj.utilcode.util.LogUtils;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import com.norratra.iot.R;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.callback.NetworkErrorCallback;
import com.norratra.iot.dao.EntityDao;
import com.norratra.iot.entity.DeviceType;
import com.norratra.iot.service.GetDeviceTypesService;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseActivity {

    /**
     * initData appends to this list each time it runs, so a second run after returning from
     * settings adds each permission again.
     */
    private List<String> permissions = new ArrayList<>();
    private boolean permissionsGranted = false;
    private boolean autoLoginDone = false;
    /**
     * Set only by the auto-login callbacks. navigateRunnable reads it to choose between
     * MainActivity and LoginActivity.
     */
    private boolean loggedIn = false;
    private CloudApi accountService = ApiService.getInstance();
    //For diff between auto login and loading time
    private long startTime;
    /**
     * Created during field initialisation, so it posts to the looper of the thread that builds the
     * activity, which is the main thread. onDestroy removes navigateRunnable from it.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Load the stored device types into memory and refresh them when an authorization exists.
        List<DeviceType> deviceTypes = new EntityDao<>(DeviceType.class).getBox().getAll();
        // The map is cleared before filling so that entries from an earlier launch do not linger.
        // Entries are keyed by device type id, so a repeated id keeps the last item read.
        App.deviceTypes.clear();
        for (DeviceType item : deviceTypes
        ) {
            App.deviceTypes.put(item.getDeviceTypeId(), item);
        }
        // The refresh service starts only when the preferences hold an "Authorization" entry.
        // Without one, only the cached types are loaded.
        if (App.prefs.contains("Authorization")) {
            Intent intent = new Intent(this, GetDeviceTypesService.class);
            startService(intent);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a navigation that has not yet run, so a destroyed splash cannot start MainActivity
        // or LoginActivity afterwards.
        handler.removeCallbacks(navigateRunnable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reset on every start, so the 1.5 s minimum counts from the latest time the screen became
        // visible.
        startTime = SystemClock.elapsedRealtime();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
        permissions.add(Manifest.permission.INTERNET);
        permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.VIBRATE);
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WAKE_LOCK);
        permissions.add(Manifest.permission.DISABLE_KEYGUARD);
        permissions.add(Manifest.permission.CHANGE_WIFI_MULTICAST_STATE);
        // The READ_EXTERNAL_STORAGE permission is added only on API 16 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        boolean isOpened = NotificationManagerCompat.from(this).areNotificationsEnabled();
        Log.d("notification permission", "**************************************");
        Log.d("notification permission", String.valueOf(isOpened));
        Log.d("notification permission", "**************************************");
        // When notifications are off, neither the permission request nor auto-login starts here.
        // Both wait until the settings screen returns and initData runs again.
        if (!isOpened) {
            // notification permission not granted.
            Log.e("notification permission", "request");
            askForNotificationPermission();
        } else {
            Log.e("notification permission", "granted");
            requestPermissions();
            autoLogin();
        }
    }

    private void askForNotificationPermission() {
        // The dialog cannot be cancelled, so the user must pick a button. "Okay" opens this app's
        // details settings with request code 2, and "Not now" closes the splash without
        // navigating.
        new AlertDialog.Builder(this).setCancelable(false)
                .setMessage(R.string.need_to_grant_notification_permission)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        WelcomeActivity.this.startActivityForResult(intent, 2);
                    }
                })
                .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .show();
    }


    private void autoLogin() {
        // Both outcomes set autoLoginDone, but only success sets loggedIn. showError goes through
        // onError, so every failure leads to the login screen once permissions are granted.
        addDestroyDisposable(accountService.autoLogin(new NetworkErrorCallback<String, Throwable>() {

                    @Override
                    public void onSuccess(String returnData) {
                        Log.e("user info", "success");
                        autoLoginDone = true;
                        loggedIn = true;
                        LogUtils.d("onAutoLoginSuccess");
                        navigateIfReady();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("user info", "fail");
                        autoLoginDone = true;
                        loggedIn = false;
                        LogUtils.d("onAutoLoginFail");
                        navigateIfReady();
                    }

                    @Override
                    public void showError(Throwable e) {
                        onError(e);
                    }
                }
        ));
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the permission-settings launch in showDeniedDialog. Coming
        // back runs the permission request again, which lets a permission granted in settings
        // reach onGranted.
        if (requestCode == 1) {
            LogUtils.d("onActivityResult");
            requestPermissions();
        } else if (requestCode == 2) {
            //grantNotificationPermission
            initData();
        }
    }

    /**
     * permissionsGranted becomes true only in the granted callback. While anything stays denied
     * navigation never happens. The denied callback shows a dialog only when AndPermission.hasAlwaysDeniedPermission returns true.
     */
    private void requestPermissions() {
        AndPermission.with(this)
                .permission(permissions.toArray(new String[permissions.size()]))
                .rationale(new Rationale() {
                    @Override
                    public void showRationale(Context context, List<String> permissions, final RequestExecutor executor) {
                        LogUtils.d("showRationale");
                        new AlertDialog.Builder(WelcomeActivity.this)
                                .setCancelable(false)
                                .setMessage(R.string.needs_permissions_to_performs_app_function_stably)
                                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        executor.execute();
                                    }
                                })
                                .show();
                    }
                })
                .onGranted(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        LogUtils.d("onGranted");
                        permissionsGranted = true;
                        Log.e("grantPermissions", "all granted");
                        navigateIfReady();
                    }
                })
                .onDenied(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        LogUtils.d("onDenied");
                        Log.e("grantPermissions", "denied");
                        if (AndPermission.hasAlwaysDeniedPermission(WelcomeActivity.this, permissions)) {
                            showDeniedDialog(permissions);
                        }
                    }
                }).start();
    }

    /**
     * Joins the readable permission names with commas and then drops the trailing comma:
     * ["Camera", "Location"] becomes "Camera,Location". An empty list falls back to the
     * all_needed_permission text. "Okay" opens the permission settings with request code 1.
     */
    private void showDeniedDialog(List<String> permissions) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String permission : Permission.transformText(this, permissions)) {
            stringBuilder.append(permission);
            stringBuilder.append(",");
        }
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        } else {
            stringBuilder.append(getString(R.string.all_needed_permission));
        }

        new AlertDialog.Builder(WelcomeActivity.this)
                .setCancelable(false)
                .setMessage(getString(R.string.please_grant_app_permission_to_ensure_total_function_express_well,
                        stringBuilder.toString()))
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AndPermission.permissionSetting(WelcomeActivity.this).execute(1);
                    }
                })
                .show();
    }

    private void navigateIfReady() {
        if (permissionsGranted && autoLoginDone) {
            // Pads the splash to 1.5 s. For example, if 400 ms have passed since onStart, diff =
            // 1500 − 400 = 1100 ms. If more than 1500 ms have passed, diff is negative and the
            // runnable is handled as already due.
            long diff = 1500 - (SystemClock.elapsedRealtime() - startTime);
            handler.postDelayed(navigateRunnable, diff);
        }
    }

    /**
     * Finishing after startActivity keeps the splash out of the back stack, so pressing back from
     * the next screen does not return here.
     */
    Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent;
            if (loggedIn) {
                intent = new Intent(WelcomeActivity.this, MainActivity.class);
            } else {
                intent = new Intent(WelcomeActivity.this, LoginActivity.class);
            }
            startActivity(intent);
            finish();
        }
    };

}
