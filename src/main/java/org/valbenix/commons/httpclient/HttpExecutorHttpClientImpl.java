package org.valbenix.commons.httpclient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.pool.PoolStats;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * HttpExecutor implemented using Apache HttpClient.
 *
 * Once afterPropertiesSet is called, the bean will be available.
 */
@Component("httpExecutor")
public class HttpExecutorHttpClientImpl implements HttpExecutor, InitializingBean, DisposableBean {
    private static Log logger = LogFactory.getLog(HttpExecutorHttpClientImpl.class);

    private PoolingClientConnectionManager cm;

    //Initial delay time for eviction of old connections
    private long initialDelay = 300; //300 seconds
    //Delay between eviction runs
    private long delay = 300; //300 seconds
    //Time in milliseconds before the connection is considered to be idle. Then it will be closed.
    private int maxIdleConnectionTimeout = 120000; //120 seconds
    //The overall number of connections that can be created
    private int maxTotalConnections = 50;
    //Max number of connections per URL/host
    private int defaultMaxConnectionsPerHost = 40;
    private HttpClient httpClient;

    /**
     * Single background thread used only for idle-connection eviction; it must be shut down in
     * destroy.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);


    /**
     * Spring bean initialization
     *
     * @throws Exception if anything goes wrong
     */
    public void afterPropertiesSet() throws Exception {
        //Conn Manager Init
        if (logger.isDebugEnabled()) {
            logger.debug("Initializing Executor: " + this.getClass().getName());
        }
        // Pool limits are read here, so the setters only take effect if called before
        // afterPropertiesSet.
        cm = new PoolingClientConnectionManager();
        cm.setMaxTotal(maxTotalConnections);
        cm.setDefaultMaxPerRoute(defaultMaxConnectionsPerHost);
        // Every request shares this client and its pool; cm is null until this method runs, so
        // earlier calls fail.
        httpClient = new DefaultHttpClient(cm);

        //Start up eviction thread:
        executor.scheduleWithFixedDelay(new IdleConnectionEvictor(), initialDelay, delay, TimeUnit.SECONDS);
    }

