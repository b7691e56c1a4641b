package com.norratra.iot.net;

import retrofit2.Response;

import java.io.IOException;

import org.json.JSONException;

/**
 * Outcome hooks for one request. RetrofitCallbackAdapter calls onFinish first, then one or more of
 * the others.
 */
public interface ResponseCallback<T> {
    void onSuccess(Response<T> response) throws IOException, JSONException;

    void onError(Response<T> errorResponse) throws IOException, JSONException;

    void onNoData();//http response is okay but response body is null

    void onFailure(Throwable throwable);

    void onParseError();

    void onRequestError();//not connect to the net or etc

    void onFinish();

    void onTimeout();//request time out
}
