package org.valbenix.commons.spring.security.rememberme;

import org.valbenix.commons.security.opensso.SsoUser;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationException;
import org.springframework.util.Assert;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Simple rest interface to interact with the RememberMe Services app.
 * 
 * The four methods are used as follows:
 * 
 *  * authenticate:
 *  authenticate a user name with an already validated strongAuthToken.
 *  Returns a token string or throws rememberMeException
 *  
 *  * validateToken
 *  ensure the remember me token is valid.
 *  Returns a token string or throws rememberMeException
 *     
 * removeUserTokens
 * Invalidate all remember me tokens 
 * 
 * getAttributes
 * Returns associated attributes for a single token or throws rememberMeException 
 */

public class AamcRememberMeRestOperations implements InitializingBean {
    private static Log logger = LogFactory.getLog(AamcRememberMeRestOperations.class);

    /**
     * This field is optional. afterPropertiesSet creates a default RestTemplate when none is
     * injected.
     */
    @Autowired(required=false)
    private RestTemplate restTemplate;
    
    /**
     * Base URL (protocol, server, port) that the /rememberme/services-rs paths are appended to.
     */
    @Autowired
    private String servicesUrl;

    /**
     * The {placeholders} are filled in order from the varargs of each RestTemplate call and
     * URI-encoded by RestTemplate. The argument order must match the placeholder order.
     */
    private static final String AUTH_URL = "/rememberme/services-rs/authenticate?userName={userName}&ssoToken={strongAuthToken}";
    private static final String VALIDATE_URL = "/rememberme/services-rs/validateToken?token={token}";
    private static final String INVALIDATE_URL = "/rememberme/services-rs/invalidateToken?token={token}";
    private static final String ATTRIBUTES_URL = "/rememberme/services-rs/getAttributes?token={token}";
    
    /**
     * A 500 from the service means the credentials or token were rejected, not that the service is
     * unreachable. Any other HTTP status is reported as a connection error.
     */
    private static final int FAILED_REST_OP_STATUS_CODE = 500;

    @Override
    public void afterPropertiesSet() throws Exception {
        // This requires a non-empty servicesUrl before the template default is applied. The paths
        // are appended directly to it, so it must have no trailing "/".
        Assert.hasLength(servicesUrl, "No services URL provided for Remember Me Rest Operations");

        if (restTemplate == null) {
            restTemplate = new RestTemplate();
        }
    }

    /**
     * Logs a user in using a userName and an already validated strongAuthToken.
     * 
     * @param userName Name of principal to login.
     * @param strongAuthToken unique string, already validated. 
     * 
     * @return ssoToken created for future validation or null
     * @throws RememberMeAuthenticationException
     */
    
    public String authenticate(String userName, String strongAuthToken)
            throws RememberMeAuthenticationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Authenticating remember me session for user: " + userName);
        }

        try {
            // ssoToken will return as a string.
            // A successful call can still return null if the response body is empty. Callers must
            // handle a null token.
            return restTemplate.postForObject(servicesUrl + AUTH_URL, null, String.class,
                    userName, strongAuthToken);
        } catch (HttpStatusCodeException e) {
            if (e.getStatusCode().value() == FAILED_REST_OP_STATUS_CODE) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Reject remember me authentication, invalid credentials or strongAuthToken");
                }
                throw new RememberMeAuthenticationException("Remember Me Authentication failure.");
            }
            throw new RememberMeAuthenticationException("Error connecting to remember me service" + e.getMessage());
        }
    }

    /**
     * Will check if token is still valid. 
     * 
     * @param token String that we're checking 
     * @return String token that is to be used for future validation or null if invalid.
     * @throws RememberMeAuthenticationException
     */

    public String validateToken(String token) throws RememberMeAuthenticationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Validating provided remember me token");
        }
        
        try {
            return restTemplate.getForObject(servicesUrl + VALIDATE_URL, String.class, token);
        } catch (HttpStatusCodeException e) {
            if (e.getStatusCode().value() == FAILED_REST_OP_STATUS_CODE) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Failed remember me validation, invalid or expired credentials were presented.");
                }
                throw new RememberMeAuthenticationException("Remember Me Authentication failure.");
            }
            throw new RememberMeAuthenticationException("Error connecting to remember me service" + e.getMessage());
        }
    }

    /***
     * Invalidates all associated remember me tokens for a user. Throws an
     * error if the remember me service rejects the call or cannot be reached.
     * 
     * @param token String representing the token associated with the user to invalidate.
     * @throws RememberMeAuthenticationException 
     * @throws HttpServerErrorException
     */

    public void removeUserTokens(String token) throws RememberMeAuthenticationException,
            HttpServerErrorException {
        if (logger.isDebugEnabled()) {
            logger.debug("Invalidating remember me for given token");
        }

        try {
            // This uses an HTTP DELETE on the invalidateToken path. Per its Javadoc, it removes
            // all of the user's tokens, not only the one given.
            restTemplate.delete(servicesUrl + INVALIDATE_URL, token);
        } catch (HttpStatusCodeException e) {
            if (e.getStatusCode().value() == FAILED_REST_OP_STATUS_CODE) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Failed to invalidate remember me token.");
                }
                throw new RememberMeAuthenticationException("Remember Me Authentication failure.");
            }
            throw new RememberMeAuthenticationException("Error connecting to remember me service" + e.getMessage());
        }
    }

    /** 
     * Fetches attributes for a given token. 
     * 
     * @param token String representing the token to get attributes for.
     * @return SsoUser representing the associated user.
     * @throws RememberMeAuthenticationException
     */
    
    public SsoUser getAttributes(String token) throws RememberMeAuthenticationException{
        if (logger.isDebugEnabled()) {
            logger.debug("Fetching attributes for remember me token");
        }

        SsoUser result = null;
        try {
            result = restTemplate
                    .getForObject(servicesUrl + ATTRIBUTES_URL, SsoUser.class, token);

        } catch (HttpStatusCodeException e) {
            if (e.getStatusCode().value() == FAILED_REST_OP_STATUS_CODE) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Failed getAttributes call on Remember Me token.");
                }
                throw new RememberMeAuthenticationException("Remember Me Authentication failure.");
            }
            throw new RememberMeAuthenticationException("Error connecting to remember me service" + e.getMessage());
        }

        // A successful call can still return null if the response body is empty.
        return result;
    }

    /* Getters and Setters */
    
    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public String getServicesUrl() {
        return servicesUrl;
    }

    public void setServicesUrl(String servicesUrl) {
        this.servicesUrl = servicesUrl;
    }
}
