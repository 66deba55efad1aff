/*
 * Adds identity headers to each outgoing client request through Spring's interceptor chain, then
 * hands it to the next execution step. The user id is read from the provider on every request,
 * while the application id is fixed at construction and its header is skipped when null.
 */
package org.valbenix.commons.spring.rest;

import java.io.IOException;

import org.valbenix.commons.security.provider.AamcUserProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.HttpRequestWrapper;
import org.springframework.util.Assert;

/**
 * Adds the current user's WAM id ("AAMCWAMID") and, when configured, the application's WAM id ("APP_WAM_ID")
 * as headers to the outgoing Http Requests.
 */
public class HeaderHttpRequestInterceptor implements ClientHttpRequestInterceptor {

	private final String appWamId;
	
	private final AamcUserProvider aamcUserDetailsProvider;

	@Autowired
	public HeaderHttpRequestInterceptor (@Qualifier("aamcUserDetailsProvider") AamcUserProvider userInfoService, String appWamId) {
		this.aamcUserDetailsProvider = userInfoService;
		// The field is assigned before the check, but a null provider still fails construction
		// with IllegalArgumentException.
		Assert.notNull(userInfoService, "userInfoService cannot be null!");
		this.appWamId = appWamId;
	}

	@Override
	public ClientHttpResponse intercept(HttpRequest request,
	        byte[] body, ClientHttpRequestExecution execution) throws IOException {

		HttpRequestWrapper requestWrapper = new HttpRequestWrapper(request);
		// String.valueOf turns a null id into the text "null"; add appends a value, keeping any
		// one already set for the same header.
		requestWrapper.getHeaders().add("AAMCWAMID", String.valueOf(aamcUserDetailsProvider.getWamId()));
		if(appWamId != null) {
			requestWrapper.getHeaders().add("APP_WAM_ID", appWamId);
		}
		
		return execution.execute(requestWrapper, body);
	
	}


}
