package org.valbenix.commons.spring.security.rememberme;

import java.util.ArrayList;
import java.util.List;

import org.valbenix.commons.security.opensso.SsoUser;
import org.valbenix.commons.spring.security.AamcUserDetails;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.dao.DataAccessException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.util.Assert;

/**
 * Spring Security Service that uses an injectable AamcRememberMeRestOperations
 * bean to turn a remember me token into an AamcUserDetails object.
 */
public class AamcRememberMeUserDetailsService implements InitializingBean, UserDetailsService {
    private static Log logger = LogFactory.getLog(AamcRememberMeUserDetailsService.class);

    /**
     * This field has package-private access, so it can be set by classes in the same package as
     * well as through the setter.
     */
    AamcRememberMeRestOperations rememberMeRestOperations;

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(rememberMeRestOperations, "Remember Me Rest Operations is required");
    }

    /** 
     * Uses a token to lookup the SsoUser associated to the token.
     * 
     * @param token representing a token for remember me
     * @returns UserDetails once the token is validated
     * @throws UsernameNotFoundException
     * @throws DataAccessException
     */
    
    @Override
    public UserDetails loadUserByUsername(String token) throws UsernameNotFoundException,
            DataAccessException {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Loading attributes for remember me token");
        }

        // A rejected token surfaces as RememberMeAuthenticationException, not
        // UsernameNotFoundException.
        SsoUser ssoUser = rememberMeRestOperations.getAttributes(token);

        if (logger.isDebugEnabled()) {
            // This dereferences ssoUser, so a null result from getAttributes throws a
            // NullPointerException here, but only when debug logging is enabled.
            logger.debug("Found user associated with token, loading attributes for: "
                    + ssoUser.getUsername());
        }

        //TODO: Implement authorities using attribute mapping
        List<GrantedAuthority> grantedAuthorities = new ArrayList<GrantedAuthority>();
        AamcUserDetails userDetails = new AamcUserDetails(ssoUser, grantedAuthorities);
        if (logger.isDebugEnabled()) {
            logger.debug("RM created UserDetail Object: " + userDetails);
        }

        return userDetails;
    }

    /* Getters and Setters */
    
    public AamcRememberMeRestOperations getRememberMeRestOperations() {
        return rememberMeRestOperations;
    }

    public void setRememberMeRestOperations(AamcRememberMeRestOperations rememberMeRestOperations) {
        this.rememberMeRestOperations = rememberMeRestOperations;
    }
}
