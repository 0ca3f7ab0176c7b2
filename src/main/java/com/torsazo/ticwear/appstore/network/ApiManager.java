/*
 * Puts HTTP requests on the application's shared Volley RequestQueue. The Activity and Fragment
 * variants read method, URL, content type and body from a BaseRequest. They append appkey and
 * common parameters to GET URLs, then wrap everything in an ApiRequest whose parser maps the reply
 * text to the request's response class with fastjson. The two json variants send a raw string body
 * through StringRequest and report to Volley listeners or to a ResponseCallback. All four throw
 * when the queue is not set, report a network-unavailable error synchronously without queuing when
 * offline, and apply the same retry policy before queuing.
 */
package com.torsazo.ticwear.appstore.network;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.android.common.utils.NetworkUtils;
import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.aw.appstore.R;

public class ApiManager {

    /**
     * 发送一个由Activity触发的网络请求
     */
    public static <K extends BaseRequest<T>, T> ApiRequest<T> sendActivityRequest(Activity activity, final K request, ApiRequest.ResponseListener<T> listener) {
        // A missing queue is a RuntimeException, not a silent return, so calls made before the
        // application sets its queue fail loudly.
        final RequestQueue queue = AppStoreApplication.getInstance().requestQueue;
        if (queue == null) {
            throw new RuntimeException("RequestQueue is null, app not initialized!");
        }

        Context context = AppStoreApplication.getInstance();
        // When offline the listener is called at once on the caller's thread with isAttached true,
        // and the method returns null, so callers must handle a null request.
        if (!NetworkUtils.isNetworkAvailable(context)){
            if (listener != null){
                listener.onError(new VolleyError(context.getString(R.string.tips_network_unavailable)), true);
            }
            return null;
        }

        int method = request.getMethod();
        String url = request.getFullUrl();
        String contentType = request.getContentType();
        byte[] body = request.getBody();
        // GET请求在url后追加公共参数
        if(method == Request.Method.GET){
            if(url.contains("?")){
                url = url + "&appkey="+request.getAppKey()+"&"+AppUtil.buildCommonParams(activity);
            }else{
                url = url + "?appkey="+request.getAppKey()+"&"+ AppUtil.buildCommonParams(activity);
            }
        }
        // The body is decoded for the log with the platform default charset.
        Logger.log("RestApiManager", "RestApiManager request: method: %s, url: %s, contentType: %s, body:%s",
                method, url, contentType, body != null ? new String(body) : "null");
        final ApiRequest<T> apiRequest = new ApiRequest<T>(activity, method, url,
                contentType, body, listener) {
            // Runs on a Volley worker thread. The charset comes from the Content-Type header, with
            // Volley's default when none is given. Any parse or cast exception becomes an error
            // response carrying only the exception message.
            @SuppressWarnings("unchecked")
            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                try {
                    String data = new String(response.data, HttpHeaderParser.parseCharset(
                            response.headers));
                    Logger.log("RestApiManager", "response data = " + data);
                    return Response.success((T) JSON
                                    .parseObject(data, (Class<T>) request.getResponseClass()),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ex) {
                    return Response.error(new VolleyError(ex.getMessage()));
                }
            }
        };

        // The policy is set before add, so the queue uses it from the first attempt.
        applyRetryPolicy(apiRequest);
        queue.add(apiRequest);
        // Returning the queued request lets the caller cancel it through Volley's Request.cancel.
        return apiRequest;
    }

