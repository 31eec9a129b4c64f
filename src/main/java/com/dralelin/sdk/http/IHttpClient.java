package com.dralelin.sdk.http;

import com.dralelin.sdk.http.entity.IHttpEntity;

import java.util.Map;

/**
 * @Description: http请求接口
 */
public interface IHttpClient {
    /**
     * 发起get请求
     *
     * @param url 请求地址
     * @param listener 结果监听
     */
    void get(String url, IHttpClientListener listener);

    /**
     * 发起get请求
     *
     * @param url 请求地址
     * @param params 请求参数
     * @param listener 结果监听
     */
    void get(String url, Map<String, String> params,
             IHttpClientListener listener);

    /**
     * 调用post请求, 不带参数
     *
     * @param url
     *            请求地址
     */
    void post(String url, IHttpClientListener listener);

    /**
     * 调用post请求
     *
     * @param url
     *            请求地址
     * @param params
     *            参数
     * @param listener
     *            结果监听
     */
    void post(String url, Map<String, String> params,
              IHttpClientListener listener);

    /**
     * 调用Post请求, 含参数/请求头
     * @param url 接口地址
     * @param params 接口参数
     * @param headers 请求头参数
     * @param listener 接口回调结果监听
     */
    void post(String url, Map<String, String> params, Map<String, String> headers, IHttpClientListener listener);

    /**
     * Body taken from an IHttpEntity rather than a map or raw string.
     */
    void post(String url, IHttpEntity params,
              IHttpClientListener listener);
    /**
     * 调用Post请求, 只有body内容
     *
     * @param url
     *            请求地址
     * @param body
     *            请求体 (json)
     * @param listener
     *            结果监听
     */
    void post(String url, String body, IHttpClientListener listener);

    /**
     * 全局loading标志
     *
     * @return 当前请求是否处于等待过程中
     */
     boolean isWaiting();

}
