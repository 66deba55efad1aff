/*
 * Answers any request that needs authentication with a bare 401 Unauthorized error instead of
 * redirecting to a login page.
 */
package org.valbenix.commons.spring.security.opensso;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class HTTP401PreAuthenticatedProcessingFilterEntryPoint implements AuthenticationEntryPoint, InitializingBean {

	@Override
	public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException)
			throws IOException, ServletException {
		// sendError commits the response, so nothing can be written to it after this call.
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}

	/**
	 * There are no properties to check, so the initialization callback does nothing.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
	}
	
}
