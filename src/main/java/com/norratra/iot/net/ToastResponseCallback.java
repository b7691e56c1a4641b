/*
 * Default ResponseCallback that reports each failure kind with a long toast. onFinish and
 * onFailure do nothing, so a subclass only has to implement onSuccess.
 */
package com.norratra.iot.net;

import retrofit2.Response;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norratra.iot.R;

import java.io.IOException;

import org.json.JSONException;

public abstract class ToastResponseCallback<T> implements ResponseCallback<T> {

    @Override
    public void onError(Response<T> response) throws IOException, JSONException {
        // string() reads and consumes the whole error body, so an override calling super cannot
        // read the body again afterwards.
        LogUtils.d("errorBody>>" + response.errorBody().string());
        ToastUtils.showLong(R.string.execute_fail);
    }

    @Override
    public void onNoData() {
        ToastUtils.showLong(R.string.no_data_response);
    }

    @Override
    public void onParseError() {
        ToastUtils.showLong(R.string.parse_response_data_fail);
    }

    @Override
    public void onFailure(Throwable e) {
    }

    @Override
    public void onRequestError() {
        ToastUtils.showLong(R.string.request_fail);
    }

    @Override
    public void onTimeout() {
        ToastUtils.showLong(R.string.request_timeout);
    }

    @Override
    public void onFinish() {
    }
}
