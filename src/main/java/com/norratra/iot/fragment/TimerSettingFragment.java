/*
 * Edits one timing's start time, end time and weekly repeat days, and reports them back through
 * OnTimerSettingListener.onTimingSaved. The arguments give an action mode and any earlier values;
 * onCreate parses "HH:mm" times into pickedHours and pickedMinutes, where index 0 is the start and
 * index 1 is the end. The two wheel pickers serve both times: selectedTab chooses which slot a
 * pick writes to, and tapping a time box switches the tab and moves the wheels to that slot. The
 * weekday checkboxes drive selectedDays, which feeds both the summary text and the saved day
 * names. In "setSceneTimer" mode the time boxes are hidden and the wheels alone supply the start
 * time.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;
import com.norratra.iot.base.BaseFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 作为定时、情景定时的设置
 */

public class TimerSettingFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, WheelPicker.OnItemSelectedListener {

	/**
	 * Either time may be null when it was left unset, but never both. weekdays holds English day
	 * names and is never empty.
	 */
	public interface OnTimerSettingListener {
		void onTimingSaved(String startTime, String endTime, ArrayList<String> weekdays);
		void onBack();
	}

	private OnTimerSettingListener listener;
	private WheelPicker hourPicker;
	private WheelPicker minutePicker;
	private TextView startTimeText;
	private TextView cleanStartButton;
	private TextView endTimeText;
	private TextView cleanEndButton;
	private TextView startTimeLabel;
	private TextView endTimeLabel;
	private TextView repeatWeekdayText;
	private Button saveButton;
	private ImageView startTimePointer;
	private ImageView endTimePointer;
	// 周日
	private CheckBox sundayBox;
	// 周一
	private CheckBox mondayBox;
	// 周二
	private CheckBox tuesdayBox;
	// 周三
	private CheckBox wednesdayBox;
	// 周四
	private CheckBox thursdayBox;
	// 周五
	private CheckBox fridayBox;
	// 周六
	private CheckBox saturdayBox;
	private ConstraintLayout startTimeBox;
	private ConstraintLayout endTimeBox;

	/**
	 * Index 0 is Sunday through 6, Saturday. The checkbox mapping, the saved English names and
	 * weekdayNames all use this order.
	 */
	private boolean selectedDays[] = new boolean[]{false, false, false, false,
			false, false, false};
	// 存放小时数据
	private List<String> hourOptions = new ArrayList<>();
	// 存放分钟数据
	private List<String> minuteOptions = new ArrayList<>();
	/**
	 * Compared with "setSceneTimer" and "setDeviceTimer". Any other value gets neither mode's
	 * special handling.
	 */
	private String action;
	private ArrayList<String> weekdays;
	private String startTime;
	private String endTime;
	/**
	 * True when either argument time parsed. While it is false, device-timer mode fills an unset
	 * time with the wheel's value.
	 */
	private boolean hasTime;
	/**
	 * 0 edits the start time and 1 the end time. It is also the index into pickedHours and
	 * pickedMinutes.
	 */
	private int selectedTab = 0;
	/**
	 * These store wheel positions. Positions equal the hour and minute values because the options
	 * run 00 to 23 and 00 to 59 in order.
	 */
	private int[] pickedHours = new int[]{0, 0};
	private int[] pickedMinutes = new int[]{0, 0};

	private String[] weekdayNames;

	/**
	 * 滚轮选中后更新当前正在设置的时间
	 **/
	@Override
	public void onItemSelected(WheelPicker wheelPicker, Object data, int position) {
		// Only the slot of the wheel that moved is updated, but the text is rebuilt from both
		// stored positions. For example, hour 7 and minute 5 give "07:05".
		if(wheelPicker == hourPicker){
			pickedHours[selectedTab] = position;
		} else if (wheelPicker == minutePicker) {
			pickedMinutes[selectedTab] = position;
		}
		String time = hourOptions.get(pickedHours[selectedTab]) + ":" + minuteOptions.get(pickedMinutes[selectedTab]);
		if(selectedTab == 0){
			startTimeText.setText(time);
		}else if(selectedTab == 1){
			endTimeText.setText(time);
		}
	}


