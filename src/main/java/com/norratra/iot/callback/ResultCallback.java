/*
 * Result contract where one method takes the value and the other the error.
 */
package com.norratra.iot.callback;

public interface ResultCallback<V, E> {
    void onSuccess(V data);

    void onError(E e);
}
