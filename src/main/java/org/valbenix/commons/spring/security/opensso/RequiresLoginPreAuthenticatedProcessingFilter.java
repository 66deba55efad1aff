package org.valbenix.commons.spring.security.opensso;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.valbenix.commons.spring.security.AamcUserDetails;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Sometime you want to ensure the user is logged in every time a webpage
 * is served. This filter does that while still taking advantage of security
 * context for storage.
 */
public class RequiresLoginPreAuthenticatedProcessingFilter extends OpenSSOPreAuthenticatedProcessingFilter {
    private static Log logger = LogFactory.getLog(RequiresLoginPreAuthenticatedProcessingFilter.class);

    protected String REQUIRES_LOGIN_APP_NAME = "requires_login_application";

    /**
     * Forces a fresh login: if there is no authentication and the session has
     * not been marked yet, any existing SSO token is logged out and the session
     * is marked before the OpenSSO filter processing runs.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        if (logger.isDebugEnabled()) {
            logger.debug("Login Required PreAuthentication Check");
        }

        /* 
         * The "requires_login_application" session attribute marks that this session
         * has already been forced through a login. When the token changes for the
         * current authentication, the security context is cleared and the attribute
         * is removed so the login is forced again.
         */

        // get relevant objects:
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        HttpSession session = ((HttpServletRequest) request).getSession();

        // The token and app code are read before any context clearing, so both the token-change
        // check and the logout below use the same token value.
        String token = checkSession((HttpServletRequest) request);
        String appCode = getAppCode((HttpServletRequest) request);
        
        if (auth != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Authentication is not null: " + auth);
            }
            
            // This assumes the principal is an AamcUserDetails. Any other principal type makes
            // this cast throw a ClassCastException.
            if (checkTokenChange((AamcUserDetails)auth.getPrincipal(), token, appCode)) {
                // clear context and let the session attribute go away:
                SecurityContextHolder.clearContext();
                session.removeAttribute(REQUIRES_LOGIN_APP_NAME);
                // This re-reads the authentication after clearing it, so auth becomes null and the
                // forced-login branch below runs on the same request.
                auth = SecurityContextHolder.getContext().getAuthentication();
            }
        }

        // The session marker makes the forced login happen once per session: only the first
        // unauthenticated request logs out an existing token.
        if (auth == null && session.getAttribute(REQUIRES_LOGIN_APP_NAME) == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Security Context is Null and Session attribute not available");
            }
            
            if(token != null) {
                // security context is null and we have a token. We need to kill this token:
                
                if (logger.isDebugEnabled()) {
                    logger.debug("User has already logged into an aamc service, will invalidate the existing token");
                }
                
                // The existing SSO token is logged out so the user must sign in again, even if
                // they already have an SSO session.
                getOpenSSORestOperations().logout(token);
            }

            // The marker is set before super.doFilter runs, so the authentication that follows in
            // this session is not undone by a second logout.
            session.setAttribute(REQUIRES_LOGIN_APP_NAME, 1);
        }

        // now do OpenSSO Filter process:
        super.doFilter(request, response, chain);
    }
}
