/*
 * Base screen for activities: it wraps each subclass layout inside activity_base and makes the
 * status bar transparent or translucent. It also ties EventBus registration and RxJava disposables
 * to the lifecycle and offers a shared loading dialog, fragment switching and title-bar helpers.
 * onCreate is a template: subclasses supply getLayoutId, initView and initData, which run in that
 * order once the base layout exists. currentFragment is the shared state behind the fragment
 * helpers: each add or show hides the previous fragment before recording the new one.
 */
package com.norratra.iot.base;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;
import com.norratra.iot.callback.ProgressCallback;
import com.norratra.iot.utils.StatusBarUtils;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements ProgressCallback {

    /**
     * CoordinatorLayout with id parentView in activity_base. The subclass content is added to it,
     * and the title-bar views are looked up inside it.
     */
    protected CoordinatorLayout rootView;

    //实际的内容
    protected View contentView;

    private Dialog loadingDialog;

    /**
     * 0 means no EventBus. Mode 2 registers in onCreate and unregisters in onDestroy. Mode 1 is
     * handled in onStart and onStop.
     */
    private byte eventBusMode;

    /**
     * Cleared, not disposed, on stop, so the container can still accept disposables after the
     * activity restarts.
     */
    private CompositeDisposable stopDisposables;

    /**
     * Disposed on destroy. In RxJava, anything added to a disposed CompositeDisposable is disposed
     * at once.
     */
    private CompositeDisposable destroyDisposables;

    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenUtils.setPortrait(this);//禁止横屏
        // The base layout must be set before inflateContent, which looks up parentView in it.
        // Subclass views exist only after inflateContent, so initView must follow it.
        setContentView(R.layout.activity_base);
        inflateContent(getLayoutId());
        initView();
        initData();

    }

    //if must be registered in onCreate
    protected void registerEventBusOnCreate() {
        eventBusMode = 2;
        registerEventBus();
    }

    /**
     * 不是必须要在onCreate注册
     * 一般是在onStart注册 onStop 取消EventBus注册
     */
    private void registerEventBus() {
        // The guard makes repeated calls harmless; EventBus throws if the same subscriber
        // registers twice.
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
    protected void onStart() {
        super.onStart();
        if (eventBusMode == 1) {
            registerEventBus();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (eventBusMode == 1) {
            unregisterEventBus();
        }
        if (stopDisposables != null)
            stopDisposables.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (eventBusMode == 2) {
            unregisterEventBus();
        }
        if (destroyDisposables != null)
            destroyDisposables.dispose();
        // Dismisses the loading dialog so it does not outlive its window.
        hideLoading();
    }

    /**
     * Creates the container on first use and ignores null disposables. The same rules apply to
     * addDestroyDisposable.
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

    private void inflateContent(int layoutId) {
        rootView = findViewById(R.id.parentView);
        // Inflated with attachToRoot false so the root's layout params apply, then added
        // explicitly.
        contentView = getLayoutInflater().inflate(layoutId, rootView, false);
        rootView.addView(contentView);
        // The status bar is made fully transparent on the next line and content draws beneath it,
        // so this padding keeps the content below the bar.
        contentView.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0);//to be optimized
        BarUtils.setStatusBarAlpha(this, 0);
        int flag = StatusBarUtils.setStatusBarLightMode(this);
        // When the light-mode helper returns 0, the bar gets alpha 56 instead of staying fully
        // transparent.
        if (flag == 0)
            BarUtils.setStatusBarAlpha(this, 56);
    }

    protected void clearContentPadding() {
        contentView.setPadding(0, 0, 0, 0);
    }

    public void showToast(String message) {
        ToastUtils.showLong(message);
    }

    @Override
    public void showToast(int resId) {
        ToastUtils.showLong(resId);
    }

    public void showLoading() {
        // DialogHelper already shows the new dialog. Keeping the instance lets later calls reuse
        // it and lets hideLoading dismiss it.
        if (loadingDialog == null)
            loadingDialog = DialogHelper.showLoadingDialog(getLayoutInflater());
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * Does nothing for a fragment that is already added; showFragment handles those. The previous
     * fragment is hidden, not removed, so its state survives.
     */
    protected void addFragment(int contentId, Fragment fragment) {
        if (!fragment.isAdded()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (currentFragment != null) {
                ft.hide(currentFragment);
            }
            ft.add(contentId, fragment).commit();
            currentFragment = fragment;
        }
    }

    /**
     * Only acts on fragments already added; others are silently ignored.
     */
    protected void showFragment(Fragment fragment) {
        if (fragment.isAdded()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (currentFragment != null) {
                ft.hide(currentFragment);
            }
            ft.show(fragment).commit();
            currentFragment = fragment;
        }
    }

    /**
     * Unlike addFragment, there is no isAdded check. The transaction goes onto the back stack so
     * backToPreviousFragment can pop it.
     */
    protected void addFragmentToBackStack(int contentId, Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (this.currentFragment != null) {
            ft.hide(currentFragment);
        }
        ft.add(contentId, fragment).addToBackStack(null).commit();
        this.currentFragment = fragment;
    }

    /**
     * Matches the exact class only, not subclasses. It returns the first match in fragment-manager
     * order, or null.
     */
    protected <T extends Fragment> T findFragment(Class<T> clazz) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment.getClass() == clazz) {
                return (T) fragment;
            }
        }
        return null;
    }

    /**
     * Treats the second-to-last fragment in the manager's list as the previous one. Example: [A,
     * B] shows A and pops B's back-stack entry. With one or no fragments, the activity finishes
     * instead.
     */
    protected void backToPreviousFragment() {
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments.size() > 1) {
            currentFragment = fragments.get(fragments.size() - 2);
            getSupportFragmentManager().beginTransaction().show(currentFragment).commit();
            getSupportFragmentManager().popBackStack();
        } else finish();
    }

    protected abstract void initView();

    protected abstract int getLayoutId();

    protected abstract void initData();

    protected abstract void initListeners();

    /**
     * Moves the status-bar padding from the content to headWrapper, so the header background
     * extends under the status bar.
     */
    protected void adjustHeadPadding() {
        clearContentPadding();
        FrameLayout headWrapper = rootView.findViewById(R.id.headWrapper);
        headWrapper.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0);
    }


    protected void setTitleById(int titleId) {
        setTitle2(getString(titleId));
    }

    /**
     * Rebinds all three click listeners on each call. The right text and the right image both
     * route to onRightTopClick.
     */
    protected void setTitle2(String title) {
        ((TextView) rootView.findViewById(R.id.topTitle)).setText(title);
        rootView.findViewById(R.id.leftTop).setOnClickListener(v -> onLeftTopClick(v));
        rootView.findViewById(R.id.rightTop).setOnClickListener(v -> onRightTopClick(v));
        rootView.findViewById(R.id.rightTopImg).setOnClickListener(v -> onRightTopClick(v));
    }

    protected void setRightTopText(String text) {
        ((TextView) rootView.findViewById(R.id.rightTop)).setText(text);
    }

    protected void setRightTopImage(int imageId) {
        ((ImageView) rootView.findViewById(R.id.rightTopImg)).setImageResource(imageId);
    }

    /**
     * Empty hooks; subclasses override them to react to the title-bar buttons bound in setTitle2.
     */
    public void onLeftTopClick(View v) {

    }

    public void onRightTopClick(View v) {

    }
}
