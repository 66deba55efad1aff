package org.valbenix.commons.httpclient;

/**
 * Result of an {@link HttpExecutor} request: the response body and its headers.
 */
public class Response {
    /**
     * Both fields stay null until set. The getters hand out these same arrays, not copies, so
     * callers share them.
     */
    private byte[] data;
    private ResponseHeader[] headers;

    /**
     * @return the response body
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @param data the response body
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * @return the response headers, in the order the server sent them
     */
    public ResponseHeader[] getHeaders() {
        return headers;
    }

    /**
     * @param headers the response headers
     */
    public void setHeaders(ResponseHeader[] headers) {
        this.headers = headers;
    }
}
