package org.valbenix.commons.spring.security.opensso;

import org.valbenix.commons.security.opensso.OpenSSORestOperations;
import org.valbenix.commons.security.opensso.SsoUser;
import org.valbenix.commons.spring.security.AamcUserDetails;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.util.Assert;

/**
 * Spring Security Service that uses an injectable OpenSSORestOperations
 * bean to turn the Authentication object into an AamcUserDetails object.
 */
public class OpenSSOUserDetailsService implements AuthenticationUserDetailsService<Authentication>,
        InitializingBean {
    private static Log logger = LogFactory.getLog(OpenSSOUserDetailsService.class);
    private OpenSSORestOperations openSSORestOperations;

    @Override
    public void afterPropertiesSet() throws Exception {
        // This fails at startup rather than on the first login. loadUserDetails has no null guard
        // for the operations bean.
        Assert.notNull(openSSORestOperations, "OpenSSORestOperation is required");
    }

    /**
     * Builds an AamcUserDetails object using the authentication name. The authority based
     * roles will return as NO_AUTHORITIES, it's up to the application to
     * attempt to fetch them or just provide them.
     * 
     * @param authentication
     *            authentication to build the user details from
     * @throws UsernameNotFoundException
     *             if user is not found
     * @return userDetails for the Authentication Object
     */
    @Override
    public UserDetails loadUserDetails(Authentication authentication) throws UsernameNotFoundException {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Loading UserDetails for Authentication object: " + authentication);
        }

        // authentication.getName() is passed as the lookup key. Whatever the REST call returns,
        // including null, is handed unchecked to AamcUserDetails.
        SsoUser ssoUser = openSSORestOperations.getAttributes(authentication.getName());
        
        //TODO: Implement authorities using attribute mapping
        AamcUserDetails userDetails = new AamcUserDetails(ssoUser, AuthorityUtils.NO_AUTHORITIES);
        if (logger.isDebugEnabled()) {
            logger.debug("Created UserDetail Object: " + userDetails);
        }

        return userDetails;
    }

    /* Getters and Setters */

    public OpenSSORestOperations getOpenSSORestOperations() {
        return openSSORestOperations;
    }

    public void setOpenSSORestOperations(OpenSSORestOperations openSSORestOperations) {
        this.openSSORestOperations = openSSORestOperations;
    }
}
