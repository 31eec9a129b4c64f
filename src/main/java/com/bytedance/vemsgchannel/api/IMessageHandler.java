/*
 * Callbacks that report initialisation, failures, connection state changes, send results keyed by
 * message id, and incoming text or binary messages.
 */
package com.bytedance.vemsgchannel.api;

public interface IMessageHandler {

    // 消息通道初始化成功回调
    void onInitSuccess();

    // 平台相关操作失败回调
    void onFailed(int errorCode, String errorMsg);

    // 消息通道链路状态改变回调
    void onConnectionStateChanged(int stateCode);

    static final int SEND_RESULT_OK = 0;
    static final int SEND_FAILED_DISCONNECT = 1;
    static final int SEND_FAILED_TIMEOUT = 2;

    // onSendResult 用于通知发送消息结果
    void onSendResult(int resultCode, String mid);

    // 收到文本消息回调
    void onReceivedMessage(String from, VeMessage msg);

    // 收到二进制消息回调
    void onReceivedBinaryMessage(String from, VeBinaryMessage msg);


}
