/*
 * Static builders for the app's dialogs, each inflated from a layout and styled: confirm, input
 * with validation, bottom photo picker and loading. The confirm dialog can be shown in one call,
 * or created with createConfirmDialog and then filled in with setConfirmTexts and
 * setConfirmClickListeners. Callbacks decide whether a dialog closes: ConfirmListener returns true
 * to dismiss, and InputTextProvider returns an error message to keep the input dialog open.
 */
package com.norratra.iot.base;

import android.app.Dialog;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.app.AppCompatDialog;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ConvertUtils;
import com.norratra.iot.R;

public class DialogHelper {

    /**
     * Returning true dismisses the dialog that called it; false leaves it open.
     */
    public interface ConfirmListener {
        boolean onConfirmClick(View view);
    }

    /**
     * Receives the EditText. A non-empty return is shown as an error and keeps the dialog open;
     * null or empty dismisses it.
     */
    public interface InputTextProvider {
        String getText(View view);
    }

    public static void showConfirmDialogByRes(LayoutInflater inflater, int titleRes, int contentRes,
                                              int positiveText, int negativeText,
                                              ConfirmListener l) {
        // Resolves the content text from its resource, then delegates.
        showConfirmDialog(inflater, titleRes, inflater.getContext().getString(contentRes), positiveText, negativeText, l);
    }

    /**
     * content is ready text; the title and the two button texts are string resource IDs.
     */
    public static void showConfirmDialog(LayoutInflater inflater, int titleRes, String contentRes,
                                         int positiveText, int negativeText,
                                         ConfirmListener l) {
        View confirmDialogView = inflater.inflate(R.layout.dailog_confirm, null);
        TextView tvTitle = confirmDialogView.findViewById(R.id.tvTitle);
        TextView tvContent = confirmDialogView.findViewById(R.id.tvContent);
        TextView tvYes = confirmDialogView.findViewById(R.id.tvYes);
        TextView tvNo = confirmDialogView.findViewById(R.id.tvNo);
        tvTitle.setText(titleRes);
        tvContent.setText(contentRes);
        tvYes.setText(positiveText);
        tvNo.setText(negativeText);
        AppCompatDialog dialog = new AppCompatDialog(inflater.getContext(), R.style.noBackgroundDialog);
        dialog.setContentView(confirmDialogView);
        // Not cancelable, so Back and outside taps do nothing; only the two buttons close it.
        dialog.setCancelable(false);
        dialog.show();
        tvNo.setOnClickListener(v -> dialog.dismiss());
        tvYes.setOnClickListener(v -> {
            if (l.onConfirmClick(v))
                dialog.dismiss();
        });
    }