    /**
     * 发送一个由Fragment触发的网络请求
     */
    public static <K extends BaseRequest<T>, T> ApiRequest<T> sendFragmentRequest(Fragment fragment, final K request, ApiRequest.ResponseListener<T> listener) {
        final RequestQueue queue = AppStoreApplication.getInstance().requestQueue;
        if (queue == null) {
            throw new RuntimeException("RequestQueue is null, app not initialized!");
        }

        Context context = AppStoreApplication.getInstance();
        if (!NetworkUtils.isNetworkAvailable(context)){
            if (listener != null){
                listener.onError(new VolleyError(context.getString(R.string.tips_network_unavailable)), true);
            }
            return null;
        }

        int method = request.getMethod();
        String url = request.getFullUrl();
        String contentType = request.getContentType();
        byte[] body = request.getBody();

        // GET请求在url后追加公共参数
        if(method == Request.Method.GET){
            if(url.contains("?")){
                url = url + "&appkey="+request.getAppKey()+"&"+AppUtil.buildCommonParams(fragment.getActivity());
            }else{
                url = url + "?appkey="+request.getAppKey()+"&"+ AppUtil.buildCommonParams(fragment.getActivity());
            }
        }
        Logger.log("RestApiManager",
                "RestApiManager request: method: %s, url: %s, contentType: %s, body:%s",
                method, url, contentType, body != null ? new String(body) : "null");
        // Built with the Fragment constructor, so isAttached also requires the fragment to be
        // added.
        final ApiRequest<T> apiRequest = new ApiRequest<T>(fragment, method, url,
                contentType, body, listener) {
            @SuppressWarnings("unchecked")
            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                try {
                    String data = new String(response.data, HttpHeaderParser.parseCharset(
                            response.headers));
                    Logger.log("RestApiManager", "response data = " + data);
                    return Response.success((T) JSON
                                    .parseObject(data, (Class<T>) request.getResponseClass()),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ex) {
                    return Response.error(new VolleyError(ex.getMessage()));
                }
            }
        };

        applyRetryPolicy(apiRequest);
        queue.add(apiRequest);
        return apiRequest;
    }

    /**
     * 只进行普通json数据的网络请求
     */
    public static void sendJsonRequest(int method, String url, String json, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        final RequestQueue queue = AppStoreApplication.getInstance().requestQueue;
        if (queue == null) {
            throw new RuntimeException("RequestQueue is null, app not initialized!");
        }

        Context context = AppStoreApplication.getInstance();
        // Offline errors go to errorListener synchronously, and there is no return value to cancel
        // the request with.
        if (!NetworkUtils.isNetworkAvailable(context)){
            if (errorListener != null){
                errorListener.onErrorResponse(new VolleyError(context.getString(R.string.tips_network_unavailable)));
            }
            return;
        }

        Logger.log("RestApiManager",
                "RestApiManager json request: method: %s, url: %s, body:%s",
                method, url, json);
        // JsonRequest encodes the json string as UTF-8 and sends it with an application/json
        // content type.
        final StringRequest apiRequest = new StringRequest(method, url,json,listener,errorListener);

        applyRetryPolicy(apiRequest);
        queue.add(apiRequest);
    }

    /**
     * Reduces Volley results to strings. onError receives the VolleyError message, which can be
     * null.
     */
    public interface ResponseCallback {
        void onSuccess(String response);

        void onError(String message);
    }

    public static void sendJsonRequestWithCallback(int method, String url, String json, final ResponseCallback callback) {
        final RequestQueue queue = AppStoreApplication.getInstance().requestQueue;
        if (queue == null) {
            throw new RuntimeException("RequestQueue is null, app not initialized!");
        }

        Context context = AppStoreApplication.getInstance();
        if (!NetworkUtils.isNetworkAvailable(context)){
            if (callback != null){
                callback.onError(context.getString(R.string.tips_network_unavailable));
            }
            return;
        }

        Logger.log("RestApiManager",
                "RestApiManager json request: method: %s, url: %s, body:%s",
                method, url, json);

        StringRequest stringRequest = new StringRequest(method, url, json, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response is null rather than empty when the reply has no body, because
                // StringRequest returns a null result for it.
                Logger.log("RestApiManager","doJsonStringRequest response:"+response);
                if (callback != null) {
                    callback.onSuccess(response);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.log("RestApiManager","doJsonStringRequest error:"+error.getMessage());
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
            }
        });

        applyRetryPolicy(stringRequest);
        queue.add(stringRequest);
    }

    /**
     * Null requests are ignored. With DefaultRetryPolicy the single retry waits longer: with
     * multiplier 1.0 the timeout grows by 10000 × 1.0, so the first attempt has 10 s and the retry
     * 20 s.
     */
    private static void applyRetryPolicy(Request<?> request){
        if(request == null){
            return;
        }
        // 超时10秒，重试1次
        request.setRetryPolicy(
                new DefaultRetryPolicy(10000,
                        1, 1.0f));
    }


}
