/*
 * Shows the scene list held in HomeFragment.sceneModes, a static list shared with the home screen,
 * and lets the user add, edit, delete, delay, run or enable each scene. Row taps open
 * EditSceneActivity, and the row buttons call the cloud API and then change that shared list in
 * place. Results from the editor and the delay screen come back through onActivityResult, keyed by
 * request code 1 (add), 2 (edit) or 3 (delay), and each success posts a "refreshScenesInHome"
 * event asking the home screen to reload. A "refreshSceneAdapter" event redraws this list and
 * shows the toast picked by the last result.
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
import android.widget.CheckBox;

import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.norratra.iot.R;
import com.norratra.iot.adapter.SceneListAdapter;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.callback.NetworkErrorCallback;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.entity.MessageEvent;
import com.norratra.iot.entity.SceneMode;
import com.norratra.iot.fragment.HomeFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SceneActivity extends BaseActivity implements BaseQuickAdapter.OnItemChildClickListener,
        BaseQuickAdapter.OnItemClickListener{
    private RecyclerView recyclerView;
    private SceneListAdapter adapter;
    /**
     * Each request made through this API hands its disposable to addDestroyDisposable.
     */
    private CloudApi sceneApi = ApiService.getInstance();
    /**
     * position is the list index saved just before the delay screen opens and read back for
     * request code 3; messageResId is the toast for the next refreshSceneAdapter event, where 0
     * means no toast.
     */
    private int position, messageResId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        setTitleById(R.string.scene_mode);
        setRightTopImage(R.mipmap.ic_add_gray);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.gray_divider_vertical);
        if(drawable != null) {
            itemDecoration.setDrawable(drawable);
        }

        recyclerView.addItemDecoration(itemDecoration);

        // Subscribes this activity so onMessageEvent can receive refreshSceneAdapter events.
        registerEventBusOnCreate();

        // The "onDeviceDeleted" flag is used up here: it is removed before the reload event is
        // posted, so only the first opening after it was set asks the home screen to reload.
        if(App.cache.containsKey("onDeviceDeleted")) {
            App.cache.remove("onDeviceDeleted");

            MessageEvent messageEvent = new MessageEvent(HomeFragment.class, "refreshScenesInHome");
            messageEvent.setStrVal("reloadSceneData");
            // 通知首页重新加载场景数据
            EventBus.getDefault().post(messageEvent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only events that MessageEvent.isMatch pairs with this class and "refreshSceneAdapter"
        // are handled; anything else posted on the bus is ignored.
        if(MessageEvent.isMatch(getClass(), "refreshSceneAdapter", event)) {
            if(adapter != null) {
                // onActivityResult sets this to add_success or modify_success, and resets it to 0
                // for a delay result, so that case shows no toast.
                if(messageResId > 0) {
                    ToastUtils.showLong(messageResId);
                }

                // 刷新场景模式列表
                adapter.notifyItemRangeChanged(0, HomeFragment.sceneModes.size());
            }
        }
    }

    @Override
    protected void initData() {
        // The adapter is built over the shared static list itself, so changes made to
        // HomeFragment.sceneModes show up here once the adapter is notified.
        adapter = new SceneListAdapter(HomeFragment.sceneModes);

        recyclerView.setAdapter(adapter);

        initListeners();
    }

    @Override
    protected void initListeners() {
        // 场景模式列表项
        adapter.setOnItemClickListener(this);
        // 场景模式列表项子组件-启用开关、删除按钮、延时按钮、执行按钮
        adapter.setOnItemChildClickListener(this);
    }

    @Override
    public void onLeftTopClick(View view) {
        super.onLeftTopClick(view);
        onBackPressed();
    }

    @Override
    public void onRightTopClick(View view) {
        super.onRightTopClick(view);
        // Request code 1 means "add" to onActivityResult.
        startActivityForResult(new Intent(this, EditSceneActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only RESULT_OK is acted on; messageResId is cleared first so a delay result keeps no
        // toast from an earlier add or edit.
        if(RESULT_OK == resultCode) { // 表示成功操作
            messageResId = 0;
            if(1 == requestCode) { // 添加成功
                messageResId = R.string.add_success;

                MessageEvent messageEvent = new MessageEvent(HomeFragment.class, "refreshScenesInHome");
                messageEvent.setStrVal("reloadSceneData");
                // 通知首页重新加载场景数据
                EventBus.getDefault().post(messageEvent);
            } else if(2 == requestCode) { // 修改成功
                messageResId = R.string.modify_success;

                MessageEvent messageEvent = new MessageEvent(HomeFragment.class, "refreshScenesInHome");
                messageEvent.setStrVal("reloadSceneData");
                // 通知首页重新加载场景数据
                EventBus.getDefault().post(messageEvent);
            } else if(3 == requestCode) { // 设置延时成功
                // position was stored by onItemChildClick before DelayActivity started, and the
                // returned delay is written straight into the shared list entry at that index.
                String delayTime = intent.getStringExtra("delayTime");
                // 修改内存数据
                HomeFragment.sceneModes.get(position).setDelayTime(delayTime);

                MessageEvent messageEvent = new MessageEvent(HomeFragment.class, "refreshScenesInHome");
                messageEvent.setStrVal("reloadSceneData");
                // 通知首页重新加载场景数据
                EventBus.getDefault().post(messageEvent);
            }
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        System.out.println(">>>onItemClick");

        // 这个if分支仅用于清理checkbox checked状态
        if(null != view.getTag() && (Boolean)view.getTag() == true) {
            // A true tag marks a click to swallow: the tag is reset to false and nothing opens, so
            // the next click on the row navigates normally.
            view.setTag(false);
        } else { // 真正处理跳转
            SceneMode sceneMode = HomeFragment.sceneModes.get(position);

            // A scene with a server id opens the editor as an edit (code 2); a scene without one
            // opens it as an add (code 1) only when its name is one of three fixed preset names,
            // and any other scene without an id does nothing.
            if(sceneMode.getId() != null) {
                Intent intent = new Intent(this, EditSceneActivity.class);
                intent.putExtra("pos", position);
                startActivityForResult(intent, 2);
            } else if(sceneMode.getSceneName() != null && (
                    "回家模式".equals(sceneMode.getSceneName())
                            || "离家模式".equals(sceneMode.getSceneName())
                            || "休息模式".equals(sceneMode.getSceneName()))
            ) {
                Intent intent = new Intent(this, EditSceneActivity.class);
                intent.putExtra("pos", position);
                startActivityForResult(intent, 1);
            }
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        SceneMode sceneMode = HomeFragment.sceneModes.get(position);
        // 还未绑定任何设备不能操作场景模式列表的任何按钮
        if(sceneMode.getId() == null || sceneMode.getId().isEmpty()) {
            ToastUtils.showLong(R.string.this_scene_has_not_bind_any_devivce);
            return ;
        }

        if(view.getId() == R.id.delete) {
            addDestroyDisposable(
                    sceneApi.deleteScene(sceneMode.getId(), new NetworkErrorCallback<String, Throwable>() {
                        @Override
                        public void onSuccess(String o) {
                            ToastUtils.showLong(R.string.delete_success);

                            // 修改内存data数据源
                            HomeFragment.sceneModes.remove(position);
                            adapter.notifyItemRemoved(position);

                            // The home screen gets the removed index and "del" instead of a full
                            // reload request.
                            MessageEvent messageEvent = new MessageEvent(HomeFragment.class, "refreshScenesInHome");
                            messageEvent.setIntVal(position);
                            messageEvent.setStrVal("del");
                            EventBus.getDefault().post(messageEvent);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            ToastUtils.showLong(R.string.delete_fail);
                        }
                    })
            );
        } else if(view.getId() == R.id.delay) {
            // 即使已绑定设备，但没有设置定时的模式也无法设置延时
            if(sceneMode.getTimingId() == null || sceneMode.getTimingId().isEmpty()
                    || sceneMode.getTime() == null || sceneMode.getTime().isEmpty()) {
                // Both a timing id and an execution time must be non-empty, so a scene bound to
                // devices but without a schedule still cannot be delayed.
                ToastUtils.showLong(R.string.this_mode_can_not_set_delay);
                return ;
            }

            // 记录要设置延时的场景模式在列表中的位置，便于在onActivityResult中修改它的delayTime数据
            this.position = position;

            // DelayActivity gets the execution time, the current delay and the timing id; its
            // result intent must carry "delayTime", which is read under request code 3.
            Intent intent = new Intent(this, DelayActivity.class);
            intent.putExtra("action", "setSceneDelay");
            intent.putExtra("execTime", sceneMode.getTime());
            intent.putExtra("delayTime", sceneMode.getDelayTime());
            intent.putExtra("timeId", sceneMode.getTimingId());
            startActivityForResult(intent, 3);
        } else if(view.getId() == R.id.execute) {
            // 手动执行类型的场景模式，才能点击执行按钮；其余类型的场景模式无法点击执行按钮
            if(sceneMode.getConditionName() != null && "手动执行".equals(sceneMode.getConditionName())) {
                // Scenes whose condition name is not the manual-run label ignore the execute tap
                // without any toast.
                addDestroyDisposable(
                        sceneApi.performScene(sceneMode.getId(), new ResultCallbackAdapter<String, Throwable>() {
                            @Override
                            public void onSuccess(String o) {
                                ToastUtils.showLong(R.string.executed);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                super.onError(throwable);
                                // One specific server error message is shown as the "not bound to
                                // any device" toast; any other failure shows execute_fail.
                                if("设备任务不存在".equals(throwable.getMessage())) {
                                    ToastUtils.showLong(R.string.this_scene_has_not_bind_any_devivce);
                                } else {
                                    ToastUtils.showLong(R.string.execute_fail);
                                }
                            }
                        })
                );
            }
        } else if(view.getId() == R.id.sceneSwitch) {
            CheckBox checkBox = (CheckBox) view;
            // The checkbox has already toggled by the time this runs, so its new state is the
            // requested value: checked sends 1, unchecked sends 0.
            int isEnabled = checkBox.isChecked() ? 1 : 0;
            addDestroyDisposable(
                    sceneApi.setTaskEnabled(sceneMode.getId(), isEnabled, 1,
                            new ResultCallbackAdapter<String, Void>() {
                                @Override
                                public void onSuccess(String o) {
                                    // The checkbox is read again when the reply arrives, and that
                                    // state is stored in the shared list entry.
                                    HomeFragment.sceneModes.get(position).setIsEnabled(checkBox.isChecked() ? 1 : 0);
                                    ToastUtils.showLong(R.string.modify_success);
                                }

                                @Override
                                public void onError(Void aVoid) {
                                    super.onError(aVoid);
                                    // A failed request flips the checkbox back, restoring the
                                    // state it had before the tap.
                                    checkBox.setChecked(!checkBox.isChecked());
                                    ToastUtils.showLong(R.string.modify_fail);
                                }
                            })
            );
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scene;
    }
}
