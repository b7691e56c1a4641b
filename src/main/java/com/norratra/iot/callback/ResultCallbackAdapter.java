package com.norratra.iot.callback;

/**
 * Result callback that ignores errors by default.
 */
public abstract class ResultCallbackAdapter<V, E> implements ResultCallback<V, E> {

    /**
     * Errors are dropped silently. Subclasses that need them must override this.
     */
    @Override
    public void onError(E e) {

    }

}
