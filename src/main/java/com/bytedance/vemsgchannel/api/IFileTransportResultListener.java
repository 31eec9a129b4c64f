/*
 * Callback for file transfer outcomes in both directions, reporting a result code, the file path,
 * an error text and extra options.
 */
package com.bytedance.vemsgchannel.api;

import java.util.Map;

public interface IFileTransportResultListener {
    static final int RESULT_SEND_SUCCESS = 0;
    static final int RESULT_SEND_FAILED = 1;

    static final int FLAG_SENDER_CLOUD_APP = 5;
    static final int FLAG_SENDER_VE_SDK = 6;

    // 文件发送完成回调
    void onSendFileResult(int result, String filePath, String errorMsg, Map<String, String> options);

    void onReceiveFileResult(int result, String filePath, String errorMsg, Map<String, String> options);

}
