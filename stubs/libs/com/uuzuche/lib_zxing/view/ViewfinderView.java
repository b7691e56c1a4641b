// Stand-in for lib_zxing's ViewfinderView (com.uuzuche.lib_zxing): dims the preview outside a centred square scan frame.
package com.uuzuche.lib_zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.uuzuche.lib_zxing.activity.ZXingLibrary;

public class ViewfinderView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Draws a still frame with green corners; lib_zxing's viewfinder also moves a scan line and
     * marks possible result points.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        int side = Math.min(Math.min(w, h), (ZXingLibrary.screenWidth > 0 ? ZXingLibrary.screenWidth : w) * 3 / 5);
        int left = (w - side) / 2, top = (h - side) / 2, right = left + side, bottom = top + side;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);
        canvas.drawRect(0, 0, w, top, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, w, bottom, paint);
        canvas.drawRect(0, bottom, w, h, paint);
        paint.setColor(Color.GREEN);
        float stroke = 4 * ZXingLibrary.density;
        float len = side / 8f;
        canvas.drawRect(left, top, left + len, top + stroke, paint);
        canvas.drawRect(left, top, left + stroke, top + len, paint);
        canvas.drawRect(right - len, top, right, top + stroke, paint);
        canvas.drawRect(right - stroke, top, right, top + len, paint);
        canvas.drawRect(left, bottom - stroke, left + len, bottom, paint);
        canvas.drawRect(left, bottom - len, left + stroke, bottom, paint);
        canvas.drawRect(right - len, bottom - stroke, right, bottom, paint);
        canvas.drawRect(right - stroke, bottom - len, right, bottom, paint);
    }
}
