package com.dralelin.sdk.http.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpUtils {

    private static boolean sslConfigured;

    /**
     * URL-encoded "k=v&k2=v2" in the map's order; null for a null or empty map. A null value goes
     * out as "null", the text the gate signatures count for it; a null key throws.
     */
    public static String format(Map<String, String> params, String charset)
            throws UnsupportedEncodingException {
        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), charset));
        }
        return sb.toString();
    }

    /**
     * Sets, once, a TLS socket factory with the platform's own trust store and key managers as the
     * default for https connections.
     */
    public static synchronized void appendDefaultSSLConfig() {
        if (sslConfigured) {
            return;
        }
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            sslConfigured = true;
        } catch (GeneralSecurityException e) {
            Log.e("MTZXSDK", "TLS setup failed", e);
        }
    }

    /**
     * The whole response body as UTF-8 text; the stream is closed.
     */
    public static String parseHttpResponse(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
