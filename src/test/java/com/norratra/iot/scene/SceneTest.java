/*
 * Drives the scene screens against the cloud: each test signs up, binds devices, seeds scenes with
 * scene(), opens home and then the scene list through openScenes, and works the editor, the
 * condition and device chooser, and the delay screen. Checks read the views, the static
 * HomeFragment.sceneModes list behind both home's strip and the scene list, and the cloud's copy
 * through details and onServer. The list's first three rows are built-in scenes, so saved ones
 * start at row 3, while the strip has the scene header at row 0 and shows each scene one row
 * later. openScenes sets main, strip and list, which later steps read.
 */
package com.norratra.iot.scene;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.aigestudio.wheelpicker.WheelPicker;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.norratra.iot.R;
import com.norratra.iot.activity.ChooseSceneItemActivity;
import com.norratra.iot.activity.DelayActivity;
import com.norratra.iot.activity.EditSceneActivity;
import com.norratra.iot.activity.MainActivity;
import com.norratra.iot.activity.SceneActivity;
import com.norratra.iot.entity.SceneMode;
import com.norratra.iot.entity.SceneModeInfos;
import com.norratra.iot.fragment.HomeFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Scenes: the list (J36), create (J37), edit (J38), delete (J39), run (J40), enable (J41), delay (J42). */
public class SceneTest extends Screens {

    private static final String WEEK = "Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday";
    /**
     * Captured when the test instance is made; setAndCancelSceneDelay replaces the default zone
     * and restoreZone puts this one back after every test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MainActivity main;
    private RecyclerView strip, list;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** A scene saved through the app's own call; conditions 1 manual, 2 timed, 3 sunrise, 4 sunset. */
    private SceneMode scene(String name, String condition, String time, String weeks, String... devices) {
        StringBuilder performs = new StringBuilder("[");
        for (String d : devices) {
            // Only the opening bracket gives length 1, so a comma precedes every device after the
            // first: devices d1 and d2 give
            // [{"deviceName":"d1","instruct":"","onOff":"1"},{"deviceName":"d2",...}], and no
            // devices give [].
            performs.append(performs.length() > 1 ? "," : "").append("{\"deviceName\":\"").append(d).append("\",\"instruct\":\"\",\"onOff\":\"1\"}");
        }
        // Hands condition, week string and time straight to saveSceneMode and returns the scene
        // from the cloud's reply, whose id tests keep for details and deleteElsewhere.
        return call(a -> cloudApi.saveSceneMode(name, condition, 1, null, null, null, weeks, time, performs + "]", a));
    }

    /** Home, once the scenes named have loaded, then its strip's "scene" header opens the list. */
    private SceneActivity openScenes(String... names) {
        main = launch(MainActivity.class);
        strip = main.findViewById(R.id.sceneRcv);
        // Waits until each named scene is in sceneModes with an id, so seeded scenes are on screen
        // before any row is read.
        waitFor(() -> strip.getAdapter() != null && loaded(names));
        // The strip's first row holds the scene header; clicking its text opens SceneActivity.
        find(row(strip, 0), text(R.string.scene)).performClick();
        SceneActivity scenes = next(SceneActivity.class);
        list = scenes.findViewById(R.id.recyclerView);
        return scenes;
    }

    private static SceneMode at(int i) {
        // Gives null rather than throwing when the list is shorter, so waitFor conditions can poll
        // an index before the list holds it.
        return i < HomeFragment.sceneModes.size() ? HomeFragment.sceneModes.get(i) : null;
    }

    private static boolean loaded(String... names) {
        for (String name : names) {
            // A name counts only once an entry with that name has a non-null id; unsaved built-in
            // scenes have none, and an empty names array counts as loaded at once.
            if (HomeFragment.sceneModes.stream().noneMatch(m -> name.equals(m.getSceneName()) && m.getId() != null)) {
                return false;
            }
        }
        return true;
    }

    private void toast(int resId, Object... args) {
        // Polled because these toasts follow a cloud reply rather than appearing at once.
        waitFor(() -> text(resId, args).equals(lastToast()));
    }

