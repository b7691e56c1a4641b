/*
 * Shows the voice-control layout. initView clears the title and looks up the example box, the
 * record button and the saying text. initData then creates a Gson instance and calls
 * initListeners, which registers no listeners. A click on the top-left control is first handled by
 * the base class, and then the screen closes.
 */
package com.norratra.iot.activity;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norratra.iot.R;
import com.norratra.iot.base.BaseActivity;

public class VoiceControlActivity extends BaseActivity implements View.OnClickListener {

    private ConstraintLayout exampleBox;
    private Button recordButton;
    private TextView sayingText;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_voice_control;
    }

    @Override
    protected void initView() {
        setTitle2("");
        exampleBox = findViewById(R.id.exampleBox);
        recordButton = findViewById(R.id.record);
        sayingText = findViewById(R.id.saying);

    }

    @Override
    protected void initData() {
        gson = new Gson();
        initListeners();
    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void onClick(View v) {
        if(v == recordButton){

        }
    }

    @Override
    public void onLeftTopClick(View v) {
        super.onLeftTopClick(v);
        // finish runs after the base handling, so whatever the base class does on this click
        // happens before the screen closes.
        finish();
    }
}
