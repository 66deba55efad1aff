package org.valbenix.commons.security.opensso;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.util.Assert;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Simple rest interface to interact with the SSO server's identity services.
 *
 *  * validateSession: true while the server holds the token as a live session.
 *  * getAttributes: the user of a token, or an AuthenticationException when the server rejects it.
 *  * logout: ends the session of a token.
 */
public class OpenSSORestOperations implements InitializingBean {
    /**
     * Static, so one logger is shared by all instances.
     */
    private static Log logger = LogFactory.getLog(OpenSSORestOperations.class);

    /**
     * This field is optional. afterPropertiesSet creates a default RestTemplate when none is
     * injected.
     */
    @Autowired(required=false)
    private RestTemplate restTemplate;

    /**
     * Base URL of the SSO server that the /identity paths are appended to.
     */
    private String ssoBaseUrl;

    /**
     * {token} is a URI template variable. RestTemplate fills it from the token argument and
     * encodes it.
     */
    private static final String VALIDATE_URL = "/identity/isTokenValid?tokenid={token}";
    private static final String ATTRIBUTES_URL = "/identity/attributes?subjectid={token}";
    private static final String LOGOUT_URL = "/identity/logout?subjectid={token}";

    /**
     * The body the server answers for a live session.
     */
    private static final String VALID_SESSION = "boolean=true";

    @Override
    public void afterPropertiesSet() throws Exception {
        // A null or empty base URL fails startup with an IllegalArgumentException, before any
        // request is made.
        Assert.hasLength(ssoBaseUrl, "No SSO base URL provided for OpenSSO Rest Operations");

        // A default template is created only when none was injected. Calling setRestTemplate later
        // still replaces it.
        if (restTemplate == null) {
            restTemplate = new RestTemplate();
        }
    }

    /**
     * Checks whether the SSO server still holds the token as a live session.
     *
     * @param token the SSO token
     * @return true when the server answers boolean=true, false otherwise or on an HTTP error status
     */
    public boolean validateSession(String token) {
        try {
            String result = restTemplate.getForObject(ssoBaseUrl + VALIDATE_URL, String.class, token);
            // trim lets a trailing newline in the body still match. A null body counts as an
            // invalid session.
            return result != null && VALID_SESSION.equals(result.trim());
        } catch (HttpStatusCodeException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("SSO token validation failed: " + e.getMessage());
            }
            // An error status from the server reads as "no live session" rather than as a failure.
            return false;
        }
    }

    /**
     * Fetches the attributes of the user of a token.
     *
     * @param token the SSO token
     * @return SsoUser of the token, holding the token itself
     * @throws BadCredentialsException when the server rejects the token
     */
    public SsoUser getAttributes(String token) throws BadCredentialsException {
        try {
            // The body is mapped to SsoUser by the template's message converters. The token is not
            // part of that body.
            SsoUser ssoUser = restTemplate.getForObject(ssoBaseUrl + ATTRIBUTES_URL, SsoUser.class, token);
            // An empty body gives null, which is returned as is, without a token.
            if (ssoUser != null) {
                ssoUser.setToken(token);
            }
            return ssoUser;
        } catch (HttpStatusCodeException e) {
            // The rejection becomes Spring Security's BadCredentialsException, so authentication
            // fails instead of ending in a server error.
            throw new BadCredentialsException("SSO server rejected the token: " + e.getMessage(), e);
        }
    }

    /**
     * Ends the SSO session of a token.
     *
     * @param token the SSO token
     */
    public void logout(String token) {
        if (logger.isDebugEnabled()) {
            logger.debug("Logging out SSO token");
        }
        // The response body is ignored. No exception is caught here, so a failure from the
        // template reaches the caller.
        restTemplate.getForObject(ssoBaseUrl + LOGOUT_URL, String.class, token);
    }

    /* Getters and Setters */

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public String getSsoBaseUrl() {
        return ssoBaseUrl;
    }

    public void setSsoBaseUrl(String ssoBaseUrl) {
        this.ssoBaseUrl = ssoBaseUrl;
    }
}
