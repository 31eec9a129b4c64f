/*
 * Performs each HTTP request on the calling thread. It builds an HttpGet or HttpPost, executes it,
 * and calls the listener before returning: onSuccess for a non-null response, onFail for null.
 * Each call blocks until its response arrives, so isWaiting has nothing to track and always
 * returns false.
 */
package com.dralelin.sdk.http;

import com.dralelin.sdk.http.entity.IHttpEntity;
import com.dralelin.sdk.http.methods.HttpGet;
import com.dralelin.sdk.http.methods.HttpPost;

import java.util.Map;

/**
 * @Description: http默认实现
 */
public class DefaultHttpClient implements IHttpClient {
    /**
     * 调用Post请求
     * 
     * @param url 请求地址
     */
    @Override
    public void post(String url, IHttpClientListener listener) {
        HttpPost httpPost = new HttpPost(url);
        // Blocks the calling thread until execute returns.
        String response = httpPost.execute();

        if (listener != null) {

            if (response != null) {
                listener.onSuccess(response);
            } else {
                listener.onFail();
            }

        }
    }

    @Override
    public void post(String url, Map<String, String> params,
            IHttpClientListener listener) {
        HttpPost httpPost = new HttpPost(url, params);
        String response = httpPost.execute();

        if (listener != null) {

            if (response != null) {
                listener.onSuccess(response);
            } else {
                listener.onFail();
            }

        }
    }

    @Override
    public void post(String url, String body, IHttpClientListener listener) {
        HttpPost httpPost = new HttpPost(url);
        // The body is passed to execute, not to the constructor, as in the asynchronous client.
        String response = httpPost.execute(body);

        if (listener != null) {

            if (response != null) {
                listener.onSuccess(response);
            } else {
                listener.onFail();
            }

        }
    }

    @Override
    public void post(String url, IHttpEntity params,
            IHttpClientListener listener) {
        // The IHttpEntity goes to the HttpPost constructor.
        HttpPost httpPost = new HttpPost(url, params);
        String response = httpPost.execute();

        if (listener != null) {

            if (response != null) {
                listener.onSuccess(response);
            } else {
                listener.onFail();
            }

        }
    }

    @Override
    public void get(String url, IHttpClientListener listener) {
        HttpGet httpGet = new HttpGet(url);
        String response = httpGet.execute();

        if (listener != null) {

            if (response != null) {
                listener.onSuccess(response);
            } else {
                listener.onFail();
            }

        }
    }

    @Override
    public void get(String url, Map<String, String> params,
            IHttpClientListener listener) {
        // Unlike the asynchronous client, this get passes params to HttpGet only once.
        HttpGet httpGet = new HttpGet(url, params);
        String response = httpGet.execute();

        if (listener != null) {
            if (response != null) {
                listener.onSuccess(response);
            } else {
                listener.onFail();
            }
        }
    }

    @Override
    public boolean isWaiting() {
        // Always false because every request here finishes before its method returns.
        return false;
    }

    @Override
    public void post(String url, Map<String, String> params, Map<String, String> headers, IHttpClientListener listener) {
        HttpPost httpPost = new HttpPost(url, params);
        // A null headers map sends the request with no added headers.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpPost.addHeader(entry.getKey(), entry.getValue());
            }
        }
        String response = httpPost.execute();

        if (listener != null) {
            // Nothing here catches exceptions, so a failure in execute or in the listener
            // propagates to the caller.
            if (response != null) {
                listener.onSuccess(response);
            } else {
                listener.onFail();
            }
        }
    }
}
