/*
 * Collects feedback text and a contact string, shows four toggleable topic tags, and uploads the
 * text and contact through the cloud API. initData builds the tag lists, draws them, pre-fills the
 * contact with the current user's mobile code when one exists, and attaches listeners.
 * afterTextChanged keeps a character counter up to date. Submit checks both fields, uploads, and
 * shows the outcome in a dialog that closes the screen only on success. The tag selections are not
 * part of the upload; null is passed in that position.
 */
package com.norratra.iot.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;
import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.callback.ResultCallbackAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FeedbackActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    private EditText feedbackEdit, contactEdit;
    private TextView tipsText, titleText;
    private Button submitButton;
    private ImageView backButton;
    private LinearLayout tagsLayout;

    private CloudApi deviceApi = ApiService.getInstance();
    /**
     * tagNames and tagStates are parallel lists: index i in each describes the same tag, so they
     * must grow together.
     */
    private List<String> tagNames = new ArrayList<>(4);
    private List<Boolean> tagStates = new ArrayList<>(4);

    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tag view carries its list index as its tag, set in showTags. A click flips that
            // state and then rebuilds every tag view to repaint the backgrounds.
            int index = (int) v.getTag();
            tagStates.set(index, !tagStates.get(index));
            showTags();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void initView() {
        feedbackEdit = (EditText) findViewById(R.id.edtFeedback);
        contactEdit = (EditText) findViewById(R.id.edtContact);

        tipsText = (TextView) findViewById(R.id.tvTips);

        submitButton = (Button) findViewById(R.id.btnSubmit);
        backButton = (ImageView) findViewById(R.id.back);
        titleText = (TextView) findViewById(R.id.tvTitle);

        tagsLayout = (LinearLayout) findViewById(R.id.llTags);

    }

    @Override
    protected void initData() {
        titleText.setText(R.string.feedback);

        // initTags fills the tag lists and must run before showTags, which draws from them. A
        // second call would append duplicate tags.
        initTags();
        showTags();

        if (App.currentUser != null && App.currentUser.getMobileCode() != null) {
            contactEdit.setText(App.currentUser.getMobileCode());
        }

        initListeners();

    }

    private void showTags() {
        // Every call clears the layout and inflates one view per tag. The index stored as each
        // TextView's tag is the value the click listener reads back.
        tagsLayout.removeAllViews();
        int count = tagNames.size();
        for (int i = 0; i < count; i++) {
            View tagView = getLayoutInflater().inflate(R.layout.item_feedback_tag, null, false);
            TextView textView = (TextView) tagView.findViewById(R.id.tvTag);
            textView.setTag(i);
            textView.setText(tagNames.get(i));
            // A selected tag gets the cyan background and an unselected one the gray background.
            if (tagStates.get(i)) {
                textView.setBackgroundResource(R.drawable.tag_cyan_bg_corner_5);
            } else {
                textView.setBackgroundResource(R.drawable.tag_gray_bg_corner_5);
            }
            textView.setOnClickListener(tagClickListener);
            tagsLayout.addView(tagView);
        }
    }

    private void initTags() {
        // Four fixed labels, each paired with a false state below, so both lists end up with four
        // entries.
        tagNames.add("技术");
        tagNames.add("配网");
        tagNames.add("设备");
        tagNames.add("软件");

        tagStates.add(false);
        tagStates.add(false);
        tagStates.add(false);
        tagStates.add(false);
    }

    @Override
    protected void initListeners() {
        submitButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        feedbackEdit.addTextChangedListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            finish();
        } else if (view == submitButton) {
            String feedback = feedbackEdit.getText().toString().trim();
            String contact = contactEdit.getText().toString().trim();

            if (feedback.isEmpty()) {
                ToastUtils.showLong(R.string.feedback_content_is_empty);
            } else {
                // After trimming, the contact must be 5 to 15 characters inclusive: "1234" is
                // rejected, "12345" accepted, and a 16-character string rejected. The isEmpty test
                // is already covered by the length check.
                if (contact.isEmpty() || contact.length() < 5 || contact.length() > 15) {
                    ToastUtils.showLong(R.string.contact_is_invalid);
                } else {
                    // The upload is tied to the activity through addDestroyDisposable; the middle
                    // argument is passed as null.
                    addDestroyDisposable(deviceApi.uploadFeedback(feedback, null, contact, new ResultCallbackAdapter() {
                        @Override
                        public void onError(Object param) {
                            handleFailure((Void) param);
                        }

                        @Override
                        public void onSuccess(Object param) {
                            handleSuccess((String) param);
                        }

                        public void handleSuccess(String result) {
                            showResultDialog(true);
                        }

                        public void handleFailure(Void result) {
                            super.onError(result);
                            showResultDialog(false);
                        }
                    }));
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only displays the count, e.g. 37 characters shows "37/160". No limit is enforced here.
        int n = s.length();
        tipsText.setText(String.format(Locale.CHINA, "%d/160", n));
    }

    /**
     * 显示提交结果，成功时点击确认后关闭页面
     */
    public void showResultDialog(final boolean isSuccess) {
        // The same dialog serves both outcomes. Only the content text differs, and confirming
        // closes the screen only when the upload succeeded.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        if (isSuccess) {
            builder.content(R.string.we_receive_your_feedback);
        } else {
            builder.content(R.string.submit_fail);
        }
        builder.positiveText(R.string.i_knew_it);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (isSuccess) {
                    finish();
                }
            }
        });
        builder.show();
    }

}
