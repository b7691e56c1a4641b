package com.norratra.iot.callback;

/**
 * This declares no methods beyond onProgress. Only the type distinguishes it.
 */
public interface RetryableCallback extends ProgressCallback {

}