    /**
     * Spring bean destruction
     *
     * @throws Exception if anything goes wrong
     */
    public void destroy() throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("Destroying Executor");
        }
        // shutdown lets an in-progress eviction run finish but schedules no more before the pool
        // closes.
        executor.shutdown();

        //Shutdown connection manager
        cm.shutdown();
    }

    /**
     * {@inheritDoc}
     */
    public Response execute(String url, Map<String, String> params) throws Exception {
        // executePost throws the error of a failed post, so the caller gets its real cause.
        HttpResponse httpResponse = executePost(url, params);
        Response resp = new Response();
        //A little iffy here - could cause problems with large responses...
        resp.setData(EntityUtils.toByteArray(httpResponse.getEntity()));
        resp.setHeaders(createResponseHeaders(httpResponse.getAllHeaders()));

        //Consume response content but don't have to do anything
        EntityUtils.consume(httpResponse.getEntity());

        return resp;
    }

    /**
     * Convert headers list to array of response headers
     * @param headers from the response
     * @return an array of response headers
     */
    private ResponseHeader[] createResponseHeaders(Header[] headers) {
        // Header order from the response is preserved, including repeated header names.
        ResponseHeader[] responseHeaders = new ResponseHeader[headers.length];

        for (int i=0; i<headers.length; i++) {
            Header header = headers[i];
            responseHeaders[i] = new ResponseHeader(header.getName(), header.getValue());
        }

        return responseHeaders;
    }

    public int getConnectionsInPool() {
        PoolStats totals = cm.getTotalStats();
        // For example, 3 leased and 5 idle connections report 8.
        return totals.getLeased() + totals.getAvailable();
    }

    public PoolStats getConnectionPoolStats() {
        return cm.getTotalStats();
    }

    /**
     * {@inheritDoc}
     */
    public InputStream stream(String url, Map<String, String> params) throws Exception {
        // The caller owns the stream and must close it fully; until then the connection stays
        // leased and counts against the per-route limit of 40.
        return executePost(url, params).getEntity().getContent();
    }

    /**
     * This wrapper class handles logging out any errors that
     * occur as a result of the Post.
     *
     * @param url the url to post to
     * @param params the parameters to pass
     * @return the raw HttpResponse
     * @throws Exception the error of the post, once it is logged
     */
    protected HttpResponse executePost(String url, Map<String, String> params) throws Exception {
        // Parameters are always sent as a form-encoded POST body, never in the query string.
        if (logger.isDebugEnabled()) {
            logger.debug("Connections in Pool: " + getConnectionsInPool());
        }
        HttpPost postMethod = new HttpPost(url);
        List <NameValuePair> formparams = new ArrayList <>();
        try {
            // A null map sends an empty form body; null values are sent as keys without values.
            if( params != null){
                String[] keyArray = params.keySet().toArray(new String[params.size()]);
                for(int i=0;i<keyArray.length;i++){
                    if (logger.isDebugEnabled()) {
                        logger.debug("Param: " + keyArray[i] +" "+ params.get(keyArray[i]));
                    }
                    formparams.add(new BasicNameValuePair(keyArray[i], params.get(keyArray[i])));
                }
            }

            // convert to UTF-8 URL Encoding
            postMethod.setEntity(new UrlEncodedFormEntity(formparams, "UTF-8"));
            if (logger.isDebugEnabled()) {
                logger.debug("Executing Post for URL: " + postMethod.getURI());
                logger.debug( postMethod.getParams().getParameter("username"));
            }
            // Any failure, including an invalid URL or I/O error, is logged here and thrown on.
            return httpClient.execute(postMethod);
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("Error excuting URL: " + url, e);
            }
            throw e;
        }
    }

    /**
     * Used to run background thread to evict connections.
     */
    private class IdleConnectionEvictor implements Runnable {
        public void run() {

            if (logger.isDebugEnabled()) {
                logger.debug("Closing and Expiring Connections. Open Connections: " + getConnectionsInPool());
            }

            // Expired connections are dropped first, then those idle beyond
            // maxIdleConnectionTimeout (120000 ms by default) are closed.
            cm.closeExpiredConnections();
            //Close connections that have been idle longer than maxIdleConnectionTimeout in milliseconds
            cm.closeIdleConnections(maxIdleConnectionTimeout, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Sets time to wait before the first eviction run
     *
     * @param initialDelay in seconds
     */
    public void setInitialDelay(long initialDelay) {
        // Non-positive values are ignored and the previous setting kept; the same rule applies to
        // all setters below.
        if (initialDelay > 0) {
            this.initialDelay = initialDelay;
        }
    }

    /**
     * Set time between eviction runs
     *
     * @param delay in seconds
     */
    public void setDelay(long delay) {
        if (delay > 0) {
            this.delay = delay;
        }
    }

    /**
     * Sets the maximum number of open connections allowed
     *
     * @param maxTotalConnections number of connections allowed - must be greater than 0
     */
    public void setMaxTotalConnections(int maxTotalConnections) {
        if (maxTotalConnections > 0) {
            this.maxTotalConnections = maxTotalConnections;
        }
    }

    /**
     * Sets the maximum idle time for connections before eviction
     * @param maxIdleConnectionTimeout
     */
    public void setMaxIdleConnectionTimeout(int maxIdleConnectionTimeout) {
        if (maxIdleConnectionTimeout > 0) {
            this.maxIdleConnectionTimeout = maxIdleConnectionTimeout;
        }
    }

    /**
     * Deprecated method - for legacy support
     *
     * @param connectionTimeout
     * @see {@link #setMaxIdleConnectionTimeout}
     */
    @Deprecated
    public void setConnectionTimeout(int connectionTimeout) {
        // The value is an idle timeout in milliseconds, not a connect timeout.
        setMaxIdleConnectionTimeout(connectionTimeout);
    }

    /**
     * Sets the max number of connections for each individual host that can be created
     *
     * @param defaultMaxConnectionsPerHost
     */
    public void setDefaultMaxConnectionsPerHost(int defaultMaxConnectionsPerHost) {
        if (defaultMaxConnectionsPerHost > 0) {
            this.defaultMaxConnectionsPerHost = defaultMaxConnectionsPerHost;
        }
    }

    public ClientConnectionManager getConnectionManager() {
        return cm;
    }
}
