/*
 * Runs each HTTP request as a task on the given executor, so the caller returns at once. Each
 * method first sets the shared isWaiting flag. The task then builds an HttpGet or HttpPost,
 * executes it, clears the flag and calls the listener on the worker thread: onSuccess for a
 * non-null response, onFail when execute returned null. All requests share the one flag, so with
 * several in flight it is cleared by whichever request finishes first.
 */
package com.dralelin.sdk.http;

import android.util.Log;

import com.dralelin.sdk.http.entity.IHttpEntity;
import com.dralelin.sdk.http.methods.HttpGet;
import com.dralelin.sdk.http.methods.HttpPost;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * @Description: http异步实现
 */
public class AsyncHttpClient implements IHttpClient {

    /**
     * Supplied by the caller; this class never shuts it down.
     */
    private final ExecutorService executor;

    /**
     * Written on the caller thread before each submit and on worker threads after each response.
     */
    private boolean isWaiting;

    /**
     * @param executor 线程池
     */
    public AsyncHttpClient(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * 全局loading标志
     * 
     * @return 当前请求是否处于等待过程中
     */
    @Override
    public boolean isWaiting() {
        // True from the moment any request is submitted until some task clears it. With two posts
        // submitted and one finished, this returns false while the other is still running.
        return isWaiting;
    }

    /**
     * 发送post异步请求
     * 
     * @param url 请求url
     */
    @Override
    public void post(final String url, final IHttpClientListener listener) {
        // Set before execute, so isWaiting already reports true when this method returns, even if
        // the task has not started.
        isWaiting = true;
        executor.execute(new Runnable() {

            @Override
            public void run() {
                HttpPost httpPost = new HttpPost(url);
                String response = httpPost.execute();

                // Cleared before the listener runs, so a listener that checks isWaiting sees
                // false.
                isWaiting = false;
                if (listener != null) {

                    // A null response is the only failure signal; any non-null string goes to
                    // onSuccess.
                    if (response != null) {
                        listener.onSuccess(response);
                    } else {
                        listener.onFail();
                    }

                }
            }
        });
    }

    /**
     * 调用Post异步请求
     * 
     * @param url 请求地址
     * @param params 请求参数
     */
    @Override
    public void post(final String url, final Map<String, String> params,
            final IHttpClientListener listener) {
        isWaiting = true;
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // Same flow as the url-only post, with the params map handed to the HttpPost
                // constructor.
                HttpPost httpPost = new HttpPost(url, params);
                String response = httpPost.execute();

                isWaiting = false;
                if (listener != null) {

                    if (response != null) {
                        listener.onSuccess(response);
                    } else {
                        listener.onFail();
                    }

                }
            }
        });
    }

    @Override
    public void post(final String url, final IHttpEntity params,
                     final IHttpClientListener listener) {
        isWaiting = true;
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // Differs from the map overload only in passing an IHttpEntity to HttpPost.
                HttpPost httpPost = new HttpPost(url, params);
                String response = httpPost.execute();

                isWaiting = false;
                if (listener != null) {

                    if (response != null) {
                        listener.onSuccess(response);
                    } else {
                        listener.onFail();
                    }

                }
            }
        });
    }

    /**
     * 调用post异步请求, 只有body内容
     * 
     * @param url
     *            请求url
     * @param body
     *            请求体（json）
     * @param listener
     *            结果监听
     */
    @Override
    public void post(final String url, final String body,
            final IHttpClientListener listener) {
        isWaiting = true;
        executor.execute(new Runnable() {

            @Override
            public void run() {
                HttpPost httpPost = new HttpPost(url);
                // The body goes to execute rather than to the constructor, so the request is built
                // from the url alone and sent with this body.
                String response = httpPost.execute(body);

                isWaiting = false;
                if (listener != null) {

                    if (response != null) {
                        listener.onSuccess(response);
                    } else {
                        listener.onFail();
                    }

                }
            }
        });

    }

    /**
     * 调用Post异步请求 含参数/请求头
     * @param url 请求地址
     * @param params 请求参数
     * @param headers 请求头
     */
    @Override
    public void post(final String url, final Map<String, String> params, final Map<String, String> headers,
                     final IHttpClientListener listener) {
        isWaiting = true;
        executor.execute(new Runnable() {

            @Override
            public void run() {
                HttpPost httpPost = new HttpPost(url, params);
                // Headers are added one entry at a time before execute; a null map adds none.
                if (headers != null) {
                    for (Map.Entry<String, String> entry: headers.entrySet()) {
                        httpPost.addHeader(entry.getKey(), entry.getValue());
                    }
                }
                String response = httpPost.execute();

                isWaiting = false;
                if (listener != null) {

                    if (response != null) {
                        listener.onSuccess(response);
                    } else {
                        listener.onFail();
                    }

                }
            }
        });
    }


    /**
     * 发起get异步请求
     * 
     * @param url 请求url
     */
    @Override
    public void get(final String url, final IHttpClientListener listener) {
        isWaiting = true;
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // The listener runs on a pool thread, so Android view updates inside it must be
                // posted to the main thread.
                HttpGet httpGet = new HttpGet(url);
                String response = httpGet.execute();

                isWaiting = false;
                if (listener != null) {

                    if (response != null) {
                        listener.onSuccess(response);
                    } else {
                        listener.onFail();
                    }

                }
            }
        });
    }

    /**
     * 发起get异步请求
     * 
     * @param url 请求url
     * @param listener 结果监听
     * @param params 请求参数
     */
    @Override
    public void get(final String url, final Map<String, String> params,
            final IHttpClientListener listener) {
        isWaiting = true;
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // Only this overload catches exceptions; one thrown by the listener is logged and
                // clears isWaiting.
                try {
                    HttpGet httpGet = new HttpGet(url, params, params);
                    String response = httpGet.execute();

                    isWaiting = false;
                    if (listener != null) {

                        if (response != null) {
                            listener.onSuccess(response);
                        } else {
                            listener.onFail();
                        }

                    }
                } catch (Exception e) {
                    // Clears the flag on any exception, so a failed request does not leave
                    // isWaiting true; the listener gets neither onSuccess nor onFail.
                    isWaiting = false;
                    Log.e("MTZXSDK", "AsyncHttpClient error");
                    Log.e("MTZXSDK", String.valueOf(e.getMessage()));
                }
            }
        });
    }
}
