package com.dralelin.sdk.utils;

public class AimiArrays {

    /**
     * True when one element equals value; a null array contains nothing.
     */
    public static boolean contain(String[] array, String value) {
        if (array == null) {
            return false;
        }
        for (String item : array) {
            if (item == null ? value == null : item.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