    private ChooseSceneItemActivity chooseCondition(EditSceneActivity edit, int box, int row) {
        // The editor answers once its condition types have loaded and its device list is up.
        waitFor(() -> ((RecyclerView) edit.findViewById(R.id.taskRcv)).getAdapter() != null);
        // box is the condition checkbox, addConditionBox for a new scene and actualCondition once
        // one is set; row picks the condition type, where row 1 leads to the time wheels and row 2
        // to the sunrise and sunset options.
        click(edit, box);
        ChooseSceneItemActivity choose = next(ChooseSceneItemActivity.class);
        row(choose, R.id.caseTypeRcv, row).performClick();
        return choose;
    }

    /** The editor's device chooser (from the footer under listed devices): the device at row, then its action (R.id.enable / R.id.disable). */
    private void addDevice(EditSceneActivity edit, int row, int action) {
        tap(edit, edit.findViewById(R.id.continueAdd) != null ? R.id.continueAdd : R.id.addDeviceBg);
        ChooseSceneItemActivity choose = next(ChooseSceneItemActivity.class);
        RecyclerView devices = choose.findViewById(R.id.caseTypeRcv);
        waitFor(() -> devices.getAdapter().getItemCount() > row && row(devices, row).findViewById(R.id.deviceName) != null);
        row(devices, row).performClick();
        tap(choose, action);
        back(edit, choose);
    }

    private List<SceneMode> onServer() {
        return Screens.<List<SceneMode>>call(a -> cloudApi.getSceneModeList(a));
    }

    /** The scene is deleted from another phone of the same account. */
    private void deleteElsewhere(String sceneId) {
        Screens.<String>call(a -> cloudApi.deleteScene(sceneId, a));
    }

    private SceneModeInfos details(String sceneId) {
        return call(a -> cloudApi.getSceneModeInfo(sceneId, a));
    }

