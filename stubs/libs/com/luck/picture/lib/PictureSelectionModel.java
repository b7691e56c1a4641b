// Stand-in for PictureSelector's PictureSelectionModel (com.luck.picture.lib). The gallery and camera are devices:
// the picked file is the one the "pickerImage" (gallery) or "cameraImage" (camera) setting names. When cropping is
// enabled the centre of the image is cut to the aspect ratio (and scaled to cropWH), written to the cache dir and
// reported as the cut path. forResult delivers the result to the calling Activity's onActivityResult
// (RESULT_CANCELED when the setting names no readable image).
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class PictureSelectionModel {
    private final PictureSelector selector;
    private final boolean camera;
    private int selectionMode = 2;
    private boolean enableCrop, scaleEnabled;
    private int aspectX, aspectY, cropWidth, cropHeight;

    /**
     * mimeType is dropped, so any file the setting names is returned; PictureSelector limits the
     * choice to the asked media kind.
     */
    PictureSelectionModel(PictureSelector selector, int mimeType, boolean camera) {
        this.selector = selector;
        this.camera = camera;
    }

    /**
     * The mode is stored but never read, so one file is always returned, where PictureSelector's
     * multiple mode lets several be picked.
     */
    public PictureSelectionModel selectionMode(int mode) { selectionMode = mode; return this; }

    public PictureSelectionModel enableCrop(boolean enable) { enableCrop = enable; return this; }

    /** Lets the user zoom in the crop screen; there is no crop screen here. */
    public PictureSelectionModel scaleEnabled(boolean enable) { scaleEnabled = enable; return this; }

    public PictureSelectionModel withAspectRatio(int x, int y) { aspectX = x; aspectY = y; return this; }

    public PictureSelectionModel cropWH(int width, int height) { cropWidth = width; cropHeight = height; return this; }

    public void forResult(final int requestCode) {
        final Activity activity = selector.activity;
        Intent data = null;
        try {
            data = pick(activity);
        } catch (IOException ignored) {
        }
        final int resultCode = data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        final Intent result = data;
        // PictureSelector starts its own Activity for a result; here the caller's onActivityResult
        // is called by reflection on the main looper instead.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                m.setAccessible(true);
                m.invoke(activity, requestCode, resultCode, result);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private Intent pick(Context context) throws IOException {
        String path = context.getSharedPreferences("ycdPrefs", Context.MODE_PRIVATE).getString(camera ? "cameraImage" : "pickerImage", null);
        if (path == null || !new File(path).isFile()) return null;
        String cutPath = null;
        if (enableCrop) {
            Bitmap src;
            try (InputStream in = new FileInputStream(path)) {
                src = BitmapFactory.decodeStream(in);
            }
            if (src == null) return null;
            int w = src.getWidth(), h = src.getHeight();
            if (aspectX > 0 && aspectY > 0) {
                if ((long) w * aspectY > (long) h * aspectX) w = h * aspectX / aspectY;
                else h = w * aspectY / aspectX;
            }
            Bitmap out = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, Math.max(1, w), Math.max(1, h));
            if (cropWidth > 0 && cropHeight > 0) out = Bitmap.createScaledBitmap(out, cropWidth, cropHeight, true);
            File file = new File(context.getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream os = new FileOutputStream(file)) {
                out.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            cutPath = file.getAbsolutePath();
        }
        ArrayList<LocalMedia> list = new ArrayList<>();
        list.add(new LocalMedia(path, cutPath, null));
        return new Intent().putExtra(PictureSelector.EXTRA_RESULT, list);
    }
}
