/*
 * Base for key-value records: subclasses keep every string property in one shared, mutable
 * HashMap.
 */
package com.dralelin.sdk.base;

import java.util.HashMap;

public class AimiDataBase {

    private HashMap<String, String> dataMap =new HashMap<>();

    public HashMap<String, String> getDataMap() {
        return dataMap;
    }

}
