/*
 * A string body made from key-value pairs joined by HttpUtils.format in the given charset and
 * labeled application/x-www-form-urlencoded; UTF-8 is used when no charset is given.
 */
package com.dralelin.sdk.http.entity;

import com.dralelin.sdk.http.utils.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class UrlEncodedFormEntity extends StringEntity {

    public UrlEncodedFormEntity(Map<String, String> pairs) throws UnsupportedEncodingException {
        this(pairs, "UTF-8");
    }

    public UrlEncodedFormEntity(Map<String, String> pairs, String charset) throws UnsupportedEncodingException {
        super(HttpUtils.format(pairs, charset), "application/x-www-form-urlencoded", charset);
    }
}
