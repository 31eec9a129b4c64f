/*
 * Encodes a string into bytes once, at construction, with the given charset, and serves those
 * bytes as a request body whose content type names both the MIME type and the charset.
 */
package com.dralelin.sdk.http.entity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class StringEntity implements IHttpEntity {
    private final byte[] content;
    private final String contentType;

    public StringEntity(String content) throws UnsupportedEncodingException {
        // With no charset given, the text is encoded as UTF-8 and labeled text/plain.
        this(content, "UTF-8");
    }

    public StringEntity(String content, String charset) throws UnsupportedEncodingException {
        this(content, "text/plain", charset);
    }

    public StringEntity(String content, String mimeType, String charset) throws UnsupportedEncodingException {
        if (content == null) {
            throw new IllegalArgumentException("content may not be null");
        } else {
            this.content = content.getBytes(charset);
            // A null MIME type is labeled text/plain; for example, mimeType "application/json"
            // with charset "UTF-8" gives "application/json; charset=UTF-8".
            this.contentType = (mimeType == null ? "text/plain" : mimeType) + "; charset=" + (charset == null ? "UTF-8" : charset);
        }
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(this.content);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(this.content);
        out.flush();
    }

    @Override
    public String getContentType() {
        return this.contentType;
    }

    @Override
    public String toString() {
        // The bytes are always decoded as UTF-8, whatever charset encoded them.
        return new String(this.content, StandardCharsets.UTF_8);
    }
}
