// Stand-in for BaseRecyclerViewAdapterHelper's IExpandable (com.chad.library): an item that can hold sub-items.
package com.chad.library.adapter.base.entity;

import java.util.List;

public interface IExpandable<T> {
    boolean isExpanded();

    void setExpanded(boolean expanded);

    List<T> getSubItems();

    int getLevel();
}
