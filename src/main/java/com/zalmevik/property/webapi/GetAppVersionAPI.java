package com.zalmevik.property.webapi;

import android.content.Context;

import hz.webapi.WebAPIListener;

import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Asks the app version service for the newest version of this app, at the address that
 * Ota's changeNetworkStatus stored (SharedPreferences "appUrl", key "appUrl").
 */
public class GetAppVersionAPI {

    private final Context context;

    public GetAppVersionAPI(Context context) {
        this.context = context;
    }

    /** GET appUrl?packageName=...; the listener hears onStart, onSuccess or onFail, then onFinish, on the main thread. */
    public void doHttpGet(final WebAPIListener listener) {
        // With no stored address the request goes to an empty URL.
        String appUrl = context.getSharedPreferences("appUrl", Context.MODE_PRIVATE).getString("appUrl", "");
        RequestParams params = new RequestParams(appUrl);
        params.addQueryStringParameter("packageName", context.getPackageName());
        // Called on the caller's thread before the request is sent.
        listener.onStart();
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                listener.onSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The HTTP status for an HttpException, -1 for any other error.
                int code = ex instanceof HttpException ? ((HttpException) ex).getCode() : -1;
                listener.onFail(code, ex.getMessage());
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // A cancel reaches the listener as a failure with code -1.
                listener.onFail(-1, cex.getMessage());
            }

            @Override
            public void onFinished() {
                // xUtils calls onFinished after success, error or cancel, so onFinish always ends
                // the sequence.
                listener.onFinish();
            }
        });
    }
}
