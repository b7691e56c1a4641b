/*
 * Draws a divider drawable after each item of a RecyclerView except the adapter's last one, and
 * reserves matching space. getItemOffsets and onDraw both ask hasDivider, so the gap left for a
 * divider and the divider painted into it always agree. The gap sits at the item's right edge for
 * HORIZONTAL and at its bottom edge otherwise. The divider starts as the theme's listDivider and
 * can be replaced with setDrawable.
 */
package com.norratra.iot.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A divider between the items of a linear list, with none after the last item.
 */
public class SkipLastDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final int orientation;
    /**
     * Reused scratch rectangle for each child's decorated bounds, so drawing allocates nothing per
     * child.
     */
    private final Rect bounds = new Rect();
    private Drawable divider;

    /**
     * @param orientation LinearLayoutManager.HORIZONTAL or VERTICAL
     */
    public SkipLastDividerItemDecoration(Context context, int orientation) {
        this.orientation = orientation;
        // Reads the theme's android:listDivider; if the theme has none, divider is null and
        // hasDivider turns off every divider and every offset.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    public void setDrawable(Drawable drawable) {
        divider = drawable;
    }

    private boolean hasDivider(View child, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(child);
        // Uses the adapter position against the state's item count rather than the child index, so
        // with 5 items position 4 gets none even when it is the only child on screen; a child with
        // NO_POSITION gets none either.
        return divider != null && position != RecyclerView.NO_POSITION
                && position < state.getItemCount() - 1;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent, state)) {
                continue;
            }
            // The bounds include decorations and margins, so the bottom or right edge already
            // holds the offset from getItemOffsets, and the divider is drawn into that gap.
            parent.getDecoratedBoundsWithMargins(child, bounds);
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                // Adding the translation makes the divider follow a child that is moving in an
                // item animation.
                int right = bounds.right + Math.round(child.getTranslationX());
                divider.setBounds(right - divider.getIntrinsicWidth(), parent.getPaddingTop(),
                        right, parent.getHeight() - parent.getPaddingBottom());
            } else {
                int bottom = bounds.bottom + Math.round(child.getTranslationY());
                divider.setBounds(parent.getPaddingLeft(), bottom - divider.getIntrinsicHeight(),
                        parent.getWidth() - parent.getPaddingRight(), bottom);
            }
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!hasDivider(view, parent, state)) {
            // No space when no divider is drawn, so the last item sits flush with the list's end.
            outRect.set(0, 0, 0, 0);
        } else if (orientation == LinearLayoutManager.HORIZONTAL) {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        } else {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
    }
}
