package com.norratra.iot.callback;

/**
 * This declares no methods beyond showToast. Only the type distinguishes it.
 */
public interface CancelableCallback extends ProgressCallback {

}
