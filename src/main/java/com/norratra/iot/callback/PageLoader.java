package com.norratra.iot.callback;

public interface PageLoader {
    /**
     * Asks for one page of results from the given url.
     */
    void loadPage(String url, int page);
}