	/**
	 * 勾选框变化时更新重复周
	 **/
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Maps each checkbox to its selectedDays index, from Sunday (0) to Saturday (6).
		if(buttonView == sundayBox){
			updateWeekdaySelection(0, buttonView);
		}else if(buttonView == mondayBox){
			updateWeekdaySelection(1, buttonView);
		}else if(buttonView == tuesdayBox){
			updateWeekdaySelection(2, buttonView);
		}else if(buttonView == wednesdayBox){
			updateWeekdaySelection(3, buttonView);
		}else if(buttonView == thursdayBox){
			updateWeekdaySelection(4, buttonView);
		}else if(buttonView == fridayBox){
			updateWeekdaySelection(5, buttonView);
		}else if(buttonView == saturdayBox){
			updateWeekdaySelection(6, buttonView);
		}
	}

	/**
	 * weekdays may be null; onCreate then substitutes an empty list.
	 */
	public static TimerSettingFragment newInstance(String action, ArrayList<String> weekdays, String startTime, String endTime) {
		TimerSettingFragment timerSettingFragment = new TimerSettingFragment();
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		bundle.putStringArrayList("weekdays", weekdays);
		bundle.putString("startTime", startTime);
		bundle.putString("endTime", endTime);
		timerSettingFragment.setArguments(bundle);
		return timerSettingFragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnTimerSettingListener) {
			listener = (OnTimerSettingListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			action = getArguments().getString("action");
			weekdays = getArguments().getStringArrayList("weekdays");
			startTime = getArguments().getString("startTime");
			endTime = getArguments().getString("endTime");
            boolean hasStart = false;
            // Accepts only two-digit 24-hour times from 00:00 to 23:59. A value such as "9:30" or
            // "24:00" is ignored, which leaves slot 0 at 0:00.
            if (startTime != null && RegexUtils.isMatch("([01][0-9]|[2][0-3]):([0-5][0-9])", startTime)) {
                String[] split = startTime.split(":");
                pickedHours[0] = Integer.parseInt(split[0]);
                pickedMinutes[0] = Integer.parseInt(split[1]);
                hasStart = true;
            }

            boolean hasEnd = false;
            if (endTime != null && RegexUtils.isMatch("([01][0-9]|[2][0-3]):([0-5][0-9])", endTime)) {
                String[] split = endTime.split(":");
                pickedHours[1] = Integer.parseInt(split[0]);
                pickedMinutes[1] = Integer.parseInt(split[1]);
                hasEnd = true;
            }
            // Becomes true if at least one of the two argument times was valid.
            hasTime = hasStart || hasEnd;
		}
		// Guarantees a non-null list for the save handler to clear and refill.
		if (weekdays == null) {
			weekdays = new ArrayList<String>(7);
		}
	}


	/**
	 * 这里可以通过 {@link #getArguments()} 获取参数，通过rootView findViewById获取控件
	 */
	@Override
	protected void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitleById(R.string.timer_setting);
		startTimePointer = rootView.findViewById(R.id.startTimePointer);
		endTimePointer = rootView.findViewById(R.id.endTimePointer);
		repeatWeekdayText = rootView.findViewById(R.id.repeatWeekday);
		sundayBox = rootView.findViewById(R.id.sunday);
		mondayBox = rootView.findViewById(R.id.monday);
		tuesdayBox = rootView.findViewById(R.id.tuesday);
		wednesdayBox = rootView.findViewById(R.id.wednesday);
		thursdayBox = rootView.findViewById(R.id.thursday);
		fridayBox = rootView.findViewById(R.id.friday);
		saturdayBox = rootView.findViewById(R.id.saturday);
		startTimeText = rootView.findViewById(R.id.startTime);
		cleanStartButton = rootView.findViewById(R.id.cleanStartTime);
		endTimeText = rootView.findViewById(R.id.endTime);
		cleanEndButton = rootView.findViewById(R.id.cleanEndTime);
		hourPicker = rootView.findViewById(R.id.hour);
		minutePicker = rootView.findViewById(R.id.minute);
		saveButton = rootView.findViewById(R.id.save);
		startTimeLabel = rootView.findViewById(R.id.startTimeLabel);
		endTimeLabel = rootView.findViewById(R.id.endTimeLabel);
		startTimeBox = rootView.findViewById(R.id.startTimeBox);
		endTimeBox = rootView.findViewById(R.id.endTimeBox);
	}

	@Override
	protected void initData() {
		// This must load before checkSavedWeekdays, because updateWeekdaySelection indexes weekdayNames.
		// The array needs at least 7 entries, starting with Sunday.
		weekdayNames = getResources().getStringArray(R.array.weekday);
		// Runs before initListeners, so setChecked here does not reach onCheckedChanged; each case
		// calls updateWeekdaySelection itself instead.
		checkSavedWeekdays(); // 根据之前设置的重复时间来选上
		// Must run before the wheels get their data and before any hourOptions or minuteOptions
		// lookup below.
		fillTimeOptions();

		hourPicker.setData(hourOptions);
		minutePicker.setData(minuteOptions);
		hourPicker.setCyclic(true);
		minutePicker.setCyclic(true);
		// Hidden views cannot be tapped, so in scene mode selectedTab stays 0 and the wheels only
		// ever edit the start slot.
		if ("setSceneTimer".equals(action)) {
			startTimeBox.setVisibility(View.INVISIBLE);
			endTimeBox.setVisibility(View.INVISIBLE);
			startTimePointer.setVisibility(View.INVISIBLE);
			endTimePointer.setVisibility(View.INVISIBLE);
		}
		// Listeners are registered before the wheels are positioned below.
		initListeners();
        // A valid start time is shown and the wheels are placed on it. Otherwise the wheels start
        // at the current clock time, so 14:07 gives positions 14 and 7, and device-timer mode with
        // no saved time also shows that time as the start.
        if (startTime != null && RegexUtils.isMatch("([01][0-9]|[2][0-3]):([0-5][0-9])", startTime)) {
            startTimeText.setText(startTime);
            hourPicker.setSelectedItemPosition(pickedHours[0]);
            minutePicker.setSelectedItemPosition(pickedMinutes[0]);
        } else {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            pickedHours[0] = hour;
            pickedMinutes[0] = minute;
            hourPicker.setSelectedItemPosition(hour);
            minutePicker.setSelectedItemPosition(minute);
			if("setDeviceTimer".equals(action) && !hasTime){
				String time = hourOptions.get(hour) + ":" + minuteOptions.get(minute);
				startTimeText.setText(time);
			}
        }
        // Without a valid end time, slot 1 copies slot 0, so switching to the end tab opens the
        // wheels at the start time. endTimeText is left unchanged.
        if(endTime != null && RegexUtils.isMatch("([01][0-9]|[2][0-3]):([0-5][0-9])", endTime)){
			endTimeText.setText(endTime);
		}else{
			pickedHours[1] = pickedHours[0];
			pickedMinutes[1] = pickedMinutes[0];
		}
	}

	// 之前设置过的重复周这里默认选中
	private void checkSavedWeekdays() {
		// Names outside the seven English day names are skipped, and a name listed twice only sets
		// the same day again.
		if (weekdays != null && weekdays.size() > 0) {
			for (String defaultWeek : weekdays) {
				switch (defaultWeek) {
					case "Sunday":
						selectedDays[0] = true;
						sundayBox.setChecked(true);
						updateWeekdaySelection(0, sundayBox);
						break;
					case "Monday":
						selectedDays[1] = true;
						mondayBox.setChecked(true);
						updateWeekdaySelection(1, mondayBox);
						break;
					case "Tuesday":
						selectedDays[2] = true;
						tuesdayBox.setChecked(true);
						updateWeekdaySelection(2, tuesdayBox);
						break;
					case "Wednesday":
						selectedDays[3] = true;
						wednesdayBox.setChecked(true);
						updateWeekdaySelection(3, wednesdayBox);
						break;
					case "Thursday":
						selectedDays[4] = true;
						thursdayBox.setChecked(true);
						updateWeekdaySelection(4, thursdayBox);
						break;
					case "Friday":
						selectedDays[5] = true;
						fridayBox.setChecked(true);
						updateWeekdaySelection(5, fridayBox);
						break;
					case "Saturday":
						selectedDays[6] = true;
						saturdayBox.setChecked(true);
						updateWeekdaySelection(6, saturdayBox);
						break;
				}
			}
		}
	}


	// 填充小时（00-23）和分钟（00-59）选项
	private void fillTimeOptions() {
		// One loop fills both lists, adding hours only while i is below 24. Each value is
		// zero-padded to two digits, so 5 becomes "05".
		for (int i = 0; i < 60; i++) {
			if (i < 24) {
				hourOptions.add(String.format(Locale.CHINA, "%02d", i));
			}
			minuteOptions.add(String.format(Locale.CHINA, "%02d", i));
		}
	}

	/** ------------------------------ 注册控件 ------------------------------ **/
	@Override
	protected void initListeners() {
		sundayBox.setOnCheckedChangeListener(this);
		mondayBox.setOnCheckedChangeListener(this);
		tuesdayBox.setOnCheckedChangeListener(this);
		wednesdayBox.setOnCheckedChangeListener(this);
		thursdayBox.setOnCheckedChangeListener(this);
		fridayBox.setOnCheckedChangeListener(this);
		saturdayBox.setOnCheckedChangeListener(this);
		startTimeBox.setOnClickListener(this);
		endTimeBox.setOnClickListener(this);
		cleanStartButton.setOnClickListener(this);
		cleanEndButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		hourPicker.setOnItemSelectedListener(this);
		minutePicker.setOnItemSelectedListener(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_timer_setting;
	}

	/**
	 * 点击重复周
	 */
	private void updateWeekdaySelection(int day, CompoundButton buttonView){
		// Rebuilds the whole summary from selectedDays each time, joining the localized names with
		// commas and dropping the trailing one. Sunday plus Wednesday give weekdayNames[0] + "," +
		// weekdayNames[3]; no days give empty text.
		selectedDays[day] = buttonView.isChecked();

		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < selectedDays.length; j++) {
			if (selectedDays[j]) {
				sb.append(weekdayNames[j]);
				sb.append(",");
			}
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		repeatWeekdayText.setText(sb);
	}

	@Override
	public void onLeftTopClick(View view) {
		super.onLeftTopClick(view);
		listener.onBack();
	}

	@Override
	public void onClick(View v) {
		if(v == startTimeBox){
			selectedTab = 0;
			switchTimeTab(true);
		}else if(v == endTimeBox){
			selectedTab = 1;
			switchTimeTab(false);
		}else if(v == cleanStartButton){
			// Only the text changes and the picked slot is kept. Save decides whether a time is
			// set by whether its text matches the time pattern.
			startTimeText.setText(R.string.not_set);
		}else if(v == cleanEndButton){
			endTimeText.setText(R.string.not_set);
		}else if(v == saveButton){
			// Rewrites the list from the checkboxes in Sunday-to-Saturday order, replacing
			// whatever the arguments supplied.
			weekdays.clear();
			if(selectedDays[0]) weekdays.add("Sunday");
			if(selectedDays[1]) weekdays.add("Monday");
			if(selectedDays[2]) weekdays.add("Tuesday");
			if(selectedDays[3]) weekdays.add("Wednesday");
			if(selectedDays[4]) weekdays.add("Thursday");
			if(selectedDays[5]) weekdays.add("Friday");
			if(selectedDays[6]) weekdays.add("Saturday");
			if(weekdays.isEmpty()){
				ToastUtils.showLong(R.string.please_choose_repetition_period_under_date_and_time);
				return;
			}

			startTime = null;
			endTime = null;
            // Takes the start from the stored start slot when the text shows a valid time. When it
            // does not, scene mode still takes the time from the wheels' current positions.
            if (RegexUtils.isMatch("([01][0-9]|[2][0-3]):([0-5][0-9])", startTimeText.getText().toString())) {
                startTime =  hourOptions.get(pickedHours[0]) + ":" + minuteOptions.get(pickedMinutes[0]);
            } else if ("setSceneTimer".equals(action)) {
                startTime = hourOptions.get(hourPicker.getSelectedItemPosition()) + ":" +
                        minuteOptions.get(minutePicker.getSelectedItemPosition());
            }
            if(RegexUtils.isMatch("([01][0-9]|[2][0-3]):([0-5][0-9])", endTimeText.getText().toString())){
				endTime = hourOptions.get(pickedHours[1]) + ":" + minuteOptions.get(pickedMinutes[1]);
			}
			if(startTime == null && endTime == null){
				ToastUtils.showLong(R.string.please_set_a_time);
				return;
			}
			// Identical strings, such as both "08:00", are rejected. No other ordering between
			// start and end is checked.
			if(startTime != null && endTime != null && startTime.equals(endTime)){
				ToastUtils.showLong(R.string.start_time_can_not_same_with_end_time);
				return;
			}
			listener.onTimingSaved(startTime, endTime, weekdays);
		}
	}

	/**
	 * Callers must set selectedTab first, because the wheels are moved to the slot it selects.
	 */
	private void switchTimeTab(boolean isStart){
		startTimePointer.setVisibility(isStart ? View.VISIBLE : View.INVISIBLE);
		endTimePointer.setVisibility(isStart ? View.INVISIBLE : View.VISIBLE);
		cleanStartButton.setVisibility(isStart ? View.VISIBLE : View.INVISIBLE);
		cleanEndButton.setVisibility(!isStart ? View.VISIBLE : View.INVISIBLE);
		int colorOfVisible = ContextCompat.getColor(context, R.color.cyan16);
		int colorOfInvisible = ContextCompat.getColor(context, R.color.gray99);
		int colorOfContent = ContextCompat.getColor(context, R.color.gray33);
		startTimeLabel.setTextColor(isStart ? colorOfVisible : colorOfContent);
		startTimeText.setTextColor(isStart ? colorOfVisible : colorOfInvisible);
		endTimeLabel.setTextColor(!isStart ? colorOfVisible : colorOfContent);
		endTimeText.setTextColor(isStart ? colorOfInvisible : colorOfVisible);

		hourPicker.setSelectedItemPosition(pickedHours[selectedTab]);
		minutePicker.setSelectedItemPosition(pickedMinutes[selectedTab]);
		// In device-timer mode with no saved time, a tab whose text is still the not-set string is
		// filled with the wheel's current value when it is opened, for example "14:07".
		if(!hasTime){
			if("setDeviceTimer".equals(action)){
				if(isStart && startTimeText.getText().toString().equals(getString(R.string.not_set))){
					String time = hourOptions.get(hourPicker.getSelectedItemPosition()) + ":" +
							minuteOptions.get(minutePicker.getSelectedItemPosition());
					startTimeText.setText(time);
				}else if(!isStart && endTimeText.getText().toString().equals(getString(R.string.not_set))){
					String time = hourOptions.get(hourPicker.getSelectedItemPosition()) + ":" +
							minuteOptions.get(minutePicker.getSelectedItemPosition());
					endTimeText.setText(time);
				}
			}
		}
	}
}
