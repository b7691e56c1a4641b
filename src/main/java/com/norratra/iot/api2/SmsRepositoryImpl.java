/*
 * Sends and checks SMS verification codes through the user service, reporting every outcome to the
 * ViewCallback given at construction. Each method builds a JSON body from a String map and
 * enqueues a Retrofit call wrapped in RetrofitCallbackAdapter around a ToastResponseCallback. It
 * then parses the response body with org.json. When a send fails on the server, times out or hits
 * a request error, the view's countdown is reset. A successful check of type changePhoneNumber
 * chains into changePhoneNumber, which rebinds the current user's number and tells the view.
 */
package com.norratra.iot.api2;

import com.norratra.iot.R;
import com.norratra.iot.api.SmsRepository;
import com.norratra.iot.base.App;
import com.norratra.iot.callback.ViewCallback;
import com.norratra.iot.net.RetrofitCallbackAdapter;
import com.norratra.iot.net.ToastResponseCallback;
import com.norratra.iot.network.api.ApiClient;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class SmsRepositoryImpl implements SmsRepository {
    /**
     * Assigned only in the constructor; each callback in this class reports through it.
     */
    private ViewCallback view;

    public SmsRepositoryImpl(ViewCallback view) {
        this.view = view;
    }

    @Override
    public void sendSmsCode(String mCountdown, int i) {
        // mCountdown is sent as mobileCode, and i as its decimal String under smsType; i = 2 puts
        // "2" in the map.
        HashMap<String, String> params = new HashMap<>();
        params.put("mobileCode", mCountdown);
        params.put("smsType", String.valueOf(i));
        RequestBody body = ApiClient.mapToJsonBody(params);
        ApiClient.getInstance().userService.sendIdentifyingCode(body).enqueue(new RetrofitCallbackAdapter<ResponseBody>(new ToastResponseCallback<ResponseBody>(){
            @Override
            public void onSuccess(Response<ResponseBody> response) throws IOException, JSONException {
                String responseString = response.body().string();
                JSONObject jsonObject = new JSONObject(responseString);
                boolean success = jsonObject.getBoolean("success");
                // errorCode is read before success is checked, so a response without errorCode
                // makes getInt throw JSONException even when success is true.
                int errorCode = jsonObject.getInt("errorCode");
                if (success) {
                    view.showToast(R.string.verify_code_has_been_sent);
                } else {
                    // Every failure code first calls resetCountdown, then shows a toast.
                    view.resetCountdown();
                    // Worked cases: errorCode 11004 resets the countdown, shows the
                    // more-than-10-times toast and returns. 11007 and 11008 show the same failure
                    // text. A code outside 11002 to 11009, such as 11001, falls past the switch to
                    // the generic failure toast.
                    switch (errorCode) {
                        case 11002:
                            view.showToast(R.string.phone_number_has_been_registered);
                            return;
                        case 11003:
                            view.showToast(R.string.phone_number_has_not_been_registered);
                            return;
                        case 11004:
                            view.showToast(R.string.send_verify_code_more_than_10_times);
                            return;
                        case 11005:
                            view.showToast(R.string.send_verify_code_too_frequent);
                            return;
                        case 11006:
                            view.showToast(R.string.verify_code_invalid);
                            return;
                        case 11007:
                            view.showToast(R.string.send_verify_code_fail);
                            return;
                        case 11008:
                            view.showToast(R.string.send_verify_code_fail);
                            return;
                        case 11009:
                            view.showToast(R.string.verify_code_cannot_be_empty);
                            return;
                    }
                    view.showToast(R.string.send_verify_code_fail);
                }
            }

            @Override
            public void onError(Response<ResponseBody> t) throws IOException, JSONException {
                // Unlike timeout and request errors, this path shows a toast but does not call
                // resetCountdown.
                view.showToast(R.string.send_verify_code_fail);
            }

            @Override
            public void onTimeout() {
                // The base handling runs first, then the view's countdown is reset.
                super.onTimeout();
                view.resetCountdown();
            }

            @Override
            public void onRequestError() {
                super.onRequestError();
                view.resetCountdown();
            }
        }));
    }


    @Override
    public void sendVerifyCode(String number, int type) {
        HashMap<String, String> params = new HashMap<>();
        params.put("mobileCode", number);
        params.put("smsType", String.valueOf(type));
        RequestBody body = ApiClient.mapToJsonBody(params);
        ApiClient.getInstance().userService.requestIdentifyingCode(body).enqueue(new RetrofitCallbackAdapter<ResponseBody>(new ToastResponseCallback<ResponseBody>(){
            @Override
            public void onSuccess(Response<ResponseBody> response) throws IOException, JSONException {
                String responseString = response.body().string();
                JSONObject jsonObject = new JSONObject(responseString);
                boolean success = jsonObject.getBoolean("success");
                int errorCode = jsonObject.getInt("errorCode");
                if (success) {
                    view.showToast(R.string.verify_code_has_been_sent);
                } else {
                    view.resetCountdown();
                    switch (errorCode) {
                        case 11002:
                            view.showToast(R.string.phone_number_has_been_registered);
                            return;
                        case 11003:
                            view.showToast(R.string.phone_number_has_not_been_registered);
                            return;
                        case 11004:
                            view.showToast(R.string.send_verify_code_more_than_10_times);
                            return;
                        case 11005:
                            view.showToast(R.string.send_verify_code_too_frequent);
                            return;
                        case 11006:
                            view.showToast(R.string.verify_code_invalid);
                            return;
                        case 11007:
                            view.showToast(R.string.send_verify_code_fail);
                            return;
                        case 11008:
                            view.showToast(R.string.send_verify_code_fail);
                            return;
                        case 11009:
                            view.showToast(R.string.verify_code_cannot_be_empty);
                            return;
                    }
                    view.showToast(R.string.send_verify_code_fail);
                }
            }

            @Override
            public void onError(Response<ResponseBody> t) throws IOException, JSONException {
                view.showToast(R.string.send_verify_code_fail);
            }

            @Override
            public void onTimeout() {
                super.onTimeout();
                view.resetCountdown();
            }

            @Override
            public void onRequestError() {
                super.onRequestError();
                view.resetCountdown();
            }
        }));
    }

    @Override
    public void checkVerifyCode(String number,String phone, String type) {

        HashMap<String, String> params = new HashMap<>();
        params.put("mobileCode", number);
        params.put("checkCode", phone);
        RequestBody body = ApiClient.mapToJsonBody(params);

        ApiClient.getInstance().userService.validateIdentifyingCode(body).enqueue(new RetrofitCallbackAdapter<ResponseBody>(
                new ToastResponseCallback<ResponseBody>(){
                    @Override
                    public void onSuccess(Response<ResponseBody> response) throws IOException, JSONException {

                        String responseString = response.body().string();

                        JSONObject jsonObject = new JSONObject(responseString);
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            // A null type makes this String switch throw NullPointerException. A
                            // type not listed, such as "login", does nothing even though the
                            // server accepted the code.
                            switch (type) {
                                case "bindPhoneNumber":
                                case "register":
                                case "modifyPassword":
                                case "resetPassword":
                                    view.onCodeVerified(number,phone);

                                    break;
                                case "changePhoneNumber":
                                    // 修改手机号
                                    changePhoneNumber(number);
                                    break;
                            }
                        } else {
                            view.showToast(R.string.verify_code_invalid);
                        }
                    }
                        // Any failure that reaches onFailure shows the invalid-code toast, the
                        // same one used when success is false. onTimeout and onRequestError are
                        // not overridden for this call.
                        @Override
                        public void onFailure(Throwable e) {
                            view.showToast(R.string.verify_code_invalid);

                        }
                    }));


    }

    /**
     * Requires App.currentUser to be set, because its user id is read while the call is built. On
     * success the view gets back the same phone String passed in here, not a value taken from the
     * response.
     */
    public void changePhoneNumber(String phone) {

        ApiClient.getInstance().userService.changeBindMobileCode(App.currentUser.getUserId(), phone).enqueue(new RetrofitCallbackAdapter<ResponseBody>(
                new ToastResponseCallback<ResponseBody>(){
                    @Override
                    public void onSuccess(Response<ResponseBody> response) throws IOException, JSONException {
                        String responseString = response.body().string();

                        JSONObject jsonObject = new JSONObject(responseString);
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            view.onPhoneNumberChanged(phone);
                        } else {
                            view.showToast(R.string.modify_fail);
                        }

                    }
                    @Override
                    public void onFailure(Throwable e) {
                        view.showToast(R.string.modify_fail);

                    }
                }));
    }

}
