/*
 * Outcome of the login page; login before init gives onLoginFailure.
 */
package com.quavizo.sdk.callback;

public interface LoginCallBack extends SDKCallBack {

    void onLoginSuccess(String username, String sign, int age, String phone, String token);

    void onLoginFailure(String msg);

    void onLoginCancel();
}
