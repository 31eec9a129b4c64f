package com.quavizo.sdk.callback;

/**
 * Marker for the callbacks a channel page reports its result to (login, pay, exit).
 */
public interface SDKCallBack {
}
