/*
 * Exercises a curtain device's timer list, timer editor and countdown screen in Robolectric,
 * tapping real views and checking toasts, row texts and icons. curtainScreen sets up a home with a
 * curtain and opens its control screen. Timers then go through a TimerListFragment that pushes a
 * TimerSettingFragment for adding or editing, and top(screen) is polled with waitFor until the
 * wanted fragment and its view exist. The @Before and @After pair shift the default time zone so
 * the test clock reads midday, then restore it; the countdown's same-day limit depends on that.
 */
package com.norratra.iot.device;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.norratra.iot.R;
import com.norratra.iot.activity.DelayActivity;
import com.norratra.iot.activity.DeviceOperationActivity;
import com.norratra.iot.base.App;
import com.norratra.iot.fragment.PowerDrivenCurtainFragment;
import com.norratra.iot.fragment.TimerListFragment;
import com.norratra.iot.fragment.TimerSettingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimerJobsTest extends DeviceJobs {

    /**
     * Holds the default zone from before the test so zoneBack can put it back; without that, later
     * tests in the same JVM would see the shifted zone.
     */
    private TimeZone zone;

    /** The countdown must end today: the clock of this test reads midday, whatever the hour here. */
    @Before
    public void middayHere() {
        zone = TimeZone.getDefault();
        // The offset is 12 minus the current UTC hour, so local time becomes twelve plus the
        // current minutes. For UTC hour 3 the ID is GMT+09:00, and for UTC hour 20 it is
        // GMT-08:00. %+03d writes the sign and pads to two digits, giving offsets from +12 down to
        // -11.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
    }

    @After
    public void zoneBack() {
        TimeZone.setDefault(zone);
    }

    DeviceOperationActivity curtainScreen() throws Exception {
        home(curtain());
        DeviceOperationActivity screen = open(0);
        // The control screen's content fragment arrives asynchronously, so the curtain fragment is
        // awaited before returning.
        waitFor(() -> shown(screen) instanceof PowerDrivenCurtainFragment);
        return screen;
    }

    static void tap(View wheel, int rowsBelowMiddle) {
        // The wheel's height is split into fifths. For a 500 px wheel with rowsBelowMiddle 1, y is
        // 250 + 100 = 350, one step below the centre. The product rowsBelowMiddle * getHeight() is
        // int arithmetic done before the float division.
        float y = wheel.getHeight() / 2f + rowsBelowMiddle * wheel.getHeight() / 5f;
        // A down and an up at the same point with time 0 make one instantaneous tap.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, y, 0));
    }

    static int image(View view) {
        // Returns the resource id the drawable was created from, read through Robolectric's
        // shadow, so icons can be compared with R.mipmap ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void timersAreAddedEditedSwitchedAndDeleted() throws Exception {
        DeviceOperationActivity screen = curtainScreen();
        screen.findViewById(R.id.timingLabel).performClick();
        waitFor(() -> top(screen) instanceof TimerListFragment && top(screen).getView() != null);
        View list = top(screen).getView();
        assertEquals(text(R.string.timer_setting), text(list, R.id.topTitle));
        list.findViewById(R.id.rightTopImg).performClick();
        waitFor(() -> top(screen) instanceof TimerSettingFragment && top(screen).getView() != null);
        View setting = top(screen).getView();
        String start = text(setting, R.id.startTime);
        // Saving before any weekday is picked is the first refusal.
        setting.findViewById(R.id.save).performClick();
        assertEquals(text(R.string.please_choose_repetition_period_under_date_and_time), lastToast());
        setting.findViewById(R.id.monday).performClick();
        setting.findViewById(R.id.friday).performClick();
        // With weekdays set, clearing the start time leaves no time at all, which gives the next
        // refusal.
        setting.findViewById(R.id.cleanStartTime).performClick();
        setting.findViewById(R.id.save).performClick();
        assertEquals(text(R.string.please_set_a_time), lastToast());
        // Tapping the start box restores the time it first showed. Tapping the end box then gives
        // an end equal to the start, which save refuses.
        setting.findViewById(R.id.startTimeBox).performClick();
        assertEquals(start, text(setting, R.id.startTime));
        setting.findViewById(R.id.endTimeBox).performClick();
        setting.findViewById(R.id.save).performClick();
        assertEquals(text(R.string.start_time_can_not_same_with_end_time), lastToast());
        // One tap a row below the middle of the minute wheel moves the end time away from the
        // start.
        tap(setting.findViewById(R.id.minute), 1);
        String end = text(setting, R.id.endTime);
        assertTrue(!end.equals(start));
        setting.findViewById(R.id.save).performClick();

        // After saving, the editor pops back to the list, which must now hold one timer.
        waitFor(() -> top(screen) instanceof TimerListFragment && ((RecyclerView) list.findViewById(R.id.timerList)).getAdapter().getItemCount() == 1);
        RecyclerView timers = list.findViewById(R.id.timerList);
        assertEquals(start, text(row(timers, 0), R.id.startTime));
        assertEquals(end, text(row(timers, 0), R.id.endTime));
        // The Monday and Friday boxes become the repeat text Mon,Fri.
        assertEquals(text(R.string.timing_weekdays, "Mon,Fri"), text(row(timers, 0), R.id.repeatWeekday));

        row(timers, 0).performClick();
        waitFor(() -> top(screen) instanceof TimerSettingFragment && top(screen).getView() != null);
        View edit = top(screen).getView();
        assertEquals(start, text(edit, R.id.startTime));
        assertTrue(((android.widget.CheckBox) edit.findViewById(R.id.friday)).isChecked());
        // Friday is unticked and Sunday ticked, giving Mon,Sun. The cleared start time then shows
        // as not_set.
        edit.findViewById(R.id.friday).performClick();
        edit.findViewById(R.id.sunday).performClick();
        edit.findViewById(R.id.cleanStartTime).performClick();
        edit.findViewById(R.id.save).performClick();
        // The toast and the return to the list are awaited together; the row text is awaited
        // separately because it may update later.
        waitFor(() -> text(R.string.modify_success).equals(lastToast()) && top(screen) instanceof TimerListFragment);
        waitFor(() -> text(R.string.timing_weekdays, "Mon,Sun").equals(text(row(timers, 0), R.id.repeatWeekday)));
        assertEquals(text(R.string.not_set), text(row(timers, 0), R.id.startTime));

        pause();
        // Toggling enable swaps its icon to cb_turn_off once the answer is handled.
        row(timers, 0).findViewById(R.id.enable).performClick();
        waitFor(() -> image(row(timers, 0).findViewById(R.id.enable)) == R.mipmap.cb_turn_off);
        // Delete stays hidden until a long click on the row.
        assertEquals(View.GONE, row(timers, 0).findViewById(R.id.delete).getVisibility());
        row(timers, 0).performLongClick();
        assertEquals(View.VISIBLE, row(timers, 0).findViewById(R.id.delete).getVisibility());
        pause();
        row(timers, 0).findViewById(R.id.delete).performClick();
        waitFor(() -> row(timers, 0).findViewById(R.id.startTime) == null);
    }

    @Test
    public void timerAddedAfterTheListFailedToLoadIsListed() throws Exception {
        DeviceOperationActivity screen = curtainScreen();
        // The cloud cannot be reached while the list loads.
        cloudUnreachable();
        screen.findViewById(R.id.timingLabel).performClick();
        // Loading fails with connect_exception, yet the list fragment still opens.
        waitFor(() -> text(R.string.connect_exception).equals(lastToast()) && top(screen) instanceof TimerListFragment);
        // Pointing serverUrl back at the test server lets the save get through, and the list must
        // then show the new timer even though its first load failed.
        App.prefs.put("serverUrl", server.baseUrl());
        View list = top(screen).getView();
        list.findViewById(R.id.rightTopImg).performClick();
        waitFor(() -> top(screen) instanceof TimerSettingFragment && top(screen).getView() != null);
        top(screen).getView().findViewById(R.id.monday).performClick();
        // Picking Monday alone is enough to save, keeping the editor's default times.
        top(screen).getView().findViewById(R.id.save).performClick();
        waitFor(() -> top(screen) instanceof TimerListFragment && row(list.findViewById(R.id.timerList), 0).findViewById(R.id.startTime) != null);
    }

    @Test
    public void twoTimersDeletedOneAfterTheOtherAreBothGone() throws Exception {
        String curtain = curtain();
        home(curtain);
        // Two Monday timers are created directly through cloudApi before the screen opens, so the
        // list loads with two rows.
        for (String time : new String[]{"08:00", "20:00"}) {
            call(a -> cloudApi.addDeviceTiming(1, Arrays.asList("Monday"), curtain, null, null, time, null, a));
        }
        DeviceOperationActivity screen = open(0);
        screen.findViewById(R.id.timingLabel).performClick();
        waitFor(() -> top(screen) instanceof TimerListFragment && ((RecyclerView) top(screen).getView().findViewById(R.id.timerList)).getAdapter().getItemCount() == 2);
        RecyclerView timers = top(screen).getView().findViewById(R.id.timerList);
        // Both rows are long-clicked so both show their delete button.
        row(timers, 0).performLongClick();
        row(timers, 1).performLongClick();
        pause();
        row(timers, 0).findViewById(R.id.delete).performClick();
        // The second tap comes after the double-tap guard but before the first answer is handled.
        Thread.sleep(300);
        ShadowSystemClock.advanceBy(Duration.ofMillis(900));
        row(timers, 1).findViewById(R.id.delete).performClick();
        // Both timers must be gone: row 0 without a startTime view means no timer is listed.
        waitFor(() -> row(timers, 0).findViewById(R.id.startTime) == null);
    }

    @Test
    public void countdownStartsAndStops() throws Exception {
        DeviceOperationActivity screen = curtainScreen();
        screen.findViewById(R.id.countDownLabel).performClick();
        DelayActivity delay = follow(DelayActivity.class);
        View root = delay.getWindow().getDecorView();
        // btnOpen starts checked, and with no time set, start refuses.
        assertTrue(((CheckBox) delay.findViewById(R.id.btnOpen)).isChecked());
        delay.findViewById(R.id.start).performClick();
        assertEquals(text(R.string.can_not_set_time_less_than_1_min), lastToast());
        delay.findViewById(R.id.thirtyMinuteLater).performClick();
        assertEquals(text(R.string.execute_after_minutes, 30), text(root, R.id.minutesLeft));
        // Unchecking btnOpen leaves no action to run, so start refuses again. Checking btnClose
        // makes the request valid, and the screen finishes.
        delay.findViewById(R.id.btnOpen).performClick();
        delay.findViewById(R.id.start).performClick();
        assertEquals(text(R.string.please_set_switch_you_want_device_to_execute), lastToast());
        delay.findViewById(R.id.btnClose).performClick();
        delay.findViewById(R.id.start).performClick();
        waitFor(() -> delay.isFinishing());
        assertEquals(text(R.string.buid_success), lastToast());

        // With a countdown running, reopening shows start as the disable button. Tapping it turns
        // the countdown off and flips the label to enable_mode.
        screen.findViewById(R.id.countDown).performClick();
        DelayActivity running = follow(DelayActivity.class);
        assertEquals(text(R.string.disable_mode), text(running.getWindow().getDecorView(), R.id.start));
        running.findViewById(R.id.btnClose).performClick();
        running.findViewById(R.id.start).performClick();
        waitFor(() -> text(R.string.closed).equals(lastToast()));
        assertEquals(text(R.string.enable_mode), text(running.getWindow().getDecorView(), R.id.start));
        // A countdown must end today.
        running.startTimer(24 * 60, true);
        assertEquals(text(R.string.the_setting_countdown_out_of_range_of_today_execution), lastToast());
    }
}
