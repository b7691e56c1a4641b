/*
 * Exposes a readable and writable integer view type for an item.
 */
package com.norratra.iot.entity;

public interface IViewType {
    int getViewType();

    void setViewType(int viewType);
}
