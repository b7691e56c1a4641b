/*
 * Shows a countdown screen for either a device countdown ("setDeviceDelay") or a scene delay
 * ("setSceneDelay"), chosen by the "action" extra. Times arrive as "HH:mm" strings. initData
 * converts them into remaining whole minutes for today and starts countdownRunnable, which
 * recomputes the remaining time every second and lowers the shown value. The fragment calls back
 * through CountDownListener: startTimer creates the countdown or delay through CloudApi, and
 * stopTimer deletes it by timeId and resets the display. Scene paths finish with RESULT_OK and a
 * "delayTime" extra, while a device countdown that is created successfully only goes back a
 * fragment.
 */
package com.norratra.iot.activity;

import android.content.Intent;
import android.os.Handler;

import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.norratra.iot.R;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.callback.NetworkErrorCallback;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.fragment.CountDownFragment;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.entity.CountDownTask;
import com.norratra.iot.entity.DeviceCommand;
import com.norratra.iot.entity.SceneDeviceItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DelayActivity extends BaseActivity implements CountDownFragment.CountDownListener {

    private int parentViewId = R.id.parent;
    private CountDownFragment countdownFragment;
    /**
     * Minutes left as last shown; the runnable only ever lowers it, and startTimer measures the
     * user's new value against it.
     */
    private int remainingMinutes;
    /**
     * Set once dragging starts; after that the runnable returns at its next tick without
     * reposting.
     */
    private boolean cancelled;

    private CloudApi api = ApiService.getInstance();
    private Handler handler = new Handler();
    private String deviceName;
    private String action;
    private String execTime;
    private String delayTime;
    private String timeId;
    /**
     * True after a scene delay was deleted; from then on, onBack finishes the activity instead of
     * popping a fragment.
     */
    private boolean sceneDelaySet;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_choose_scene_item;
    }

    @Override
    protected void initView() {
        clearContentPadding();
    }

    /**
     * Returns {hour, minute} for a string with exactly one colon; for example, "18:30" gives {18,
     * 30}, while null, "18", "18:" or "a:b" give null.
     */
    private int[] parseTime(String delayTime) {
        if (delayTime == null || delayTime.split(":").length != 2) {
            return null;
        }
        try {
            String[] s = delayTime.split(":");
            return new int[]{Integer.parseInt(s[0]), Integer.parseInt(s[1])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Each tick sets a copy of now to today's delay time. While that time is not in the past, it
     * recomputes the minutes left and reposts itself after one second. The value only moves down,
     * so a tick never raises what the fragment shows. Once the delay time has passed, the runnable
     * stops reposting.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (cancelled) return;
            Calendar currentTime = Calendar.getInstance();
            int[] delayTime = parseTime(DelayActivity.this.delayTime);
            Calendar targetTime = (Calendar) currentTime.clone();
            setTimeOfDay(targetTime, delayTime);
            if (targetTime.compareTo(currentTime) >= 0) {
                int minutes = minutesBetween(targetTime, currentTime);
                if (minutes < remainingMinutes) {
                    remainingMinutes = minutes;
                    // Skips the UI update while the fragment is not attached, but remainingMinutes
                    // is still lowered.
                    if (countdownFragment != null && countdownFragment.isAdded()) {
                        countdownFragment.setMinutes(remainingMinutes);
                    }
                }
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check is needed because resetCountdown may already have removed the callbacks
        // and cleared the handler.
        if (handler != null) {
            handler.removeCallbacks(countdownRunnable);
            handler = null;
        }
    }

    /**
     * Replaces only the hour and minute, so a target cloned from now keeps now's date, seconds and
     * milliseconds.
     */
    private void setTimeOfDay(Calendar time, int[] delayTime) {
        time.set(Calendar.HOUR_OF_DAY, delayTime[0]);
        time.set(Calendar.MINUTE, delayTime[1]);
    }

    /**
     * Rounds the difference up to whole minutes: 61000 ms gives 1 plus a remainder, so 2, and
     * 120000 ms gives exactly 2.
     */
    private int minutesBetween(Calendar current, Calendar last) {
        long millis = current.getTimeInMillis() - last.getTimeInMillis();
        int minutes = (int) (millis / 60000L);
        if (millis % 60000 != 0) return minutes + 1;
        return minutes;
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        action = intent.getStringExtra("action");
        boolean edit = false;
        String onOff = null;
        int minute = 0;
        // Scene delays open the fragment in edit mode and count from whichever is later, now or
        // the scene's execution time. With exec 18:00 and delay 18:20, this gives 20 minutes at
        // 17:50 and 15 minutes at 18:05.
        if ("setSceneDelay".equals(action)) {
            edit = true;
            timeId = intent.getStringExtra("timeId");
            execTime = intent.getStringExtra("execTime");
            delayTime = intent.getStringExtra("delayTime");
            int[] execTime = parseTime(this.execTime);
            int[] delayTime = parseTime(this.delayTime);
            if (delayTime != null && execTime != null) {
                Calendar currentTime = Calendar.getInstance();
                Calendar targetTime = (Calendar) currentTime.clone();
                Calendar execCalendar = (Calendar) currentTime.clone();
                setTimeOfDay(targetTime, delayTime);
                setTimeOfDay(execCalendar, execTime);
                // If the delay time has already passed today, no ticking starts and the fragment
                // opens with 0 minutes.
                if (targetTime.after(currentTime)) {
                    Calendar calendar = currentTime.after(execCalendar) ? currentTime : execCalendar;
                    remainingMinutes = minutesBetween(targetTime, calendar);
                    minute = remainingMinutes;
                    handler.post(countdownRunnable);
                }
            }
        } else if ("setDeviceDelay".equals(action)) {
            timeId = intent.getStringExtra("timeId");
            deviceName = intent.getStringExtra("deviceName");
            delayTime = intent.getStringExtra("delayTime");
            onOff = intent.getStringExtra("onOff");
            int[] delayTime = parseTime(this.delayTime);
            // Device countdowns need both a timeId and a parseable delay time, and they count from
            // now; otherwise the fragment opens with 0 minutes.
            if (timeId != null && delayTime != null) {
                Calendar currentTime = Calendar.getInstance();
                Calendar targetTime = (Calendar) currentTime.clone();
                setTimeOfDay(targetTime, delayTime);
                if (targetTime.after(currentTime)) {
                    remainingMinutes = minutesBetween(targetTime, currentTime);
                    minute = remainingMinutes;
                    handler.post(countdownRunnable);
                }
            }
        }
        // onOff is only read for device countdowns and stays null for scene delays.
        countdownFragment = CountDownFragment.newInstance(minute, edit, onOff);
        addFragment(parentViewId, countdownFragment);
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    @Override
    public void onBack() {
        // Before a scene delay is deleted, this pops a fragment; after the deletion, it finishes
        // with a null delayTime extra.
        if (!sceneDelaySet) backToPreviousFragment();
        else finishWithDelayTime(null);
    }

    @Override
    public void onDragStarted() {
        cancelled = true;
    }

    @Override
    public void stopTimer() {
        // Deletion goes by timeId, with the current user id and device name also sent for device
        // countdowns; any other action does nothing.
        if ("setDeviceDelay".equals(action)) {
            addDestroyDisposable(api.deleteCountDown(App.currentUser.getUserId(), deviceName, timeId, new ResultCallbackAdapter<String, Throwable>() {
                @Override
                public void onSuccess(String data) {
                    resetCountdown();
                }

                @Override
                public void onError(Throwable t) {
                    super.onError(t);
                    ToastUtils.showLong(R.string.something_fail, getString(R.string.disable_mode));
                }
            }));
        } else if ("setSceneDelay".equals(action)) {
            addDestroyDisposable(api.deleteDelayTime(timeId, new ResultCallbackAdapter<String, Throwable>() {
                @Override
                public void onSuccess(String data) {
                    resetCountdown();
                    // Only scene deletions set this flag, so a later back press finishes the
                    // activity with a null delayTime.
                    sceneDelaySet = true;
                }

                @Override
                public void onError(Throwable t) {
                    super.onError(t);
                    ToastUtils.showLong(R.string.something_fail, getString(R.string.disable_mode));
                }
            }));

        }
    }

    /**
     * Runs only after a successful deletion. It zeroes the display, stops the ticks and clears the
     * handler, after which onDestroy skips its own cleanup.
     */
    private void resetCountdown() {
        countdownFragment.setRunning(false);
        countdownFragment.setMinutes(0);
        ToastUtils.showLong(R.string.closed);
        handler.removeCallbacks(countdownRunnable);
        handler = null;
    }

    @Override
    public void startTimer(int minutes, boolean enable) {
        if ("setDeviceDelay".equals(action)) {
            // Zero minutes is refused before any time arithmetic.
            if (minutes == 0) {
                ToastUtils.showLong(R.string.can_not_set_time_less_than_1_min);
                return;
            }
            Calendar currentTime = Calendar.getInstance();
            Calendar targetTime = (Calendar) currentTime.clone();
            targetTime.add(Calendar.MINUTE, minutes);
            // The countdown must end on today's date; at 23:50, a 15-minute countdown would end at
            // 00:05 and is refused.
            if (targetTime.after(currentTime) && currentTime.get(Calendar.YEAR) == targetTime.get(Calendar.YEAR)
                    && currentTime.get(Calendar.MONTH) == targetTime.get(Calendar.MONTH)
                    && currentTime.get(Calendar.DATE) == targetTime.get(Calendar.DATE)) { //同一天
                // The target data is a JSON array with one item, holding the device name, the
                // "1"/"0" state and the curtain open or close command.
                List<SceneDeviceItem> list = new ArrayList<>(1);
                SceneDeviceItem item = new SceneDeviceItem();
                item.setOnOff(enable ? "1" : "0");
                item.setInstruct(enable ? DeviceCommand.openCurtain() : DeviceCommand.closeCurtain());
                item.setDeviceName(deviceName);
                list.add(item);
                Gson gson = new Gson();
                String targetData = gson.toJson(list);
                addDestroyDisposable(api.startCountDown(deviceName, minutes, targetData, null,
                        new ResultCallbackAdapter<CountDownTask, Throwable>() {
                            @Override
                            public void onSuccess(CountDownTask data) {
                                ToastUtils.showLong(R.string.buid_success);
                                // sceneDelaySet is false on this path, so onBack pops back to the
                                // previous fragment rather than finishing.
                                onBack();
                            }

                            @Override
                            public void onError(Throwable t) {
                                super.onError(t);
                                ToastUtils.showLong(R.string.build_fail);
                            }
                        }
                ));
            } else {
                ToastUtils.showLong(R.string.the_setting_countdown_out_of_range_of_today_execution);
            }
        } else if ("setSceneDelay".equals(action)) {
            Calendar currentTime = Calendar.getInstance();
            Calendar targetTime = (Calendar) currentTime.clone();
            // The base is today's delay time, falling back to the execution time, and then to now
            // when neither one parses.
            int[] delayTime = parseTime(this.delayTime);
            if (delayTime != null) {
                setTimeOfDay(targetTime, delayTime);
            } else {
                int[] execTime = parseTime(this.execTime);
                if (execTime != null) {
                    setTimeOfDay(targetTime, execTime);
                }
            }
            Calendar newTargetTime = (Calendar) targetTime.clone();
            // Only the change from the shown value is sent. With delay 18:20, 15 minutes shown and
            // 25 chosen, 10 minutes are added and the new end is 18:30, which must still be after
            // now and on today's date.
            newTargetTime.add(Calendar.MINUTE, minutes - remainingMinutes);
            if (newTargetTime.after(currentTime) && currentTime.get(Calendar.YEAR) == newTargetTime.get(Calendar.YEAR)
                    && currentTime.get(Calendar.MONTH) == newTargetTime.get(Calendar.MONTH)
                    && currentTime.get(Calendar.DATE) == newTargetTime.get(Calendar.DATE)) { //同一天
                addDestroyDisposable(api.addDelayTime(timeId, execTime, minutes - remainingMinutes,
                        new NetworkErrorCallback<String, Throwable>() {
                            @Override
                            public void onSuccess(String data) {
                                ToastUtils.showShort(R.string.set_something_success, getString(R.string.delay));
                                // The server's response string is returned to the caller as the
                                // new delayTime.
                                finishWithDelayTime(data);
                            }

                            @Override
                            public void showError(Throwable t) {
                                ToastUtils.showLong(R.string.set_something_fail, getString(R.string.delay));
                            }

                            @Override
                            public void onError(Throwable t) {
                                // Both error paths show the same failure toast.
                                showError(t);
                            }
                        }));
            } else {
                ToastUtils.showShort(R.string.the_setting_delay_out_of_range_of_today_execution);
            }

        }
    }

    private void finishWithDelayTime(String delayTime) {
        // delayTime may be null, as when onBack finishes after a deletion.
        Intent intent = new Intent(this, SceneActivity.class);
        intent.putExtra("delayTime", delayTime);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void initListeners() {

    }


}
