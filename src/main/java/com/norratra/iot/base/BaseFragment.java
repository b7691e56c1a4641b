/*
 * Base fragment that wraps each subclass layout inside fragment_base and ties EventBus
 * registration and RxJava disposables to the fragment lifecycle. It also shows a shared loading
 * dialog and binds title-bar helpers. onCreateView builds the root, inflates getLayoutId's content
 * into it, then calls initView and initData. onDestroy releases registrations and disposables and
 * hands the fragment to LeakCanary's watcher, using the context kept from onAttach.
 */
package com.norratra.iot.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;
import com.norratra.iot.callback.ProgressCallback;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseFragment extends Fragment implements ProgressCallback {

    protected CoordinatorLayout rootView;

    protected View contentView;

    /**
     * Captured in onAttach and used in onDestroy to reach App's RefWatcher.
     */
    protected Context context;

    /**
     * 0 means no EventBus, 1 means register on start and unregister on stop, 2 means register at
     * once and unregister on destroy.
     */
    private byte eventBusMode;

    /**
     * Cleared on stop so it stays usable after a restart; destroyDisposables is disposed instead.
     */
    private CompositeDisposable stopDisposables;

    private CompositeDisposable destroyDisposables;

    private Dialog loadingDialog;

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    //注册 EventBus
    protected void enableEventBusOnStart() {
        // Only records the mode; registration happens at the next onStart. If called after
        // onStart, the fragment is not registered until it starts again.
        eventBusMode = 1;
    }

    protected void enableEventBusOnCreate() {
        // Registers immediately. This needs at least one @Subscribe method on the subclass, or
        // EventBus throws.
        eventBusMode = 2;
        registerEventBus();
    }

    private void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (eventBusMode == 1)
            registerEventBus();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (eventBusMode == 1)
            unregisterEventBus();
        if (stopDisposables != null)
            stopDisposables.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (eventBusMode == 2)
            unregisterEventBus();
        if (destroyDisposables != null)
            destroyDisposables.dispose();
        // Dismisses the loading dialog so it does not outlive the fragment.
        hideLoading();
        // Asks LeakCanary to report the fragment if it is not garbage collected after destruction.
        // App.getRefWatcher requires the context's application to be App.
        App.getRefWatcher(context).watch(this);
    }

    /**
     * Creates the container on first use and ignores null disposables. addDestroyDisposable
     * follows the same rules.
     */
    protected void addStopDisposable(Disposable disposable) {
        if (stopDisposables == null)
            stopDisposables = new CompositeDisposable();
        if (disposable != null)
            stopDisposables.add(disposable);
    }

    protected void addDestroyDisposable(Disposable disposable) {
        if (destroyDisposables == null)
            destroyDisposables = new CompositeDisposable();
        if (disposable != null)
            destroyDisposables.add(disposable);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching because the fragment framework adds the returned view to the
        // container itself. rootView must be assigned before inflateContent, which adds into it.
        rootView = ((CoordinatorLayout) inflater.inflate(R.layout.fragment_base, container, false));
        int layoutId = getLayoutId();
        inflateContent(layoutId);
        initView(inflater, container, savedInstanceState);
        initData();
        return rootView;
    }

    protected abstract void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected abstract int getLayoutId();

    protected abstract void initData();

    protected abstract void initListeners();

    private void inflateContent(int layoutId) {
        contentView =  getLayoutInflater().inflate(layoutId, rootView, false);
        rootView.addView(contentView);
        // Top padding keeps the content below the status bar. adjustHeadPadding moves it to the
        // header instead.
        contentView.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0);
    }

    protected void clearContentPadding() {
        contentView.setPadding(0, 0, 0, 0);
    }

    /**
     * Moves the status-bar padding from the content to headWrapper so the header background
     * extends beneath the status bar.
     */
    protected void adjustHeadPadding() {
        clearContentPadding();
        FrameLayout headWrapper = rootView.findViewById(R.id.headWrapper);
        headWrapper.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0);
    }

    @Override
    public void showToast(int resId) {
        ToastUtils.showLong(resId);
    }

    public void showLoading() {
        // The helper already shows the new dialog; the instance is kept for reuse and for
        // hideLoading.
        if (loadingDialog == null)
            loadingDialog = DialogHelper.showLoadingDialog(getLayoutInflater());
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    protected void setTitleById(int titleId) {
        setTitle(getString(titleId));
    }

    /**
     * Rebinds the three title-bar listeners on each call. Both the right text and the right image
     * go to onRightTopClick.
     */
    protected void setTitle(String title) {
        ((TextView) rootView.findViewById(R.id.topTitle)).setText(title);
        rootView.findViewById(R.id.leftTop).setOnClickListener(v -> onLeftTopClick(v));
        rootView.findViewById(R.id.rightTop).setOnClickListener(v -> onRightTopClick(v));
        rootView.findViewById(R.id.rightTopImg).setOnClickListener(v -> onRightTopClick(v));
    }

    protected void setRightTopImage(int imageId) {
        ((ImageView) rootView.findViewById(R.id.rightTopImg)).setImageResource(imageId);
    }

    public void onLeftTopClick(View v) {

    }

    public void onRightTopClick(View v) {

    }
}
