package org.valbenix.commons.service;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.valbenix.commons.spring.security.AamcUserDetails;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedCredentialsNotFoundException;
import org.springframework.util.Assert;

/**
 * Pre-authentication filter which obtains the pre-authenticated principal from a named request header,
 * loads the authorities for the user and returns the resulting UserDetails object as the principal.
 */
public abstract class AamcRequestHeaderAuthenticationFilter extends AbstractPreAuthenticatedProcessingFilter {

	/**
	 * Logger.
	 */

	private static Log logger = LogFactory	.getLog(AamcRequestHeaderAuthenticationFilter.class);

	/** The principalRequestHeader variable. */
	protected String principalRequestHeader = "AAMCWAMID";

	/** The credentialsRequestHeader variable. */
	protected String credentialsRequestHeader;

	/** The exceptionIfHeaderMissing variable. */
	protected boolean exceptionIfHeaderMissing = true;

	/** The name of the header carrying the application WAM ID. */
	protected String aamcAppId = "APP_WAM_ID";

	/** The userApplication variable. */
	protected String userApplication;

	

	/**
	 * @see org.springframework.security.web.authentication.preauth
	 *      .AbstractPreAuthenticatedProcessingFilter#getPreAuthenticatedPrincipal(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public Object getPreAuthenticatedPrincipal(final HttpServletRequest request) {

		// Get the principal from the header
		String wamId = request.getHeader(principalRequestHeader);

		// If we dont have a principal and we are set to expect one throw a
		// PreAuthenticatedCredentialsNotFoundException
		if (wamId == null && exceptionIfHeaderMissing) {
			// Thrown only when the header is absent and the flag is set. A header that is present
			// but empty is not null, so it passes on as the principal value.
			throw new PreAuthenticatedCredentialsNotFoundException(
					principalRequestHeader + " header not found in request.");
		}

		// Get Application WAM ID
		String appWamId = request.getHeader(aamcAppId);

		// init wamId to use
		String useWamId = null;

		// if we have a numeric value for the App Wam Id
		if (appWamId != null && StringUtils.isNumeric(appWamId)) {
			// use the app Wam Id
			useWamId = appWamId;
		} else {
			// use the default principal
			useWamId = wamId;
		}

		// init the dto
		AamcUserDetails aamcUserDetails = null;
		// The app header wins only when it is all digits; a sign, decimal point or other text
		// falls back to the principal header. Authorities are loaded for useWamId, but the
		// username and WAM ID of the result are always the principal header value, which can be
		// null when the flag is off and only the app header is sent.
		if (useWamId != null) {
			// load granted authorities
			List<GrantedAuthority> authorities = loadGrantedAuthorities(
					useWamId, userApplication);

			// create AamcUserDetails
			aamcUserDetails = new AamcUserDetails(wamId, wamId, authorities);
		}

		// log the principal we found
		if (aamcUserDetails != null && logger.isDebugEnabled()) {
			// Null is returned when neither header supplies an ID; the parent filter then leaves
			// the request unauthenticated.
			logger.debug("Loaded AAMC User Details principal :"
					+ aamcUserDetails.getUsername());
		}

		// return the UserDetails
		return aamcUserDetails;
	}

	/**
	 * @see org.springframework.security.web.authentication.preauth
	 *      .AbstractPreAuthenticatedProcessingFilter#getPreAuthenticatedCredentials(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public Object getPreAuthenticatedCredentials(final HttpServletRequest request) {

		// If we have a credentials header to warrant it, return it
		if (credentialsRequestHeader != null) {
			// With a header name configured, a request without that header gives null credentials.
			return request.getHeader(credentialsRequestHeader);
		}

		// else return N/A
		return "N/A";
	}

	/**
	 * @param wamId
	 *            String
	 * @param userApplication
	 *            String
	 * @return List<GrantedAuthority>
	 */
	public abstract List<GrantedAuthority> loadGrantedAuthorities(
			final String wamId, final String userApplication);

	/**
	 * @param aamcAppId
	 *            the aamcAppId to set
	 */
	public void setAamcAppId(final String aamcAppId) {
		// Not validated, unlike the principal header name.
		this.aamcAppId = aamcAppId;
	}

	/**
	 * Set the name of the request header from which the pre-authenticated principal should be obtained.
	 * 
	 * @param principalRequestHeader
	 *            used to retrieve the principal
	 */
	public void setPrincipalRequestHeader(final String principalRequestHeader) {
		// Rejects null, empty and whitespace-only names with IllegalArgumentException.
		Assert.hasText(principalRequestHeader,
				"principalRequestHeader must not be empty or null");
		this.principalRequestHeader = principalRequestHeader;
	}

	/**
	 * Sets the name of the request header from which the pre-authenticated credentials should be obtained.
	 * 
	 * @param credentialsRequestHeader
	 *            the credentials to set
	 */

	public void setCredentialsRequestHeader(final String credentialsRequestHeader) {
		// Once set, the header name cannot be cleared through this setter, so the "N/A" fallback
		// no longer applies.
		Assert.hasText(credentialsRequestHeader,
				"credentialsRequestHeader must not be empty or null");
		this.credentialsRequestHeader = credentialsRequestHeader;
	}

	/**
	 * Sets if the request header is optional and therefore an exception is not
	 * thrown if it is missing
	 * 
	 * @param exceptionIfHeaderMissing
	 *            if the header is not optional
	 */
	public void setExceptionIfHeaderMissing(boolean exceptionIfHeaderMissing) {
		// When false, a missing principal header lets the request through. It is authenticated
		// only if the app header is numeric.
		this.exceptionIfHeaderMissing = exceptionIfHeaderMissing;
	}

	/**
	 * Simple setter for the user application.
	 * 
	 * @param userApplication
	 *            String
	 */
	public void setUserApplication(final String userApplication) {
		// Passed unchanged as the application code to every authority lookup; null if never set.
		this.userApplication = userApplication;
	}
}
