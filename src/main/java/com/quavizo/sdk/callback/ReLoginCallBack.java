/*
 * Hook stored by registerReLoginCallBack and returned by getReLoginCallBack.
 */
package com.quavizo.sdk.callback;

public interface ReLoginCallBack {

    void onReLogin();
}
