/*
 * Sends a POST request and returns the response body as a string, with the body taken from an
 * entity, form-encoded from a parameter map, or passed as JSON text to execute(String). Headers
 * can be passed in or added before execution; each execute call opens its own connection, sets
 * 30-second timeouts, writes the body and reads the response only when the status is 200.
 * Exceptions and other statuses are logged to the system log and, through AimiLogToFileUtil, to a
 * file, and null is returned.
 */
package com.dralelin.sdk.http.methods;

import android.text.TextUtils;
import android.util.Log;

import com.dralelin.sdk.http.entity.IHttpEntity;
import com.dralelin.sdk.http.entity.UrlEncodedFormEntity;
import com.dralelin.sdk.http.utils.HttpUtils;
import com.dralelin.sdk.utils.AimiLogToFileUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpPost {
    private final String url;
    /**
     * Not final, because the map constructor may leave it null when encoding fails.
     */
    private IHttpEntity entity;
    private Map<String, String> headers;

    public HttpPost(String url) {
        this.url = url;
        this.entity = null;
        this.headers = null;
    }

    public HttpPost(String url, IHttpEntity entity) {
        this.url = url;
        this.entity = entity;
        this.headers = null;
    }

    public HttpPost(String url, IHttpEntity entity, Map<String, String> headers) {
        this(url, entity);
        this.headers = headers;
    }

    /**
     * Builds a UTF-8 form body from the pairs; if that throws, the entity stays null and the
     * request is sent with no body.
     */
    public HttpPost(String url, Map<String, String> params) {
        this.url = url;
        if (params != null) {
            try {
                entity = new UrlEncodedFormEntity(params);
            } catch (Exception e) {
                Log.e("MTZXSDK", "HttpPost URL encode parameter pairs exception.", e);
                AimiLogToFileUtil.writeLog("MTZXSDK", "HttpPost URL encode parameter pairs exception." + e.toString());
            }
        }
    }

    /**
     * Skips a null or empty name or value, and a repeated name replaces the old value.
     */
    public void addHeader(String name, String value) {
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
            if (headers == null) {
                headers = new HashMap<String, String>();
            }
            if (headers.containsKey(name)) headers.remove(name);
            headers.put(name, value);
        }
    }

    public String execute() {
        String result = null;
        HttpURLConnection connection = null;
        try {
            if (url.startsWith("https")) {
                HttpUtils.appendDefaultSSLConfig();
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // The content type is set before the custom headers, so a Content-Type entry in the
            // map replaces it; without an entity the form type is still sent.
            connection.setRequestProperty("Content-Type", entity == null ? "application/x-www-form-urlencoded" : entity.getContentType());
            if (headers != null && !headers.isEmpty()) {
                for (String key : headers.keySet()) {
                    // Each header value is URL-encoded as UTF-8 before it is set, so a value "a b"
                    // is sent as "a+b".
                    connection.setRequestProperty(key, URLEncoder.encode(headers.get(key), "UTF-8"));
                }
            }

            // The body must be written before getResponseCode, which completes the request; the
            // entities here flush the stream without closing it.
            if (entity != null) entity.writeTo(connection.getOutputStream());

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = HttpUtils.parseHttpResponse(connection.getInputStream());
            } else {
                Log.e("MTZXSDK", "HttpPost http post connection failed. code:"
                        + connection.getResponseCode() + "\nurl:" + this.url);
                AimiLogToFileUtil.writeLog("MTZXSDK", "HttpPost http post connection failed. code:"
                        + connection.getResponseCode() + "\nurl:" + this.url);
            }
        } catch (Exception e) {
            Log.e("MTZXSDK", "HttpPost HttpPost Exception", e);
            AimiLogToFileUtil.writeLog("MTZXSDK", "HttpPost HttpPost Exception：" + e.toString());
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e("MTZXSDK", "HttpPost connection. disconnect Exception", e);
                    AimiLogToFileUtil.writeLog("MTZXSDK", "HttpPost connection. disconnect Exception：" + e.toString());
                }
            }
        }
        return result;
    }

    /**
     * Posts the given text as application/json, ignoring any entity held by this object; a null
     * json sends no body.
     */
    public String execute(String json) {
        String result = null;
        HttpURLConnection connection = null;
        try {
            if (url.startsWith("https")) {
                HttpUtils.appendDefaultSSLConfig();
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json");
            if (headers != null && !headers.isEmpty()) {
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, URLEncoder.encode(headers.get(key), "UTF-8"));
                }
            }
            if (json != null) {
                // Try-with-resources closes the output stream after writing, before the response
                // is read.
                try (OutputStream os = connection.getOutputStream()) {
                    // The string is encoded with the platform default charset.
                    byte[] input = json.getBytes();
                    os.write(input, 0, input.length);
                }
            }
            // As in execute(), only status 200 returns the body, and the log entry uses the URL as
            // given.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = HttpUtils.parseHttpResponse(connection.getInputStream());
            } else {
                Log.e("MTZXSDK", "http post connection failed. code:"
                        + connection.getResponseCode() + "\nurl:" + this.url);
                AimiLogToFileUtil.writeLog("MTZXSDK", "http post connection failed. code:"
                        + connection.getResponseCode() + "\nurl:" + this.url);
            }
        } catch (Exception e) {
            Log.e("MTZXSDK", "HttpPost Exception", e);
            AimiLogToFileUtil.writeLog("MTZXSDK", "HttpPost Exception：" + e.toString());
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e("MTZXSDK", "HttpPost Exception. disconnect Exception", e);
                    AimiLogToFileUtil.writeLog("MTZXSDK", "HttpPost Exception. disconnect Exception：" + e.toString());
                }
            }
        }
        return result;
    }
}
