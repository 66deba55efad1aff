package org.valbenix.commons.service;

import java.util.List;

import org.valbenix.commons.security.opensso.OpenSSORestOperations;
import org.valbenix.commons.security.opensso.SsoUser;
import org.valbenix.commons.spring.security.AamcUserDetails;
import org.valbenix.commons.spring.security.opensso.OpenSSOAuthenticationDetails;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Class to be used for applications that use the AAMC privileges service
 * (non-REST).
 */
public abstract class ClientUserDetailsService implements
		AuthenticationUserDetailsService<Authentication> {

	private static Log logger = LogFactory.getLog(ClientUserDetailsService.class);

	/** The openSSORestOperations variable. */
	protected OpenSSORestOperations openSSORestOperations;

	/** The userApplication variable. */
	protected String userApplication = null;

	/** The applicationHeaderOverride Boolean. */
	protected Boolean applicationHeaderOverride = false;

	/**
	 * Generates a <code>UserDetails</code> object based on the
	 * <tt>Authentication</tt> object passed in.
	 * 
	 * @param authentication
	 *            The pre-authenticated authentication token
	 * @return AuthenticationUserDetailsService
	 * @throws UsernameNotFoundException
	 *             if no user details can be found for the given
	 *             authentication token
	 */
	@Override
	public UserDetails loadUserDetails(Authentication authentication)
			throws UsernameNotFoundException {

		// Details of any other type fail here with ClassCastException. Only null details reach the
		// check below.
		OpenSSOAuthenticationDetails authDetails = (OpenSSOAuthenticationDetails) authentication.getDetails();
		if( authDetails == null) {
			throw new AccessDeniedException("Error returned when fetching auth details for security context.");
		} 

		// OpenSSO is queried on every call. Nothing here caches the attributes.
		SsoUser ssoUser = openSSORestOperations.getAttributes(authDetails.getSsoToken());
		if( ssoUser == null) {
			throw new RuntimeException("Error returned by openAM when fetching attributes for sso token : " + authDetails.getSsoToken());
		}
		String appCode = userApplication;
		// Unboxed, so a null set through the setter throws NullPointerException here.
		if (applicationHeaderOverride) {
			// When the override is on, the details' app code replaces userApplication even if it
			// is null.
			appCode = authDetails.getAppCode();
		}

		// Authorities are looked up for the OpenSSO user's WAM ID and the chosen app code.
		List<GrantedAuthority> grantedAuthorities = lookupGrantedAuthorities(ssoUser.getWamId(), appCode);

		// create the user details
		AamcUserDetails userDetails = new AamcUserDetails(ssoUser, grantedAuthorities,appCode);
		userDetails.setPayload(userDetails.getPayload());
		return userDetails;
	}

	/**
	 * @param wamId
	 *            Long
	 * @param appCd
	 *            String
	 * @return List<GrantedAuthority>
	 */
	public abstract List<GrantedAuthority> lookupGrantedAuthorities(
			final Long wamId, final String appCd);

	/**
	 * @return the userApplication String
	 */
	public String getUserApplication() {
		// The configured code, which is used only when the header override is off.
		return userApplication;
	}

	/**
	 * @param userApplication
	 *            String
	 */
	public void setUserApplication(final String userApplication) {
		// Null if never set.
		this.userApplication = userApplication;
	}

	/**
	 * Get a reference to the {@link OpenSSORestOperations}.
	 * @return {@link OpenSSORestOperations}
	 */
	public OpenSSORestOperations getOpenSSORestOperations() {
		return openSSORestOperations;
	}

	/**
	 * Set the {@link OpenSSORestOperations}.
	 * @param openSSORestOperations a {@link OpenSSORestOperations} instance.
	 */
	public void setOpenSSORestOperations(
			OpenSSORestOperations openSSORestOperations) {
		// Must be set before the first loadUserDetails call.
		this.openSSORestOperations = openSSORestOperations;
	}

	/**
	 * Get the applicationHeaderOverride.
	 * @return applicationHeaderOverride.
	 */
	public Boolean getApplicationHeaderOverride() {
		// May return null if null was set, which loadUserDetails cannot handle.
		return applicationHeaderOverride;
	}

	/**
	 * Set whether the application code from the auth details overrides the user application.
	 * @param applicationHeaderOverride a Boolean.
	 */
	public void setApplicationHeaderOverride(Boolean applicationHeaderOverride) {
		// Passing null makes loadUserDetails throw NullPointerException.
		this.applicationHeaderOverride = applicationHeaderOverride;
	}
}
