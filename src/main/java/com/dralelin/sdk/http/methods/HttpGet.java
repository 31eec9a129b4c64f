/*
 * Sends a GET request, with optional query parameters appended to the URL and optional headers,
 * and returns the response body as a string. Headers can be passed in or added one by one before
 * execute(), which opens a fresh connection on each call with 30-second connect and read timeouts.
 * Exceptions are caught and logged, and both a failure and any status other than 200 give null.
 */
package com.dralelin.sdk.http.methods;

import android.text.TextUtils;
import android.util.Log;

import com.dralelin.sdk.http.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpGet {
    private final String url;
    private final Map<String, String> params;
    private Map<String, String> headers;

    public HttpGet(String url) {
        this.url = url;
        this.params = null;
    }

    public HttpGet(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
    }

    public HttpGet(String url, Map<String, String> params, Map<String, String> headers) {
        this(url, params);
        this.headers = headers;
    }

    /**
     * Skips a null or empty name or value, creates the map on first use, and replaces any earlier
     * value stored under the same name.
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
            String query = HttpUtils.format(params, "UTF-8");
            String url = this.url;
            if (query != null) {
                if (!url.contains("?")) {
                    url += "?";
                } else if (!url.endsWith("&")) {
                    url += "&";
                }
                url += query;
            }
            // HTTPS URLs get the helper's SSL setup before the connection is opened.
            if (url.startsWith("https")) {
                HttpUtils.appendDefaultSSLConfig();
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            // A GET sends no body; with output on, Android's connection would send a POST.
            connection.setDoOutput(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (headers != null && !headers.isEmpty()) {
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, headers.get(key));
                }
            }

            // Reading the response code sends the request; only status 200 yields a body.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = HttpUtils.parseHttpResponse(connection.getInputStream());
            } else {
                // The logged URL is the one given at construction, without the appended query.
                Log.e("MTZXSDK", "get connection failed. code:"
                        + connection.getResponseCode() + "\nurl:" + this.url);
            }
        } catch (Exception e) {
            Log.e("MTZXSDK", "HttpGet Exception", e);
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e("MTZXSDK", "HttpGet connection. disconnect Exception", e);
                }
            }
        }
        return result;
    }
}
