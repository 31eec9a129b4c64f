/*
 * Result of gameRole's post, with failureOf's text on failure.
 */
package com.quavizo.sdk.callback;

public interface GameRoleCallBack {

    void reFreshOk();

    void reFreshFailure(String msg);
}
