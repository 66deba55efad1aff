package org.valbenix.commons.spring.security.rememberme;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.valbenix.commons.spring.security.opensso.OpenSSOGotoUrlBuilder;
import org.valbenix.commons.spring.security.opensso.OpenSSOGotoUrlWriter;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.access.AccessDeniedHandlerImpl;

/**
 * AccessDeniedHandler for remember me authentications. When access is denied
 * to a remember me authenticated user, the response status is set to 403 and
 * the user is redirected to the SSO login url to force a full authentication.
 * The URL is built using ssoBaseUrl, ssoLoginPath and the goto builder
 * parameters. See OpenSSOGotoUrlBuilder for more details.
 * 
 * Any other authentication is handled by the default AccessDeniedHandlerImpl.
 */
public class AamcRememberMeAccessDeniedHandler extends AccessDeniedHandlerImpl {

    private AuthenticationTrustResolver authenticationTrustResolver = new AuthenticationTrustResolverImpl();

    private static final String SSO_GOTO_PARAMETER = "gotoUrl";
    private static final String REMEMBER_ME_PARAMETER = "rm";

    private String ssoBaseUrl;
    private String ssoLoginPath;
    private OpenSSOGotoUrlBuilder gotoBuilder = new OpenSSOGotoUrlBuilder();

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response,
            AccessDeniedException accessDeniedException) throws IOException, ServletException {

        // if this is a remember me authentication
        // return a 403 and forward them to SSO
        if (authenticationTrustResolver.isRememberMe(SecurityContextHolder
                .getContext().getAuthentication())) {
            // The exception is stored under the same request attribute name that
            // AccessDeniedHandlerImpl uses, so error views can read it the same way in both paths.
            request.setAttribute("SPRING_SECURITY_403_EXCEPTION",
                    accessDeniedException);
            // The status is set to 403 here, but the sendRedirect that follows overwrites it with
            // a 302.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            doRedirect(request, response);
        } else {
            // if not, just deny request.
            super.handle(request, response, accessDeniedException);
        }
    }

    /**
     * Builds the redirect URL using a combination of the login url, gotoUrl
     * and the remember me parameter. The gotoUrl is built by
     * OpenSSOGotoUrlWriter from the goto builder.
     * 
     * @param request
     * @param response
     */
    private void doRedirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuffer redirect = new StringBuffer();
        // Unlike the entry point, nothing here checks that ssoBaseUrl or ssoLoginPath are set. A
        // null value becomes the text "null" in the URL.
        redirect.append(ssoBaseUrl + ssoLoginPath);

        // append any parameters
        boolean hasArguments = redirect.indexOf("?") > 0;

        if (hasArguments) {
            redirect.append("&" + SSO_GOTO_PARAMETER + "=");
        } else {
            redirect.append("?" + SSO_GOTO_PARAMETER + "=");
        }

        redirect.append(OpenSSOGotoUrlWriter.buildGotoUrl(request, getGotoBuilder()));

        // rm=1 is always sent here. The entry point only sends it when rememberMeEnabled is set.
        redirect.append("&" + REMEMBER_ME_PARAMETER + "=1");

        if (logger.isDebugEnabled()) {
            logger.debug("Redirecting to " + redirect);
        }

        response.sendRedirect(redirect.toString());
    }

    public String getSsoBaseUrl() {
        return ssoBaseUrl;
    }

    public void setSsoBaseUrl(String ssoBaseUrl) {
        this.ssoBaseUrl = ssoBaseUrl;
    }

    public String getSsoLoginPath() {
        return ssoLoginPath;
    }

    public void setSsoLoginPath(String ssoLoginPath) {
        this.ssoLoginPath = ssoLoginPath;
    }

    public String getGotoUrl() {
        return gotoBuilder.getGotoUrl();
    }

    public void setGotoUrl(String backUrl) {
        gotoBuilder.setGotoUrl(backUrl);
    }

    public String getScheme() {
        return gotoBuilder.getScheme();
    }

    public void setScheme(String scheme) {
        gotoBuilder.setScheme(scheme);
    }

    public String getServerName() {
        return gotoBuilder.getServerName();
    }

    public void setServerName(String serverName) {
        gotoBuilder.setServerName(serverName);
    }

    public String getServerPort() {
        return gotoBuilder.getServerPort();
    }

    public void setServerPort(String serverPort) {
        gotoBuilder.setServerPort(serverPort);
    }

    public String getWebContext() {
        return gotoBuilder.getWebContext();
    }

    public void setWebContext(String webContext) {
        gotoBuilder.setWebContext(webContext);
    }

    public String getFilterProcessesUrl() {
        return gotoBuilder.getFilterProcessesUrl();
    }

    public void setFilterProcessesUrl(String filterProcessesUrl) {
        gotoBuilder.setFilterProcessesUrl(filterProcessesUrl);
    }

    public OpenSSOGotoUrlBuilder getGotoBuilder() {
        return gotoBuilder;
    }

    public void setGotoBuilder(OpenSSOGotoUrlBuilder gotoBuilder) {
        this.gotoBuilder = gotoBuilder;
    }
}
