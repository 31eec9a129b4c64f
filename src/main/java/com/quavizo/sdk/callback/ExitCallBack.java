/*
 * Exit outcomes; exit calls onExit directly when init hasn't succeeded.
 */
package com.quavizo.sdk.callback;

public interface ExitCallBack extends SDKCallBack {

    void onExit();

    void onCancel();

    void onContinueGame();
}
