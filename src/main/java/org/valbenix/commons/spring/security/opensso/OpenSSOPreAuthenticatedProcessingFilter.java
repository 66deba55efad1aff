package org.valbenix.commons.spring.security.opensso;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.valbenix.commons.security.opensso.OpenSSORestOperations;
import org.valbenix.commons.spring.security.AamcUserDetails;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;

/**
 * Expects to find the {@link #OPEN_SSO_COOKIE_NAME} {@link Cookie} on the request. The
 * value of the {@link #OPEN_SSO_COOKIE_NAME} cookie will be treated as Token by {@link OpenSSORestOperations}
 * to perform authentication/identification and authorization.
 * 
 * <p>
 * Will provide the resulting user object as a {@link org.springframework.security.core.Authentication}.
 */
public class OpenSSOPreAuthenticatedProcessingFilter extends AbstractPreAuthenticatedProcessingFilter {

	private static Log logger = LogFactory.getLog(OpenSSOPreAuthenticatedProcessingFilter.class);

	public static String OPEN_SSO_COOKIE_NAME = "iPlanetDirectoryPro";

	private OpenSSORestOperations openSSORestOperations;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
	
		if (logger.isDebugEnabled() ) {
			logger.debug("Checking secure context token: " + SecurityContextHolder.getContext().getAuthentication());
			
		}
		
		// If session has been expired or killed then clear authentication
		if (checkSession(((HttpServletRequest) request)) == null) {
			if (SecurityContextHolder.getContext().getAuthentication() != null) {
				SecurityContextHolder.clearContext();
				((HttpServletRequest) request).getSession().invalidate();
			}
			
		} else {
			// Check if a session is logging in for first time or switching from blue to red. Compare
			// application code and token and if different, clear out local authentication to force login again.
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			AamcUserDetails aamcDetails = null; 
			if (auth != null && auth.getPrincipal() instanceof AamcUserDetails) {
				aamcDetails = (AamcUserDetails) auth.getPrincipal();
				String appCode = getAppCode((HttpServletRequest) request);
				if (checkTokenChange(aamcDetails, getToken((HttpServletRequest) request) , appCode)) {
					SecurityContextHolder.clearContext();
				}
				
			}
		}
		// Must run after the clearing above; the parent filter only authenticates again when the
		// context has no authentication.
		super.doFilter(request, response, chain);
	}

	
	/**
	 * Token mismatch is checked first. A request without APP_CODE counts as a change when the
	 * stored appCode is not null.
	 */
	protected boolean checkTokenChange(AamcUserDetails aamcDetails, String token, String appCode) {
		// First check if SSO tokens no longer match
		if (!StringUtils.equals(aamcDetails.getSsoToken(), token)) {
			if (logger.isDebugEnabled()) {
				logger.debug("SsoToken has changed and will be reauthenticated");
			}

			return true;
		}

		// Check if a user is switching from blue to red:
		if (!StringUtils.equals(aamcDetails.getAppCode(), appCode)){
			if (logger.isDebugEnabled()) {
				logger.debug("APP Code has changed to " + appCode + " from " + aamcDetails.getAppCode()
						+ " and will be reauthenticated");
			}

			return true;
		}

		return false;
	}

	/**
	 * @see
	 * org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter#getPreAuthenticatedCredentials
	 * (javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected Object getPreAuthenticatedCredentials(HttpServletRequest request) {

		return getToken(request);
	}

	/**
	 * @see
	 * org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter#getPreAuthenticatedPrincipal
	 * (javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected Object getPreAuthenticatedPrincipal(HttpServletRequest request) {
		// Principal and credentials are both the raw token; a null token means no
		// pre-authentication is attempted.
		return getToken(request);
	}

	public int getOrder() {
		return 0;
	}

	/**
	 * Makes a remote validation call on every request that carries the cookie.
	 * openSSORestOperations must be set before the first request.
	 */
	public String checkSession(HttpServletRequest request) {
		// Check with OpenSSO whether the token from the cookie is still a valid session.
		String token = getToken(request);
		if (token != null && openSSORestOperations.validateSession(token) ) {
				return token;
		}
		
		return null;
	}

	protected String getToken(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();

		if (cookies != null) {

			for (Cookie c : cookies) {
				if (c.getName().equals(OPEN_SSO_COOKIE_NAME)) {

					if (logger.isDebugEnabled()) {
						logger.debug("Found Token in cookie");
					}

					return c.getValue();
				}
			}
		}
		return null;
	}

	protected String getAppCode(HttpServletRequest request) {
		return request.getParameter("APP_CODE");
	}

	public OpenSSORestOperations getOpenSSORestOperations() {
		return openSSORestOperations;
	}

	public void setOpenSSORestOperations(OpenSSORestOperations openSSORestOperations) {
		this.openSSORestOperations = openSSORestOperations;
	}

}
