package com.dralelin.sdk.utils;

public class AimiStringUtils {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 0 for null or a value that is not an integer, e.g. "3" gives 3 and "abc" gives 0.
     */
    public static int str2Int(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
