package com.norratra.iot.callback;

public interface ProgressCallback {
    /**
     * Base type for the progress-reporting callbacks in this package.
     */
    void onProgress(int progress);
}
