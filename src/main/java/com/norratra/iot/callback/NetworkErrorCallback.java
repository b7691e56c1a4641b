/*
 * Partial ErrorCallback that turns network exceptions into toasts the user can see, while
 * subclasses still supply onSuccess and onError. showError checks the error's runtime type against
 * java.net exceptions and picks one of two string resources through ToastUtils.
 */
package com.norratra.iot.callback;

import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;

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

public abstract class NetworkErrorCallback<V, E> implements ErrorCallback<V, E> {

    protected NetworkErrorCallback() {}

    /**
     * Shows a toast for connection failures and request timeouts.
     */
    @Override
    public void showError(E err) {

        // SocketTimeoutException is not a SocketException subtype, so it falls through to the
        // second branch. Any other error, or null, shows nothing.
        if(err instanceof BindException || err instanceof ConnectException ||
        err instanceof MalformedURLException || err instanceof NoRouteToHostException ||
        err instanceof PortUnreachableException || err instanceof ProtocolException ||
        err instanceof SocketException || err instanceof UnknownHostException || err instanceof UnknownServiceException)
            ToastUtils.showLong(R.string.connect_exception);
        else if(err instanceof SocketTimeoutException)
            ToastUtils.showLong(R.string.request_timeout);
    }

}
