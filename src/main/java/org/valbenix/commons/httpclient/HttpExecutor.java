package org.valbenix.commons.httpclient;

import java.io.InputStream;
import java.util.Map;

/**
 * HTTP Executor Interface.
 */
public interface HttpExecutor {
    /**
     * executes a request to url with provided parameters.
     *
     * @param url to retrieve
     * @param params parameters to pass to the url.
     * @return the response content
     */
    Response execute(String url, Map<String, String> params) throws Exception;

    /**
     * executes a request to url with provided parameters.
     *
     * @param url to retrieve
     * @param params parameters to pass to the url.
     * @return the response stream
     */
    InputStream stream(String url, Map<String, String> params) throws Exception;

    /**
     * Counts leased plus idle pooled connections.
     */
    int getConnectionsInPool();
}
