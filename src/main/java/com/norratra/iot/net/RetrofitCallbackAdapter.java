/*
 * Adapts Retrofit's two-method Callback into the finer-grained ResponseCallback hooks. onFinish
 * always fires first. Then each outcome (success, empty body, HTTP error, parse failure, timeout
 * or other network failure) is routed to its specific hook, usually followed by onFailure.
 */
package com.norratra.iot.net;

import android.support.annotation.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.ResponseBody;

import org.json.JSONException;

public class RetrofitCallbackAdapter<T> implements Callback<T> {
    private ResponseCallback<T> callback;

    public RetrofitCallbackAdapter(ResponseCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(@NonNull final Call<T> call, @NonNull final Response<T> response) {
        callback.onFinish();
        ResponseBody responseBody = response.errorBody();
        // Retrofit sets errorBody only on unsuccessful responses, so this branch means a 2xx
        // reply.
        if (response.isSuccessful() && responseBody == null) {
            if (response.body() == null) {
                callback.onNoData();
                // onFailure follows onNoData, so a 2xx reply with no body counts as a failure too.
                callback.onFailure(new RuntimeException("response data is null"));
            } else {
                try {
                    callback.onSuccess(response);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onParseError();
                    callback.onFailure(e);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onParseError();
                    callback.onFailure(e);
                }
            }
        } else {
            try {
                callback.onError(response);
                // This line is reached only if onError returns normally. If onError throws, only
                // onParseError runs, and onFailure does not.
                callback.onFailure(new RuntimeException("response error"));
            } catch (IOException e) {
                e.printStackTrace();
                callback.onParseError();
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onParseError();
            }
        }
    }

    @Override
    public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
        t.printStackTrace();
        callback.onFinish();
        callback.onFailure(t);
        // onFailure runs before the specific hook, so a timeout triggers both onFailure and
        // onTimeout.
        if (t instanceof SocketTimeoutException) {
            callback.onTimeout();
        } else {
            callback.onRequestError();
        }
    }
}
