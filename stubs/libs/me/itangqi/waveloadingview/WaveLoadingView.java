// Stand-in for WaveLoadingView (me.itangqi.waveloadingview): a plain View drawing a circle half filled with a wave.
package me.itangqi.waveloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class WaveLoadingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wave = new Path();

    public WaveLoadingView(Context context) {
        this(context, null);
    }

    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2f;
        if (r <= 0) return;
        // The level stays at half and the wave is still; the library animates the wave and takes
        // the level, colours and text from its progress and XML attributes.
        float cx = w / 2f, cy = h / 2f, level = cy, amp = r / 10f;
        wave.reset();
        wave.addCircle(cx, cy, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(wave);
        wave.reset();
        wave.moveTo(cx - r, level);
        for (float x = cx - r; x <= cx + r; x += 4) wave.lineTo(x, level + amp * (float) Math.sin((x - cx) / r * 2 * Math.PI));
        wave.lineTo(cx + r, cy + r);
        wave.lineTo(cx - r, cy + r);
        wave.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF4FC3F7);
        canvas.drawPath(wave, paint);
        canvas.restore();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 20f);
        paint.setColor(0xFF0288D1);
        canvas.drawCircle(cx, cy, r - paint.getStrokeWidth() / 2, paint);
    }
}
