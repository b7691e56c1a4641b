// Stand-in for AdvancedLuban's Luban (me.shaohui.advancedluban): compresses an image off the main thread to the
// asked maximum width/height (keeping its aspect) and size in KB, writing a JPEG to the cache dir.
package me.shaohui.advancedluban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Luban {
    public static final int CUSTOM_GEAR = 4;

    private final File cacheDir;
    private final File file;
    /**
     * gear starts at CUSTOM_GEAR, whereas AdvancedLuban defaults to THIRD_GEAR, so a caller that
     * never calls putGear still gets the limits set above.
     */
    private int maxSizeKb, maxWidth, maxHeight, gear = CUSTOM_GEAR;

    private Luban(Context context, File file) {
        this.cacheDir = context.getCacheDir();
        this.file = file;
    }

    public static Luban compress(Context context, File file) {
        return new Luban(context, file);
    }

    public Luban setMaxSize(int kb) { maxSizeKb = kb; return this; }

    public Luban setMaxWidth(int width) { maxWidth = width; return this; }

    public Luban setMaxHeight(int height) { maxHeight = height; return this; }

    /** Only CUSTOM_GEAR (the limits set above) is supported. */
    public Luban putGear(int gear) { this.gear = gear; return this; }

    public void launch(final OnCompressListener listener) {
        listener.onStart();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                File out = run();
                main.post(() -> listener.onSuccess(out));
            } catch (Throwable e) {
                main.post(() -> listener.onError(e));
            }
        }, "luban").start();
    }

    private File run() throws IOException {
        if (gear != CUSTOM_GEAR) throw new IllegalArgumentException("unsupported gear " + gear);
        if (file == null || !file.isFile()) throw new IOException("no image file: " + file);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decode(opts);
        int w = opts.outWidth, h = opts.outHeight;
        if (w <= 0 || h <= 0) throw new IOException("not an image: " + file);
        float scale = 1f;
        if (maxWidth > 0 && w > maxWidth) scale = Math.min(scale, maxWidth / (float) w);
        if (maxHeight > 0 && h > maxHeight) scale = Math.min(scale, maxHeight / (float) h);
        int sample = 1;
        while (sample * 2 * scale <= 1f) sample *= 2;
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = decode(opts);
        if (bitmap == null) throw new IOException("cannot decode " + file);
        int tw = Math.max(1, Math.round(w * scale)), th = Math.max(1, Math.round(h * scale));
        if (bitmap.getWidth() != tw || bitmap.getHeight() != th) bitmap = Bitmap.createScaledBitmap(bitmap, tw, th, true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 90;
        do {
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
            quality -= 10;
        } while (maxSizeKb > 0 && bytes.size() > maxSizeKb * 1024 && quality > 0);
        File out = new File(cacheDir, "luban_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            bytes.writeTo(os);
        }
        return out;
    }

    private Bitmap decode(BitmapFactory.Options opts) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in, null, opts);
        }
    }
}
