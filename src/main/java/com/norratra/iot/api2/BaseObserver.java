/*
 * Adapts an RxJava Observer so that subclasses implement only onSuccess and onFailure. onSubscribe
 * keeps the Disposable, and when offline disposes it at once and reports an error. Each value goes
 * to onSuccess, and any exception it throws is routed into onError. onError maps network and
 * timeout exceptions to a toast plus a generic Exception. onComplete needs onSubscribe to have
 * stored the Disposable first.
 */
package com.norratra.iot.api2;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.BindException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

public abstract class BaseObserver<T> implements Observer<T> {
    private Disposable dis;
    protected abstract void onSuccess(T t) throws Exception;
    protected abstract void onFailure(Throwable e);

    public Disposable getDisposable() {
        return dis;
    }

    @Override
    public void onSubscribe(Disposable d) {
        dis = d;
        // When offline, the subscription is disposed and the error is reported at subscribe time.
        if (!NetworkUtils.isConnected()) {
            d.dispose();
            onError(new ConnectException());
        }
    }

    @Override
    public void onNext(T t) {
        try {
            onSuccess(t);
        } catch (Exception e) {
            // Exceptions thrown by onSuccess therefore get the same classification, so a
            // SocketException raised while handling a value shows the connection toast.
            onError(e);
        }
    }

    @Override
    public void onError(Throwable e) {
        if (e != null) {
            e.printStackTrace();
        }
        // SocketTimeoutException does not extend SocketException, so it skips this branch and
        // reaches the timeout case. A null e fails every instanceof check and ends in
        // onFailure(null).
        if (e instanceof BindException
                || e instanceof ConnectException
                || e instanceof MalformedURLException
                || e instanceof NoRouteToHostException
                || e instanceof PortUnreachableException
                || e instanceof ProtocolException
                || e instanceof SocketException
                || e instanceof UnknownHostException
                || e instanceof UnknownServiceException) {
            ToastUtils.showLong(R.string.connect_exception);
            onFailure(new Exception("network error"));
        } else if (e instanceof SocketTimeoutException) {
            ToastUtils.showLong(R.string.request_timeout);
            onFailure(new Exception("timeout"));
        } else {
            onFailure(e);
        }
    }

    @Override
    public void onComplete() {
        if (!dis.isDisposed()) {
            dis.dispose();
        }
    }
}
