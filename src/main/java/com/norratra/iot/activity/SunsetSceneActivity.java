/*
 * Shows the sunset-mode screen with its header moved below the status bar and its title set from
 * resources. The back arrow closes the screen, and the start button is given the same click
 * listener.
 */
package com.norratra.iot.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.norratra.iot.R;
import com.norratra.iot.base.BaseActivity;

public class SunsetSceneActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private FrameLayout headView;
    private TextView titleView, tipsView;
    private Button startButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        backButton = (ImageView) findViewById(R.id.back);
        titleView = (TextView) findViewById(R.id.tvTitle);
        tipsView = (TextView) findViewById(R.id.tvTips);
        startButton = (Button) findViewById(R.id.btnStart);
        headView = (FrameLayout) findViewById(R.id.flHead);
    }

    @Override
    protected void initData() {
        // After clearContentPadding, the header gets a top margin equal to the status bar height,
        // so it starts just below the bar.
        clearContentPadding();
        // 头部下移状态栏的高度
        BarUtils.addMarginTopEqualStatusBarHeight(headView);

        titleView.setText(getString(R.string.sunset_mode));
        // Listeners are attached here, once initView has found the views they use.
        initListeners();
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by comparing the view with the stored button references.
        if(v == backButton) {
            finish();
        } else if(v == startButton) {

        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sunset_scene;
    }
}
