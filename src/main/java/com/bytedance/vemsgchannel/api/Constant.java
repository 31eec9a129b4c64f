/*
 * Shared constants for the message channel: protocol version, system command names, send result
 * codes and the roles a peer can take.
 */
package com.bytedance.vemsgchannel.api;

public class Constant {
    // aidl协议版本
    public static final int AIDL_BINARY_VER = 2;
    public static final int sfAidlVer = 2;

    public static final String GENERAL_CMD_GET_EXTRA = "get_extra";
    public static final String GENERAL_CMD_SEND_FILE = "send_file";
    public static final String GENERAL_CMD_CANCEL_FILE = "cancel_file";

    /**
     * Zero means success; the other values name the kind of failure reported to callers.
     */
    public static final int CODE_SEND_SUCCESS = 0;
    public static final int ERROR_CODE_CONNECT_FAILED = 1;
    public static final int ERROR_CODE_SEND_FAILED = 3;
    public static final int ERROR_CODE_NOT_CLOUD_RUNTIME = 4;
    public static final int ERROR_CODE_CONNECT_VERIFY_FAILED = 5;
    public static final int ERROR_CODE_STREAM_INTERRUPTED = 6;
    public static final int ERROR_CODE_MESSAGE_FORMAT = 7;

    public enum Role {
        CLIENT("client"),
        GAME("game"),
        SYSTEM("system");

        public final String desc;

        Role(String desc) {
            this.desc = desc;
        }

        /**
         * Matches the string exactly against each role's desc. An unknown, differently cased or
         * null string yields null, so callers must check the result.
         */
        public static Role who(String role) {
            if (CLIENT.desc.equals(role)) {
                return CLIENT;
            }

            if (GAME.desc.equals(role)) {
                return GAME;
            }

            if (SYSTEM.desc.equals(role)) {
                return SYSTEM;
            }

            return null;
        }
    }

}
