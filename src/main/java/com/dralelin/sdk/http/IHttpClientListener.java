package com.dralelin.sdk.http;

/**
 * @Description: 请求结果回调
 */
public interface IHttpClientListener {
    /**
     * 调用成功，获取到返回值,  成功的情况
     * 
     * @param result 返回内容
     */
    void onSuccess(String result);

    /**
     * 调用失败时调用
     */
    void onFail();
}
