package org.valbenix.commons.security.provider;

import org.valbenix.commons.spring.security.AamcUserDetails;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Gives the signed-in user of the current security context to the classes that call other
 * services on the user's behalf.
 */
@Component("aamcUserDetailsProvider")
public class AamcUserProvider {

	/**
	 * @return the wamId of the current {@link AamcUserDetails} principal, or null when there is none
	 */
	public String getWamId() {
		// Reads the context of the current thread under the default holder strategy. A call made
		// on another thread sees no user.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// A missing authentication, a null principal, an anonymous principal or any other
		// principal type all give null instead of a cast failure.
		if (auth != null && auth.getPrincipal() instanceof AamcUserDetails) {
			return ((AamcUserDetails) auth.getPrincipal()).getWamId();
		}
		return null;
	}
}
