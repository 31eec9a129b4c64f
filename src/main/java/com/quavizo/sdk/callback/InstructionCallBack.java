/*
 * Agreement dialog result: agreeing gives success, disagreeing gives cancel.
 */
package com.quavizo.sdk.callback;

public interface InstructionCallBack {

    void onInstructionSuccess();

    void onInstructionFailure(String msg);

    void onInstructionCancel();
}
