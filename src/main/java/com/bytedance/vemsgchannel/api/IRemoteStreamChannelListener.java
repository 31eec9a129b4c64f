/*
 * Receives stream data from a named sender, plus failures and channel closure.
 */
package com.bytedance.vemsgchannel.api;

public interface IRemoteStreamChannelListener {

    void onFailed(int errCode, String msg);

    void onReceiveStream(String from, byte[] buf);

    void onClosed();

}
