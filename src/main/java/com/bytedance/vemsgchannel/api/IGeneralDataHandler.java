/*
 * Receives the reply to a general data request as an error code plus data.
 */
package com.bytedance.vemsgchannel.api;

public interface IGeneralDataHandler {
    static final int ERROR_CODE_SUCCESS = 0;
    static final int ERROR_CODE_FAILED_INVALID_CMD = 1;
    static final int ERROR_CODE_FAILED_NO_CONNECTION = 2;

    void onGeneralDataBack(int errorCode, String data);
}
