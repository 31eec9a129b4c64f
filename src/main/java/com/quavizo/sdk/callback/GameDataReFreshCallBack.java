/*
 * Result of reFreshGameData's post, with failureOf's text on failure.
 */
package com.quavizo.sdk.callback;

public interface GameDataReFreshCallBack {

    void reFreshOk();

    void reFreshFailure(String msg);
}
