/*
 * Wraps a byte array, or a slice of one given by offset and length, as a request body that can be
 * streamed out or read back, along with its content type.
 */
package com.dralelin.sdk.http.entity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayEntity implements IHttpEntity {
    private final byte[] data;
    private final int offset;
    private final int length;
    private final String contentType;

    public ByteArrayEntity(byte[] data) {
        // With no content type given, the body is labeled form-urlencoded.
        this(data, "application/x-www-form-urlencoded");
    }

    public ByteArrayEntity(byte[] data, String contentType) throws IllegalArgumentException {
        this(data, 0, data.length, contentType);
    }

    public ByteArrayEntity(byte[] data, int offset, int length, String contentType) {
        if (data == null) {
            throw new IllegalArgumentException("data may be not null");
        } else if (offset >= 0 && offset <= data.length && length >= 0) {
            int end = offset + length;
            // The slice must end inside the array, so offset 4 with length 7 gives 11 and is
            // rejected; end >= 0 catches an offset + length that overflows int.
            if (end >= 0 && end <= data.length) {
                // The array reference is kept as given, so later changes to it show up in the
                // body.
                this.data = data;
                this.offset = offset;
                this.length = length;
                this.contentType = contentType;
            } else {
                throw new IndexOutOfBoundsException("offset: " + offset + " len: " + length + " data.length: " + data.length);
            }
        } else {
            throw new IndexOutOfBoundsException("offset: " + offset + " len: " + length + " data.length: " + data.length);
        }
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(this.data, this.offset, this.length);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(this.data, this.offset, this.length);
        out.flush();
    }

    @Override
    public String getContentType() {
        return this.contentType;
    }
}
