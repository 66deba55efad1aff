package org.valbenix.commons.service;

import java.util.List;
import java.util.Map;

import org.valbenix.commons.spring.security.AamcUserDetails;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Class to be used for applications that use the AAMC privileges service
 * (non-REST)
 *
 */
public abstract class ApplicationUserDetailsService implements
                                                    AuthenticationUserDetailsService<Authentication> {

        /**
         * The Application user is using.
         */
        protected String userApplication;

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

                // set userDetails
                if (authentication.getPrincipal() != null
                                && authentication.getPrincipal() instanceof AamcUserDetails) {

                        // cast userDetails
                        AamcUserDetails userDetails = (AamcUserDetails) authentication
                                        .getPrincipal();

                        // get the payload w/i the userDetails
                        Map<String, String> payload = userDetails.getPayload();

                        // init wamId
                        String wamId = null;
                        // if payload is not null and payload has a custom APP_WAM_ID
                        if (payload != null
                                        && payload.get("APP_WAM_ID") != null) {

                                // use payload value
                                wamId = payload
                                                .get("APP_WAM_ID");
                        } else {
                                // else use the wamId passed w/i userDetails
                                wamId = userDetails.getWamId();
                        }

                        // get the granted authorities
                        List<GrantedAuthority> grantedAuthorities = lookupGrantedAuthorities(
                                        wamId, userApplication);

                        // create the user details
                        AamcUserDetails newUserDetails = new AamcUserDetails(
                                        userDetails.getUsername(),
                                        userDetails.getWamId(), grantedAuthorities);
                        // Authorities were looked up for the payload APP_WAM_ID when present, but
                        // the new details keep the original username and WAM ID. The payload is
                        // carried over so a later call makes the same choice.
                        newUserDetails.setPayload(userDetails.getPayload());

                        // The returned object carries fresh authorities. Any principal that is not
                        // AamcUserDetails gets a RuntimeException, not UsernameNotFoundException.
                        return newUserDetails;
                } else {
                        // unrecognized principal, throw a runtime exception
                        throw new RuntimeException(
                                        "Received unrecognized principal object.");
                }
        }

        /**
         * @param wamId
         *            String
         * @param appCd
         *            String
         * @return List<GrantedAuthority>
         */
        public abstract List<GrantedAuthority> lookupGrantedAuthorities(
                        final String wamId, final String appCd);

        /**
         * @return the userApplication String
         */
        public String getUserApplication() {
                // Sent as appCd on every lookup.
                return userApplication;
        }

        /**
         * @param userApplication
         *            String
         */
        public void setUserApplication(final String userApplication) {
                // Null if never set, in which case lookups run with a null application code.
                this.userApplication = userApplication;
        }
}
