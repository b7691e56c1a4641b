/*
 * Generic page wrapper: P is the type of the page summary, e.g. PageInfos, and T is the item type
 * of content.
 */
package com.norratra.iot.entity;

import java.util.List;

/**
 * One page of a paged answer: the page totals and this page's items.
 */
public class PageContents<P, T> {
    private P pageResult;
    private List<T> content;

    public P getPageResult() {
        return pageResult;
    }

    public List<T> getContent() {
        return content;
    }
}