    @Test
    public void listShowsEachKindOfScene() {
        signUp(newPhone(), "abc123");
        String device = bindDevice(0);
        scene("Morning", "2", "07:30", "Monday", device);
        scene("Dusk", "4", null, WEEK, device);
        openScenes("Morning", "Dusk");
        // Saved scenes start after the three built-in rows, so Morning and Dusk are rows 3 and 4.
        View home = row(list, 0), morning = row(list, 3), dusk = row(list, 4);
        assertEquals(text(R.string.a_mode, text(R.string.go_home)), label(home, R.id.tvSceneName));
        // A built-in manual scene has execute and no switch; timed Morning has the reverse, its
        // switch checked and execute hidden.
        assertEquals(View.VISIBLE, home.findViewById(R.id.execute).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.sceneSwitch).getVisibility());
        assertEquals("Morning", label(morning, R.id.tvSceneName));
        assertEquals(View.VISIBLE, morning.findViewById(R.id.timingTag).getVisibility());
        assertTrue(((CheckBox) morning.findViewById(R.id.sceneSwitch)).isChecked());
        assertEquals(View.INVISIBLE, morning.findViewById(R.id.execute).getVisibility());
        assertEquals(text(R.string.sunset), label(dusk, R.id.sunsetTag));
        // A built-in scene never saved has no id: its buttons answer that it has no devices.
        home.findViewById(R.id.execute).performClick();
        assertEquals(text(R.string.this_scene_has_not_bind_any_devivce), lastToast());
    }

    @Test
    public void createManualScene() {
        signUp(newPhone(), "abc123");
        String device = bindDevice(2);
        SceneActivity scenes = openScenes();
        click(scenes, R.id.rightTopImg);
        EditSceneActivity edit = next(EditSceneActivity.class);
        type(edit, R.id.edtModeName, "回家模式");
        // Row 0 needs no settings, so the chooser is left straight away.
        back(edit, chooseCondition(edit, R.id.addConditionBox, 0));
        addDevice(edit, 0, R.id.enable);
        click(edit, R.id.btnStart);
        // The name the built-in home scene is saved under (see runManualScene) is refused for a
        // new scene, with the toast shown at once.
        assertEquals(text(R.string.can_not_use_this_name_as_scene_name), lastToast());
        type(edit, R.id.edtModeName, "Movie");
        click(edit, R.id.btnStart);
        back(scenes, edit);
        toast(R.string.add_success);
        assertEquals("Movie", label(row(list, 3), R.id.tvSceneName));
        assertEquals("Movie", label(row(strip, 4), R.id.tvSceneName));
        // Index 3 of sceneModes is the new scene; its cloud copy holds the one device with onOff
        // "1", from enable.
        SceneModeInfos.ScenePerformBean perform = details(HomeFragment.sceneModes.get(3).getId()).getScenePerform().get(0);
        assertEquals(Arrays.asList(device, "1"), Arrays.asList(perform.getDeviceName(), perform.getOnOff()));
    }

    @Test
    public void conditionChooserReopenedInANewProcessOpensEmpty() {
        // Android restores the chooser after the process ended: the condition types it was handed are gone.
        ChooseSceneItemActivity choose = launch(ChooseSceneItemActivity.class,
                new Intent(app, ChooseSceneItemActivity.class).putExtra("action", "chooseCondition"));
        // Launched with only its action extra, as a restored activity would be, the chooser must
        // show an empty list rather than fail.
        assertEquals(0, ((RecyclerView) choose.findViewById(R.id.caseTypeRcv)).getAdapter().getItemCount());
    }

    @Test
    public void timedAndSunriseConditionsAskForDaysAndCity() throws Exception {
        signUp(newPhone(), "abc123");
        String device = bindDevice(1);
        scene("Dawn", "1", null, null, device);
        SceneActivity scenes = openScenes("Dawn");
        click(scenes, R.id.rightTopImg);
        EditSceneActivity edit = next(EditSceneActivity.class);
        type(edit, R.id.edtModeName, "Dawn");
        ChooseSceneItemActivity choose = chooseCondition(edit, R.id.addConditionBox, 1);
        // Saving a time with no weekday chosen is refused at once.
        tap(choose, R.id.save);
        assertEquals(text(R.string.please_choose_repetition_period_under_date_and_time), lastToast());
        ((WheelPicker) choose.findViewById(R.id.hour)).setSelectedItemPosition(7);
        ((WheelPicker) choose.findViewById(R.id.minute)).setSelectedItemPosition(30);
        choose.findViewById(R.id.monday).performClick();
        tap(choose, R.id.save);
        back(edit, choose);
        // Wheel positions 7 and 30 read back as 07:30 once Monday is ticked and the chooser saved.
        assertEquals("07:30", label(edit, R.id.conditionRules));
        // From the timer to sunrise, which needs a city.
        ChooseSceneItemActivity sun = chooseCondition(edit, R.id.actualCondition, 2);
        tap(sun, R.id.sunriseBox);
        tap(sun, R.id.save);
        assertEquals(text(R.string.choose_city), lastToast());
        tap(sun, R.id.cityBox);
        waitFor(() -> sun.findViewById(R.id.provinceRcv) != null);
        RecyclerView provinces = sun.findViewById(R.id.provinceRcv);
        waitFor(() -> provinces.getAdapter().getItemCount() > 3);
        row(provinces, 4).performClick();
        // The phone's location fix reaches home as AMap hands it over; the picker's location row uses it.
        AMapLocation fix = new AMapLocation("lbs");
        fix.setProvince("广东省");
        fix.setCity("深圳市");
        fix.setDistrict("南山区");
        // HomeFragment's private locationListener is read by reflection from the fragment attached
        // to main and handed the fix, standing in for a real location service.
        Field listener = HomeFragment.class.getDeclaredField("locationListener");
        listener.setAccessible(true);
        ((AMapLocationListener) listener.get(main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof HomeFragment).findFirst().get())).onLocationChanged(fix);
        tap(sun, R.id.locationBox);
        tap(sun, R.id.confirm);
        // Confirm closes the city picker, whose province list then leaves the view tree.
        waitFor(() -> sun.findViewById(R.id.provinceRcv) == null);
        assertEquals("深圳", label(sun, R.id.curCity));
        tap(sun, R.id.save);
        back(edit, sun);
        assertEquals(text(R.string.sunrise), label(edit, R.id.conditionRules));
        addDevice(edit, 0, R.id.disable);
        click(edit, R.id.btnStart);
        // "Dawn" already exists from scene(), so the cloud refuses the name and the toast is
        // polled.
        toast(R.string.name_is_exist);
        type(edit, R.id.edtModeName, "Sunrise");
        click(edit, R.id.btnStart);
        back(scenes, edit);
        toast(R.string.add_success);
        // Dawn sits at index 3, so the new scene is index 4; its condition name and city come from
        // the sunrise choice and the injected fix.
        SceneMode sunrise = HomeFragment.sceneModes.get(4);
        assertEquals(Arrays.asList("Sunrise", "sunrise", "深圳"), Arrays.asList(sunrise.getSceneName(), sunrise.getConditionName(), sunrise.getCity()));
        assertEquals(7, details(sunrise.getId()).getTiming().size());
    }

    @Test
    public void editScene() {
        signUp(newPhone(), "abc123");
        String device = bindDevice(0);
        String id = scene("Morning", "2", "07:30", "Monday", device).getId();
        SceneActivity scenes = openScenes("Morning");
        row(list, 3).performClick();
        EditSceneActivity edit = next(EditSceneActivity.class);
        RecyclerView tasks = edit.findViewById(R.id.taskRcv);
        // With one saved device the task list shows three rows, and row 1 is that device, as the
        // expectState check shows.
        waitFor(() -> tasks.getAdapter() != null && tasks.getAdapter().getItemCount() == 3);
        assertEquals("07:30", label(edit, R.id.conditionRules));
        row(tasks, 1).performClick();
        ChooseSceneItemActivity choose = next(ChooseSceneItemActivity.class);
        tap(choose, R.id.disable);
        back(edit, choose);
        assertEquals(text(R.string.disable), label(row(tasks, 1), R.id.expectState));
        // Refused at once, like the built-in home name.
        type(edit, R.id.edtModeName, "休息模式");
        click(edit, R.id.btnStart);
        assertEquals(text(R.string.can_not_use_this_name_as_scene_name), lastToast());
        type(edit, R.id.edtModeName, "Early");
        click(edit, R.id.btnStart);
        back(scenes, edit);
        toast(R.string.modify_success);
        assertEquals("Early", label(row(list, 3), R.id.tvSceneName));
        // The disable action is stored as onOff "0".
        assertEquals("0", details(id).getScenePerform().get(0).getOnOff());
    }

    @Test
    public void editSendsChangedTimeDaysAndDevices() {
        signUp(newPhone(), "abc123");
        String first = bindDevice(0), second = bindDevice(2);
        String id = scene("Morning", "2", "07:30", "Monday", first).getId();
        SceneActivity scenes = openScenes("Morning");
        row(list, 3).performClick();
        EditSceneActivity edit = next(EditSceneActivity.class);
        RecyclerView tasks = edit.findViewById(R.id.taskRcv);
        waitFor(() -> tasks.getAdapter() != null && tasks.getAdapter().getItemCount() == 3);
        // Row 1 reopens the timer, prefilled with the saved 07:30.
        ChooseSceneItemActivity choose = chooseCondition(edit, R.id.actualCondition, 1);
        waitFor(() -> choose.findViewById(R.id.hour) != null);
        assertEquals("07:30", label(choose, R.id.startTime));
        // A tap at the wheel's foot turns it two rows on.
        View hour = choose.findViewById(R.id.hour);
        // A down then up at x 10 on the wheel's last pixel row turns it two rows, so 07 becomes 09
        // as checked below.
        hour.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, hour.getHeight() - 1, 0));
        hour.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, hour.getHeight() - 1, 0));
        // Monday was already set, so clicking it clears it and Tuesday alone remains, as the saved
        // timing shows.
        choose.findViewById(R.id.monday).performClick();
        choose.findViewById(R.id.tuesday).performClick();
        tap(choose, R.id.save);
        back(edit, choose);
        assertEquals("09:30", label(edit, R.id.conditionRules));
        // A device's action opened and left as it was; a device added next joins the list.
        row(tasks, 1).performClick();
        ChooseSceneItemActivity left = next(ChooseSceneItemActivity.class);
        left.onBackPressed();
        back(edit, left);
        addDevice(edit, 0, R.id.enable);
        // Two devices give four rows: the non-device rows stay at two.
        assertEquals(4, tasks.getAdapter().getItemCount());
        // Row 1 is the first device; deleting it leaves only the second in the cloud copy.
        row(tasks, 1).findViewById(R.id.delete).performClick();
        click(edit, R.id.btnStart);
        back(scenes, edit);
        toast(R.string.modify_success);
        SceneModeInfos saved = details(id);
        // A single timing entry is stored, carrying the new hour and the one weekday.
        assertEquals(1, saved.getTiming().size());
        assertEquals(Arrays.asList("09:30", "Tuesday"), Arrays.asList(saved.getTiming().get(0).getTime(), saved.getTiming().get(0).getWeek()));
        assertEquals(1, saved.getScenePerform().size());
        assertEquals(second, saved.getScenePerform().get(0).getDeviceName());
    }

    @Test
    public void deleteCustomScene() {
        signUp(newPhone(), "abc123");
        String device = bindDevice(3);
        scene("Old", "1", null, null, device);
        String gone = scene("Gone", "1", null, null, device).getId();
        openScenes("Old", "Gone");
        // "Gone" was deleted on another phone meanwhile.
        deleteElsewhere(gone);
        // Gone at row 4 was removed elsewhere, so its delete fails and it stays; deleting Old at
        // row 3 succeeds and moves Gone up to row 3.
        row(list, 4).findViewById(R.id.delete).performClick();
        toast(R.string.delete_fail);
        row(list, 3).findViewById(R.id.delete).performClick();
        toast(R.string.delete_success);
        assertEquals("Gone", label(row(list, 3), R.id.tvSceneName));
        // One fewer scene leaves the strip at five rows, and the cloud has none since Gone was
        // already removed.
        assertEquals(5, strip.getAdapter().getItemCount());
        assertEquals(0, onServer().size());
    }

    @Test
    public void runManualScene() {
        signUp(newPhone(), "abc123");
        bindDevice(2);
        // Its only device has left the account since (the cloud keeps no perform for it).
        scene("Bare", "1", null, null, "861111111111112");
        SceneActivity scenes = openScenes("Bare");
        // The built-in "home" scene, never saved, is saved under its own name once it has a device.
        row(list, 0).performClick();
        EditSceneActivity edit = next(EditSceneActivity.class);
        addDevice(edit, 0, R.id.enable);
        click(edit, R.id.btnStart);
        back(scenes, edit);
        toast(R.string.add_success);
        // The home scene is now in sceneModes with an id, so its strip entry runs on the cloud and
        // answers executed.
        assertTrue(loaded("回家模式"));
        find(strip, text(R.string.go_home)).performClick();
        toast(R.string.executed);
        find(strip, text(R.string.leave_home)).performClick();
        // leave_home was never saved, so its refusal is read at once.
        assertEquals(text(R.string.this_scene_has_not_bind_any_devivce), lastToast());
        // Clears recorded toasts so the next poll cannot match this same no-device text and pass
        // early.
        ShadowToast.reset();
        row(list, 3).findViewById(R.id.execute).performClick();
        // Bare has an id, yet its run still ends in the no-device toast, which is polled.
        toast(R.string.this_scene_has_not_bind_any_devivce);
    }

    @Test
    public void enableOrDisableTimedScene() {
        signUp(newPhone(), "abc123");
        String device = bindDevice(0);
        scene("Morning", "2", "07:30", "Monday", device);
        String gone = scene("Night", "2", "22:00", "Monday", device).getId();
        openScenes("Morning", "Night");
        CheckBox morning = row(list, 3).findViewById(R.id.sceneSwitch);
        // Switching Morning off is saved on the cloud: isEnabled 0, with Morning first in
        // onServer's list.
        morning.performClick();
        toast(R.string.modify_success);
        assertFalse(morning.isChecked());
        assertEquals(0, onServer().get(0).getIsEnabled());
        deleteElsewhere(gone);
        CheckBox night = row(list, 4).findViewById(R.id.sceneSwitch);
        night.performClick();
        toast(R.string.modify_fail);
        // The cloud refuses the change for the deleted Night, and the switch is set back to
        // checked.
        assertTrue(night.isChecked());
    }

    @Test
    public void setAndCancelSceneDelay() {
        // The clock reads 11:00 here, so the delays below fall within today.
        TimeZone.setDefault(new SimpleTimeZone((int) (11 * 3600000L - System.currentTimeMillis() % 86400000L), "test"));
        // The zone set above is 11:00 minus the UTC time of day: at 03:00 UTC the offset is
        // 39600000 - 10800000 = 28800000 ms, eight hours, and at 14:00 UTC it is minus three
        // hours, so local time reads 11:00 as the test starts.
        signUp(newPhone(), "abc123");
        String device = bindDevice(0);
        scene("Lunch", "2", "11:30", WEEK, device);
        scene("Late", "2", "23:50", WEEK, device);
        scene("Movie", "1", null, null, device);
        SceneActivity scenes = openScenes("Lunch", "Late", "Movie");
        // Row 5 is the manual Movie, for which a delay is refused at once.
        row(list, 5).findViewById(R.id.delay).performClick();
        assertEquals(text(R.string.this_mode_can_not_set_delay), lastToast());
        row(list, 3).findViewById(R.id.delay).performClick();
        DelayActivity delay = next(DelayActivity.class);
        tap(delay, R.id.thirtyMinuteLater);
        tap(delay, R.id.start);
        back(scenes, delay);
        // Lunch's 11:30 plus thirty minutes gives 12:00.
        waitFor(() -> at(3) != null && "12:00".equals(at(3).getDelayTime()));
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.delayTag).getVisibility());
        row(list, 3).findViewById(R.id.delay).performClick();
        delay = next(DelayActivity.class);
        assertEquals(text(R.string.execute_after_minutes, 30), label(delay, R.id.minutesLeft));
        // Start on a scene already delayed cancels it with a closed toast, and delayTime returns
        // to null.
        tap(delay, R.id.start);
        toast(R.string.closed);
        delay.onBackPressed();
        back(scenes, delay);
        waitFor(() -> at(3) != null && at(3).getDelayTime() == null);
        // 23:50 and half an hour would run tomorrow.
        row(list, 4).findViewById(R.id.delay).performClick();
        delay = next(DelayActivity.class);
        tap(delay, R.id.thirtyMinuteLater);
        tap(delay, R.id.start);
        assertEquals(text(R.string.the_setting_delay_out_of_range_of_today_execution), lastToast());
        // Refused at once, so Late, index 1 of onServer, keeps no delay on the cloud.
        assertNull(onServer().get(1).getDelayTime());
        // Times with seconds start no countdown.
        DelayActivity seconds = launch(DelayActivity.class, new Intent(app, DelayActivity.class).putExtra("action", "setSceneDelay")
                .putExtra("timeId", at(3).getTimingId()).putExtra("execTime", "11:30:00").putExtra("delayTime", "12:00:00"));
        // Launched directly with Lunch's timing id and the action extra; once its view is up the
        // minutes left read 0.
        waitFor(() -> seconds.findViewById(R.id.minutesLeft) != null);
        assertEquals(text(R.string.execute_after_minutes, 0), label(seconds, R.id.minutesLeft));
    }
}