    public static AppCompatDialog createConfirmDialog(LayoutInflater inflater) {
        AppCompatDialog dialog = new AppCompatDialog(inflater.getContext(), R.style.noBackgroundDialog);
        // The layout is set here so that setConfirmTexts and setConfirmClickListeners can later
        // find its views through the delegate. Back still cancels; only outside touches are
        // ignored.
        dialog.setContentView(R.layout.dailog_confirm);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static void setConfirmTexts(AppCompatDialog dialog, String title, String content, String positiveText, String negativeText) {
        AppCompatDelegate delegate = dialog.getDelegate();
        TextView tvTitle = delegate.findViewById(R.id.tvTitle);
        TextView tvContent = delegate.findViewById(R.id.tvContent);
        TextView tvYes = delegate.findViewById(R.id.tvYes);
        TextView tvNo = delegate.findViewById(R.id.tvNo);
        // Null checks make each text optional, so a missing view is skipped.
        if (tvTitle != null)
            tvTitle.setText(title);
        if (tvContent != null)
            tvContent.setText(content);
        if (tvYes != null)
            tvYes.setText(positiveText);
        if (tvNo != null)
            tvNo.setText(negativeText);
    }

    /**
     * These listeners replace all default behavior, so they must dismiss the dialog themselves.
     */
    public static void setConfirmClickListeners(AppCompatDialog dialog, View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        AppCompatDelegate delegate = dialog.getDelegate();
        TextView tvYes = delegate.findViewById(R.id.tvYes);
        TextView tvNo = delegate.findViewById(R.id.tvNo);
        if (tvYes != null)
            tvYes.setOnClickListener(positiveListener);
        if (tvNo != null)
            tvNo.setOnClickListener(negativeListener);
    }

    public static void showInputDialog(LayoutInflater inflater, int title, int hint, String content, int limit, int positiveText, int negativeText,
                                       InputTextProvider provider) {
        View confirmDialogView = inflater.inflate(R.layout.dailog_input, null);
        TextView tvTitle = confirmDialogView.findViewById(R.id.tvTitle);
        TextView tvTips = confirmDialogView.findViewById(R.id.tvTips);
        EditText edtContent = confirmDialogView.findViewById(R.id.edtContent);
        ImageView ivClear = confirmDialogView.findViewById(R.id.ivClear);
        TextView tvYes = confirmDialogView.findViewById(R.id.tvYes);
        TextView tvNo = confirmDialogView.findViewById(R.id.tvNo);
        tvTitle.setText(title);
        edtContent.setHint(hint);
        // The filter is installed before setText, so the preset content is also cut to limit
        // characters.
        edtContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        edtContent.setText(content);
        if (content != null && !content.isEmpty()) {
            int len = content.length();
            // Example: content of 12 characters with limit 10 is shown as 10, and the cursor goes
            // to 10. Placing it at 12 would be out of range.
            edtContent.setSelection(len <= limit ? len : limit);
        }
        tvYes.setText(positiveText);
        tvNo.setText(negativeText);
        AppCompatDialog dialog = new AppCompatDialog(inflater.getContext(), R.style.noBackgroundDialog);
        dialog.setContentView(confirmDialogView);
        dialog.show();
        // The window exists after show. Width is set to full screen with 16 dp side padding.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int padding = ConvertUtils.dp2px(16);
            window.getDecorView().setPadding(padding, 0, padding, 0);
        }
        ivClear.setOnClickListener(v -> {
            edtContent.setText("");
            edtContent.requestFocus();
        });
        tvNo.setOnClickListener(v -> dialog.dismiss());
        tvYes.setOnClickListener(v -> {
            // Any message returned keeps the dialog open and appears in tvTips; an empty result
            // closes it.
            String error = provider.getText(edtContent);
            if (error != null && !error.isEmpty())
                tvTips.setText(error);
            else dialog.dismiss();
        });
    }

    /**
     * Capture and gallery share one listener, so the callback tells them apart by the clicked
     * view's id. Returning true dismisses the sheet.
     */
    public static void showBottomPhotoPicker(LayoutInflater inflater, ConfirmListener listener) {
        View contentView = inflater.inflate(R.layout.dialog_bottom_photo_picker, null, false);
        TextView tvCapture = contentView.findViewById(R.id.tvCapture);
        TextView tvGallery = contentView.findViewById(R.id.tvGallery);
        TextView tvCancel = contentView.findViewById(R.id.cancel);
        BottomSheetDialog dialog = new BottomSheetDialog(inflater.getContext());
        dialog.setContentView(contentView);
        dialog.show();
        tvCancel.setOnClickListener(v -> dialog.dismiss());
        View.OnClickListener pickListener = v -> {
            if (listener.onConfirmClick(v))
                dialog.dismiss();
        };
        tvCapture.setOnClickListener(pickListener);
        tvGallery.setOnClickListener(pickListener);
    }

    /**
     * Already shown when returned, and not cancelable. Callers keep the instance and call show and
     * dismiss on it.
     */
    public static Dialog showLoadingDialog(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.dialog_loading, null);
        Dialog dialog = new Dialog(inflater.getContext(), R.style.noShadeDialog);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
