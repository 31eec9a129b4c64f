/*
 * Outcome of the pay page; pay before init gives onPayFailure.
 */
package com.quavizo.sdk.callback;

public interface PayCallBack extends SDKCallBack {

    void onPaySuccess(String msg);

    void onPayFailure(String msg);

    void onPayCancel();
}
