/*
 * Read-only paging totals: the number of elements and the number of pages.
 */
package com.norratra.iot.entity;

public class PageInfos {
    private int totalElements;
    private int totalPages;

    public int getTotalElements() {
        return totalElements;
    }

    public int getTotalPages() {
        return totalPages;
    }
}
