package org.valbenix.commons.service;

import java.io.IOException;

import org.valbenix.commons.httpclient.HttpExecutor;
import org.valbenix.commons.httpclient.HttpExecutorHttpClientImpl;
import org.valbenix.commons.spring.security.AamcUserDetails;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.remoting.httpinvoker.HttpComponentsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * OpenSSO user authentication at the http layer running up a user via spring remoting
 * @deprecated
 */
@Deprecated
public class AuthenticationCommonsHttpInvokerRequestExecutor extends
		HttpComponentsHttpInvokerRequestExecutor {
	
	/** The OPEN SSO cookie name. */
	public static String OPEN_SSO_COOKIE_NAME = "iPlanetDirectoryPro";
	
	
	/**
	 * Logger.
	 */
	public static Log logger =  LogFactory.getLog(AuthenticationCommonsHttpInvokerRequestExecutor.class);


	/**
	 * Default constructor. 
	 */
	public AuthenticationCommonsHttpInvokerRequestExecutor() {
		// No client is passed up, so the parent's own default HttpClient is used.
		logger.info("Registering Default HTTP Client with Executor");
	}
	
	/**
	 * Autowired constructor for httpExecutor 
	 */
	@Autowired(required=false)
	public AuthenticationCommonsHttpInvokerRequestExecutor(@Qualifier("httpExecutor")  HttpExecutor httpExecutor) {
		// The executor must be an HttpExecutorHttpClientImpl or construction fails with
		// ClassCastException. A null executor fails here too.
		super(createClient(httpExecutor));
		// Safe to dereference only because createClient has already used the executor.
		logger.info("Registering HttpExecutor with Executor: " + httpExecutor.getClass().getCanonicalName() );
	}
	
	/**
	 * Paint the connectionManager into the DefaultHttpClient builder and return instance.
	 * @param executor 
	 * @return the resulting HttpClient
	 */
	private static HttpClient createClient(HttpExecutor executor) {
		ClientConnectionManager cm = ((HttpExecutorHttpClientImpl) executor).getConnectionManager();
		// The new client shares the executor's connection manager, so both draw on the same pool
		// and shutting one down affects the other.
		return new DefaultHttpClient(cm);
	}

	/**
	 * Perform a HTTP POST on the given HttpClient and HttpPost and return the response.
	 * if we have OpenSSO details, we set the cookie in the request header and disable the cookie policy
	 *
	 * @see org.springframework.remoting.httpinvoker.HttpComponentsHttpInvokerRequestExecutor#executeHttpPost
	 *  (org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration, org.apache.http.client.HttpClient, org.apache.http.client.methods.HttpPost)
	 */
	@Override
	protected HttpResponse executeHttpPost(HttpInvokerClientConfiguration config,
			HttpClient httpClient, HttpPost httpPost) throws IOException {

		// get the current security context
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		// The principal is read from the current thread's security context. When it is not
		// AamcUserDetails the POST goes out unchanged. Otherwise cookie handling is switched off
		// so stored cookies are not added beside the hand-built SSO cookie. A null token is sent
		// as the text "null".
		AamcUserDetails aamcDetails = null;
		// if we have an auth principal that is of type AamcUserDetails
		if (auth != null && auth.getPrincipal() instanceof AamcUserDetails) {
			// cast the principal (that is the details) to the resulting implementation and store
			aamcDetails = (AamcUserDetails) auth.getPrincipal();
		}
		
		// if our authentication object was found
		if (aamcDetails != null) {
			
			// disable the cookie policy
			httpPost.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.IGNORE_COOKIES);
			
			// add the SSO token cookie header
			httpPost.addHeader("Cookie", OPEN_SSO_COOKIE_NAME + "=" + aamcDetails.getSsoToken());
		}
		
		// delegate back to the parent
		return super.executeHttpPost(config, httpClient, httpPost);
	}
}
