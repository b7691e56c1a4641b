/*
 * Shows the timings of one device, named by the "deviceName" argument, as a list fetched through
 * the cloud API, and hands add, edit and back actions to the host activity through
 * OnTimerListListener. initData fetches the list: its first success creates the timings list and
 * the adapter bound to the RecyclerView, and later successes refill that same list. Event-bus
 * messages either insert a new timing or trigger a reload. Row child clicks delete a timing or
 * toggle whether it is enabled on the server, and the local row changes only when that call
 * succeeds.
 */
package com.norratra.iot.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.norratra.iot.R;
import com.norratra.iot.adapter.TimingAdapter;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseFragment;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.entity.DeviceTiming;
import com.norratra.iot.entity.MessageEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own adapter listener for row clicks, long clicks and clicks on views inside a row.
 */
public class TimerListFragment extends BaseFragment implements
		BaseQuickAdapter.OnItemChildClickListener, BaseQuickAdapter.OnItemClickListener,
		BaseQuickAdapter.OnItemLongClickListener {

	/**
	 * Must be implemented by the activity that hosts this fragment.
	 */
	public interface OnTimerListListener {
		void onTimerAdd();
		/**
		 * Receives the clicked timing's id, open time and close time.
		 */
		void onTimerEdit(String id, String startTime, String endTime);
		void onBack();
	}

	private OnTimerListListener listener;
	private RecyclerView timerList;
	private TimingAdapter adapter;
	/**
	 * Null until the first fetch succeeds. After that the adapter holds this same list instance,
	 * so rows change by mutating it and then notifying the adapter.
	 */
	private List<DeviceTiming> timings;
	private String deviceName;
	// region<> 关键变量声明 </> ------------------------------
	private CloudApi timingService = ApiService.getInstance();

	// endregion</> ------------------------------

	// region<> 关键方法重写 </> ------------------------------
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching to a context that does not implement the interface fails at once with a
		// RuntimeException.
		if (context instanceof OnTimerListListener) {
			listener = (OnTimerListListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Released so the fragment keeps no reference to the activity after detaching.
		listener = null;
	}

	/**
	 * 此处设置 event bus
	 **/
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enableEventBusOnStart();
		// deviceName stays null when the fragment was created without arguments.
		if (getArguments() != null) {
			deviceName = getArguments().getString("deviceName");
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent<DeviceTiming> event) {
		// Before the first load has succeeded (pending or failed) an insert reloads the whole list,
		// new timing included. The first insert goes through setNewData so the adapter replaces
		// its empty view. Later inserts go to the top with an insert notification and a scroll to
		// show them. An "update" event reloads the whole list from the server.
		if (MessageEvent.isMatch(getClass(), "insert", event)) {
			if (timings == null) {
				initData();
			} else if (timings.isEmpty()) {
				timings.add(event.getExtra());
				adapter.setNewData(timings);
			} else {
				timings.add(0, event.getExtra());
				adapter.notifyItemInserted(0);
				timerList.scrollToPosition(0);
			}
		} else if (MessageEvent.isMatch(getClass(), "update", event)) {
			initData();
		}
	}
	// endregion</> ------------------------------

	// region<> 内部方法实现 </> ------------------------------
	/**
	 * 这里可以通过 {@link #getArguments()} 获取参数，通过rootView findViewById获取控件
	 */
	@Override
	protected void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitleById(R.string.timer_setting);
		timerList = rootView.findViewById(R.id.timerList);
		timerList.setLayoutManager(new LinearLayoutManager(context));
		setRightTopImage(R.mipmap.ic_add_gray);
	}

	@Override
	protected void initData() {
		// The request is registered with addDestroyDisposable. initListeners runs as soon as the
		// request is issued, not when it returns.
		addDestroyDisposable(timingService.getDeviceTimings(deviceName,
				new ResultCallbackAdapter<List<DeviceTiming>, Void>() {
					@Override
					public void onSuccess(List<DeviceTiming> datas) {
						// Only the first success builds the adapter and registers this fragment as
						// its click, long-click and child-click listener.
						if (timings == null) {
							timings = new ArrayList<>();
							timings.addAll(datas);
							adapter = new TimingAdapter(timings);
							adapter.bindToRecyclerView(timerList);
							adapter.setEmptyView(R.layout.view_no_timing);
							adapter.setOnItemClickListener(TimerListFragment.this);
							adapter.setOnItemLongClickListener(TimerListFragment.this);
							adapter.setOnItemChildClickListener(TimerListFragment.this);
						} else {
							// Clearing and refilling keeps the instance the adapter already holds,
							// so the adapter and the click handlers keep indexing one list.
							timings.clear();
							timings.addAll(datas);
							adapter.setNewData(timings);
						}
					}
				}));
		initListeners();
	}

	@Override
	protected void initListeners() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_timer_list;
	}

	@Override
	public void onLeftTopClick(View view) {
		super.onLeftTopClick(view);
		listener.onBack();
	}

	// 新增定时
	@Override
	public void onRightTopClick(View view) {
		super.onRightTopClick(view);
		listener.onTimerAdd();
	}

	/**
	 * Stores the device name under the key that onCreate reads back.
	 */
	public static TimerListFragment newInstance(String deviceName) {

		TimerListFragment timerListFragment = new TimerListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("deviceName", deviceName);
		timerListFragment.setArguments(bundle);
		return timerListFragment;
	}
	// endregion</> ------------------------------

	@Override
	public boolean onItemLongClick(BaseQuickAdapter quickAdapter, View view, int position) {
		// Toggles the row's checked flag locally only, with no server call, and returns true to
		// consume the long press.
		DeviceTiming timing = timings.get(position);
		timing.setChecked(!timing.isChecked());
		quickAdapter.notifyItemChanged(position);
		return true;
	}

	@Override
	public void onItemClick(BaseQuickAdapter quickAdapter, View view, int position) {
		DeviceTiming timing = timings.get(position);
		listener.onTimerEdit(timing.getId(), timing.getOpenTime(), timing.getCloseTime());
	}

	@Override
	public void onItemChildClick(BaseQuickAdapter quickAdapter, View view, int position) {
		// Ignores rapid repeated taps and any position past the end of the list, such as a stale
		// position after a removal.
		if(App.isRapidClick() || position >= timings.size()) return;
		DeviceTiming timing = timings.get(position);
		if(view.getId() == R.id.delete){
			addStopDisposable(timingService.deleteDeviceTiming(timing.getId(),
					new ResultCallbackAdapter<Void, Void>() {
						@Override
						public void onSuccess(Void aVoid) {
							// The row is removed locally only after the server call succeeds, at
							// its position then: an earlier delete or a reload may have moved it.
							int index = timings.indexOf(timing);
							if (index >= 0) {
								timings.remove(index);
								quickAdapter.notifyItemRemoved(index);
							}
						}
					}));
		}else if(view.getId() == R.id.enable){
			// The requested state is the opposite of the current one: isEnabled 1 sends 0, and 0
			// sends 1.
			int newState = (timing.getIsEnabled() > 0) ? 0 : 1;
			addStopDisposable(timingService.setTaskEnabled(timing.getId(),
					newState, 2, new ResultCallbackAdapter<String, Void>() {
						@Override
						public void onSuccess(String s) {
							// The local flag flips only on success, which gives the same value as
							// newState. The row is redrawn at its position then, if still listed.
							timing.setIsEnabled(timing.getIsEnabled() > 0 ? 0 : 1);
							int index = timings.indexOf(timing);
							if (index >= 0) {
								quickAdapter.notifyItemChanged(index);
							}
						}
					}));
		}
	}
}
