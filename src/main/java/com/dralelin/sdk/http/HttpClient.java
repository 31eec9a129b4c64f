package com.dralelin.sdk.http;

import com.dralelin.sdk.http.entity.IHttpEntity;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @Description: http请求, 通过{@link #init(boolean)}设置http实现, 是否使用异步.
 */
public class HttpClient {

    /**
     * Lazily created without synchronization; init must be called before isWaiting, which has no
     * null check.
     */
    private static HttpClient instance = null;

    private ExecutorService executor;

    /**
     * http接口
     */
    private IHttpClient httpClient;

    public static HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }

        return instance;
    }

    public boolean isWaiting() {
        // Throws if init has not run, unlike the request methods, which do nothing silently in
        // that case.
        return httpClient.isWaiting();
    }

    /**
     * 初始化
     * 
     */
    public void init(boolean isAsyncHttp) {
        // Calling init again replaces the client, and any earlier pool is dropped without being
        // shut down.
        if (isAsyncHttp) {
            // At most three requests run at the same time; more are queued.
            executor = Executors.newFixedThreadPool(3);
            httpClient = new AsyncHttpClient(executor);
        } else {
            httpClient = new DefaultHttpClient();
        }
    }

    /**
     * 调用post请求, 不带参数
     * 
     * @param url 请求地址
     * @param listener 结果监听
     */
    public void post(String url, IHttpClientListener listener) {
        if (httpClient != null) {
            httpClient.post(url, listener);
        }
    }

    /**
     * 调用post请求
     * 
     * @param url 请求地址
     * @param params 参数
     * @param listener 结果监听
     */
    public void post(String url, Map<String, String> params,
            IHttpClientListener listener) {
        if (httpClient != null) {
            httpClient.post(url, params, listener);
        }
    }

    public void post(String url, IHttpEntity params,
                     IHttpClientListener listener) {
        if (httpClient != null) {
            httpClient.post(url, params, listener);
        }
    }

    /**
     * 调用Post请求, 只有body内容
     * 
     * @param url 请求地址
     * @param body 请求体 (json)
     * @param listener 结果监听
     */
    public void post(String url, String body, IHttpClientListener listener) {
        if (httpClient != null) {
            httpClient.post(url, body, listener);
        }
    }

    /**
     * 发起get请求
     * 
     * @param url 请求地址
     * @param listener 结果监听
     */
    public void get(String url, IHttpClientListener listener) {
        if (httpClient != null) {
            httpClient.get(url, listener);
        }
    }

    /**
     * 发起get请求
     * 
     * @param url 请求地址
     * @param params 请求参数
     * @param listener 结果监听
     */
    public void get(String url, Map<String, String> params,
            IHttpClientListener listener) {
        if (httpClient != null) {
            httpClient.get(url, params, listener);
        }
    }

    /**
     * 释放http资源
     */
    public void destroy() {
        // 同步模式下没有线程池
        if (executor != null) {
            // Interrupts running requests and drops queued ones; those listeners may never be
            // called. The executor is kept, so requests after destroy will be rejected by it.
            executor.shutdownNow();
        }
    }

    public void post(String url, Map<String, String> params, Map<String, String> headers, IHttpClientListener listener) {
        if (httpClient != null) {
            httpClient.post(url, params, headers, listener);
        }
    }
}
