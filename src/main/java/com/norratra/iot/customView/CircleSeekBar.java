/*
 * Draws a square ring centred in the padded area and turns touch drags into a sweep angle.
 * onTouchEvent records the finger's angle on ACTION_DOWN, then on each ACTION_MOVE adds the signed
 * change since the last point to sweepAngle through setSweepAngle. setSweepAngle clamps the value
 * and calls invalidate, so onDraw repaints. onDraw paints the full grey track, then up to 360° of
 * the first turn, then any part beyond 360° in the darker paint on the same oval. The listener, if
 * set, hears the drag start and every new clamped angle.
 */
package com.norratra.iot.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ring whose arc grows clockwise from the top. Dragging round the ring changes the angle; it
 * may go round twice (0..720°), the second turn drawn darker over the first.
 */
public class CircleSeekBar extends View {

    /**
     * Two full turns; setSweepAngle clamps to this, so a drag past it stops at 720, and turning
     * back lowers the value again at once.
     */
    private static final float MAX_ANGLE = 720;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint secondTurnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Current value in degrees, kept within 0..MAX_ANGLE by setSweepAngle; values above 360 mean
     * the second turn is showing.
     */
    private float sweepAngle;
    /**
     * Finger angle from angleOf at the previous touch event, the reference for the next MOVE's
     * delta.
     */
    private float lastTouchAngle;
    private OnDraggingListener listener;

    public CircleSeekBar(Context context) {
        this(context, null);
    }

    public CircleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 8 dp converted to pixels; all three paints share it so the arcs lie exactly over the
        // track.
        float stroke = 8 * getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[]{trackPaint, arcPaint, secondTurnPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
        }
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setColor(Color.rgb(0x26, 0xC6, 0xDA));
        secondTurnPaint.setColor(Color.rgb(0x00, 0x83, 0x8F));
    }

    /**
     * Kept within 0..720.
     */
    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = Math.max(0, Math.min(MAX_ANGLE, sweepAngle));
        // Every change, including one from dragging, repaints through onDraw.
        invalidate();
    }

    public float getSweepAngle() {
        return sweepAngle;
    }

    public void setOnDraggingListener(OnDraggingListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by half the stroke so the stroke, which is centred on the path, stays
        // inside the square.
        float half = trackPaint.getStrokeWidth() / 2;
        // The largest square that fits the padded content area; e.g. 300x200 content gives size
        // 200, centred by moving the longer side in by (300-200)/2 = 50.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        oval.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        // Starting at -90° puts the arc's start at the top; the cap at 360 keeps the first turn a
        // full ring once the value passes it.
        canvas.drawArc(oval, -90, Math.min(sweepAngle, 360), false, arcPaint);
        if (sweepAngle > 360) {
            // Only the excess is drawn again from the top, e.g. 450 gives a full light ring plus a
            // darker 90° arc.
            canvas.drawArc(oval, -90, sweepAngle - 360, false, secondTurnPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture mid-drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastTouchAngle = angleOf(event.getX(), event.getY());
                if (listener != null) {
                    listener.onDragStart();
                }
                // Returning true on DOWN is what keeps the MOVE events coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                float angle = angleOf(event.getX(), event.getY());
                // The shortest way round from the last point, so crossing the top keeps turning.
                float delta = angle - lastTouchAngle;
                // E.g. moving from 350° to 10° gives 10-350 = -340, corrected to +20, so the sweep
                // grows instead of dropping by 340.
                if (delta > 180) {
                    delta -= 360;
                } else if (delta < -180) {
                    delta += 360;
                }
                lastTouchAngle = angle;
                // The listener below reads sweepAngle after this call, so it is told the clamped
                // value, not the raw sum.
                setSweepAngle(sweepAngle + delta);
                if (listener != null) {
                    listener.onDragProgress(sweepAngle);
                }
                return true;
            default:
                // UP, CANCEL and other actions fall to View's default handling; no end-of-drag
                // callback is sent.
                return super.onTouchEvent(event);
        }
    }

    /**
     * Degrees clockwise from the top of the ring, 0..360.
     */
    private float angleOf(float x, float y) {
        // atan2 of (dx, -dy) about the centre of the whole view measures from the top, clockwise
        // on screen because y grows downward: a point right of centre gives 90, below gives 180,
        // left gives -90, which becomes 270.
        double degrees = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
        return (float) (degrees < 0 ? degrees + 360 : degrees);
    }

    public interface OnDraggingListener {
        void onDragStart();

        void onDragProgress(float sweepAngle);
    }
}
