/*
 * Contract pairing a success or error result with separate error display.
 */
package com.norratra.iot.callback;

/**
 * @Descrip 网络错误回调
 */
public interface ErrorCallback<V, E> {
    void showError(E err);

    void onSuccess(V data);

    void onError(E e);
}
