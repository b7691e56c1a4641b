// Stand-in for lib_zxing's CaptureActivity (com.uuzuche.lib_zxing): started for a result, it "scans" the camera frame
// (the "cameraImage" setting) and returns result_type 1 with result_string, or result_type 2 when nothing decodes.
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decodes once and finishes in onCreate, showing no camera preview, unlike lib_zxing.
        String text = CodeUtils.decode(CodeUtils.captureFrame(this));
        Bundle bundle = new Bundle();
        bundle.putInt(CodeUtils.RESULT_TYPE, text == null ? CodeUtils.RESULT_FAILED : CodeUtils.RESULT_SUCCESS);
        bundle.putString(CodeUtils.RESULT_STRING, text == null ? "" : text);
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        finish();
    }
}
