package org.valbenix.commons.service;

import org.valbenix.commons.spring.security.AamcUserDetails;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Simple implementation of the {@link org.springframework.security.core.userdetails.AuthenticationUserDetailsService}
 * interface for the pre-authenticated scenario, returning the principal of the token as the user details.
 * Note that we do not make a call to the privileges service and get the associated GrantedAuthorities.
 */
public class ServiceAppWamIdHeaderUserDetailsService implements
        			AuthenticationUserDetailsService<Authentication> {

	/**
	 * Logger for ServiceAppWamIdHeaderUserDetailsService.
	 */
	private static Log logger = LogFactory.getLog(ServiceAppWamIdHeaderUserDetailsService.class);

	/**
	 * Generates a <code>UserDetails</code> object based on the
	 * <tt>Authentication</tt> object passed in.
	 * 
	 * @param token Authentication
	 * @return UserDetails
	 * @throws UsernameNotFoundException
	 *             if no user details can be found for the given
	 *             authentication token
	 */
	public UserDetails loadUserDetails(final Authentication token)
			throws UsernameNotFoundException {
		if (token != null)
		{
			// The principal must be AamcUserDetails, as built by the header filter; any other type
			// throws ClassCastException.
			AamcUserDetails userDetails = (AamcUserDetails) token.getPrincipal();
			if(logger.isDebugEnabled()) {
				logger.debug("Returning pre authenticated user details" + userDetails.getUsername());
			}
			// Returned as is, with the authorities the filter loaded. No lookup is made here.
			return userDetails;
		}
		// A null token yields null, not an exception.
		return null;
	}
}
