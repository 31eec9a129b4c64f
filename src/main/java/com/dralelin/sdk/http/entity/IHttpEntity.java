/*
 * A request body that writes itself out, reads back as a stream and names its content type.
 */
package com.dralelin.sdk.http.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IHttpEntity {

    void writeTo(OutputStream output) throws IOException;

    InputStream getContent();

    String getContentType();
}
