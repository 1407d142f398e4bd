/*
 * Immutable record of one HTTP response, filled once by the constructor. Callers read the status
 * and body, checking the status first, since a failed request leaves the body null.
 */
package com.soltevo.oci.cache.client;

/**
 * Status, content type, body and charset of one HTTP response; the body is null for non-2xx
 * statuses.
 */
public class ResponseObject {

    private final int status;
    private final String mimeType;
    private final String body;
    private final String charset;

    public ResponseObject(int status, String mimeType, String body, String charset) {
        this.status = status;
        this.mimeType = mimeType;
        this.body = body;
        this.charset = charset;
    }

    public int getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }

}
