package com.velsator.nextasy.http;

import org.apache.http.HttpStatus;

/**
 * Carries the outcome of one download: status code, mime type and body bytes. The status is -1
 * until it is set.
 */
public class HttpResult {

    private byte[] data = null;
    private int statusCode = -1;
    private String mimeType = null;

    public HttpResult() {}

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    /**
     * True only for a 200 status with a non-empty body; a 404 with a body and a 200 with no body
     * both give false.
     */
    public boolean isSuccess() {
        return ((data != null) && (data.length > 0) && (statusCode == HttpStatus.SC_OK));
    }
}
