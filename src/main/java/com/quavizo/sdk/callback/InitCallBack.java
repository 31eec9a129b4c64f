/*
 * Result of init; failure carries the server's msg or no-answer text.
 */
package com.quavizo.sdk.callback;

public interface InitCallBack {

    void onInitSuccess();

    void onInitWarning(String msg);

    void onInitFailure(String msg);
}
