// Stand-in for lib_zxing's CaptureFragment (com.uuzuche.lib_zxing): shows the layout given through
// CodeUtils.setFragmentArgs and, once resumed, "scans" the camera frame (the "cameraImage" setting),
// reporting the text or the failure to its AnalyzeCallback once.
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.uuzuche.lib_zxing.view.ViewfinderView;

public class CaptureFragment extends Fragment {
    private CodeUtils.AnalyzeCallback analyzeCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean analyzed;

    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback callback) {
        analyzeCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = getArguments() == null ? 0 : getArguments().getInt(CodeUtils.LAYOUT_ID, 0);
        if (layoutId != 0) return inflater.inflate(layoutId, container, false);
        // Without a layout argument only a ViewfinderView is shown, with no camera preview behind
        // it as in lib_zxing's default layout.
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.addView(new ViewfinderView(inflater.getContext()));
        return frame;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!analyzed) handler.post(analyze);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(analyze);
        super.onPause();
    }

    private final Runnable analyze = new Runnable() {
        @Override
        public void run() {
            if (analyzed || !isAdded() || getContext() == null) return;
            // Allows one attempt per fragment; lib_zxing keeps decoding preview frames until one
            // succeeds.
            analyzed = true;
            Bitmap frame = CodeUtils.captureFrame(getContext());
            String text = CodeUtils.decode(frame);
            if (analyzeCallback == null) return;
            if (text != null) analyzeCallback.onAnalyzeSuccess(frame, text);
            else analyzeCallback.onAnalyzeFailed();
        }
    };
}
