// Stand-in for WheelPicker (com.aigestudio.wheelpicker): a plain View showing the selected item with its neighbours.
// A vertical drag moves the selection one item per row height, a tap above/below the middle row moves it by the
// rows tapped (up to two); a user change is reported to the OnItemSelectedListener (setSelectedItemPosition reports nothing).
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws five fixed rows, ignores the XML styling attributes the library's WheelPicker reads, and
 * has no fling or scroll animation: a drag changes the selection at once and reports it while the
 * finger is still moving, where the library reports the selection once the scrolling stops.
 */
public class WheelPicker extends View {
    private static final int VISIBLE = 5;

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List data = new ArrayList();
    private boolean cyclic;
    private int selected;
    private OnItemSelectedListener listener;
    private float downY, lastStepY;
    private boolean dragging;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List data) {
        // A null list is taken as empty here, while the library's setData throws a
        // NullPointerException for null.
        this.data = data == null ? new ArrayList() : data;
        selected = Math.max(0, Math.min(selected, this.data.size() - 1));
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setSelectedItemPosition(int position) {
        selected = Math.max(0, Math.min(position, data.size() - 1));
        invalidate();
    }

    public int getSelectedItemPosition() {
        return selected;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private float rowHeight() {
        return paint.getFontSpacing() * 1.6f;
    }

    /** The index shown offset rows away from the selection, or -1 past the ends of a non-cyclic wheel. */
    private int indexAt(int offset) {
        int n = data.size(), i = selected + offset;
        if (n == 0) return -1;
        if (cyclic) return ((i % n) + n) % n;
        return i < 0 || i >= n ? -1 : i;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float w = 0;
        for (Object o : data) w = Math.max(w, paint.measureText(String.valueOf(o)));
        int width = (int) (w + paint.getTextSize() * 2) + getPaddingLeft() + getPaddingRight();
        int height = (int) (rowHeight() * VISIBLE) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float row = rowHeight(), cx = getWidth() / 2f, cy = getHeight() / 2f;
        float baseline = (paint.descent() + paint.ascent()) / 2;
        for (int off = -VISIBLE / 2; off <= VISIBLE / 2; off++) {
            int i = indexAt(off);
            if (i < 0) continue;
            paint.setColor(off == 0 ? Color.BLACK : Color.GRAY);
            paint.setAlpha(off == 0 ? 255 : 255 - 70 * Math.abs(off));
            canvas.drawText(String.valueOf(data.get(i)), cx, cy + off * row - baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || data.isEmpty()) return false;
        float row = rowHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastStepY = event.getY();
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) dragging = true;
                int steps = (int) ((lastStepY - event.getY()) / row);
                if (dragging && steps != 0) {
                    lastStepY -= steps * row;
                    move(steps);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    move(Math.max(-VISIBLE / 2, Math.min(VISIBLE / 2, Math.round((event.getY() - getHeight() / 2f) / row))));
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Moves the selection by steps (positive: later items) and reports a change. */
    private void move(int steps) {
        int n = data.size(), old = selected;
        selected = cyclic ? (((selected + steps) % n) + n) % n : Math.max(0, Math.min(n - 1, selected + steps));
        invalidate();
        if (selected != old && listener != null) listener.onItemSelected(this, data.get(selected), selected);
    }
}
