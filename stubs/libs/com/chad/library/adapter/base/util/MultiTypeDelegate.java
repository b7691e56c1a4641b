// Stand-in for BaseRecyclerViewAdapterHelper's MultiTypeDelegate (com.chad.library): maps items to view types and types to layouts.
package com.chad.library.adapter.base.util;

import android.util.SparseIntArray;

import java.util.List;

public abstract class MultiTypeDelegate<T> {
    private final SparseIntArray layouts = new SparseIntArray();

    protected abstract int getItemType(T item);

    public MultiTypeDelegate<T> registerItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
        return this;
    }

    /** The view type of data[position] (used by BaseQuickAdapter). */
    public final int getDefItemViewType(List<T> data, int position) {
        return getItemType(data.get(position));
    }

    /** The layout registered for the type; throws if none is. */
    public final int getLayoutId(int viewType) {
        int id = layouts.get(viewType, -1);
        if (id == -1) throw new IllegalArgumentException("no layout registered for item type " + viewType);
        return id;
    }
}
