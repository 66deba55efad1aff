/*
 * After a local logout, redirects the browser to the OpenSSO logout address with a gotoUrl
 * parameter pointing back at this application's home page, plus rm=1 when remember-me is enabled.
 * The logout address is fixed in the constructor as base URL plus logout path. The goto URL comes
 * from OpenSSOGotoUrlWriter using the handler's own OpenSSOGotoUrlBuilder, which the scheme,
 * server, port, context, goto and filter setters all forward to.
 */
package org.valbenix.commons.spring.security.opensso;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;

public class OpenSSOLogoutHandler extends SimpleUrlLogoutSuccessHandler {
    private static final String SSO_GOTO_PARAMETER="gotoUrl";
    private static final String REMEMBER_ME_PARAMETER = "rm";

    private String ssoBaseUrl;
    private String ssoLogoutPath;
    /**
     * Created for each handler so the forwarding setters have a target; replacing it through
     * setGotoBuilder discards values those setters stored earlier.
     */
    private OpenSSOGotoUrlBuilder gotoBuilder = new OpenSSOGotoUrlBuilder();
    /**
     * Unboxed in sendRedirect, so it must not be set to null.
     */
    private Boolean rememberMeEnabled = false;
    
    
    public OpenSSOLogoutHandler(String ssoBaseUrl, String ssoLogoutPath) {
         this.ssoBaseUrl = ssoBaseUrl;
         this.ssoLogoutPath = ssoLogoutPath;
         // The two strings are joined with no separator, so exactly one of them must supply the
         // slash between base and path.
         this.setDefaultTargetUrl(ssoBaseUrl + ssoLogoutPath);
    }
    
    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication)
            throws IOException, ServletException {
        // The authentication argument is not used, so every logout gets the same redirect.
        sendRedirect(request, response);
    }
    
    private void sendRedirect(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        StringBuffer redirect = new StringBuffer();
        redirect.append(getDefaultTargetUrl());
        
        // Picks the separator so the goto parameter joins any query already in the target; a
        // target ending in "?realm=x" gets "&gotoUrl=" appended.
        boolean hasArguments = redirect.indexOf("?") > 0;
        
        if (hasArguments) {
            redirect.append("&" + SSO_GOTO_PARAMETER +"=");
        } else {
            redirect.append("?" + SSO_GOTO_PARAMETER +"=");
        }
        
        // Appended without further escaping, so any query in a configured goto URL passes through
        // as written.
        redirect.append(OpenSSOGotoUrlWriter.buildHomePageGotoUrl(request, this.getGotoBuilder()));
        
        if (rememberMeEnabled) {
            redirect.append("&" + REMEMBER_ME_PARAMETER +"=1");
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Redirecting to " + redirect);
        }
        response.sendRedirect(redirect.toString());
    }
    

    public String getSsoBaseUrl() {
        return ssoBaseUrl;
    }

    
    /**
     * Changes only the stored field; the redirect target was set in the constructor and keeps its
     * old value.
     */
    public void setSsoBaseUrl(String ssoBaseUrl) {
        this.ssoBaseUrl = ssoBaseUrl;
    }

    
    public String getSsoLogoutPath() {
        return ssoLogoutPath;
    }

    
    /**
     * Like setSsoBaseUrl, this leaves the redirect target unchanged.
     */
    public void setSsoLogoutPath(String ssoLogoutPath) {
        this.ssoLogoutPath = ssoLogoutPath;
    }
    
    public Boolean getRememberMeEnabled() {
        return rememberMeEnabled;
    }

    
    public void setRememberMeEnabled(Boolean rememberMeEnabled) {
        this.rememberMeEnabled = rememberMeEnabled;
    }
    
    public OpenSSOGotoUrlBuilder getGotoBuilder() {
        return gotoBuilder;
    }

    
    public void setGotoBuilder(OpenSSOGotoUrlBuilder gotoBuilder) {
        this.gotoBuilder = gotoBuilder;
    }
    
    public String getGotoUrl() {
        return gotoBuilder.getGotoUrl();
    }

    
    public void setGotoUrl(String backUrl) {
        this.gotoBuilder.setGotoUrl(backUrl);
    }

    
    public String getScheme() {
        return gotoBuilder.getScheme();
    }

    
    public void setScheme(String scheme) {
        this.gotoBuilder.setScheme(scheme);
    }

    
    public String getServerName() {
        return gotoBuilder.getServerName();
    }

    
    public void setServerName(String serverName) {
        this.gotoBuilder.setServerName(serverName);
    }

    
    public String getServerPort() {
        return gotoBuilder.getServerPort();
    }

    
    public void setServerPort(String serverPort) {
        this.gotoBuilder.setServerPort(serverPort);
    }

    
    public String getWebContext() {
        return gotoBuilder.getWebContext();
    }

    
    public void setWebContext(String webContext) {
        this.gotoBuilder.setWebContext(webContext);
    }

    
    public String getFilterProcessesUrl() {
        return gotoBuilder.getFilterProcessesUrl();
    }

    
    public void setFilterProcessesUrl(String filterProcessesUrl) {
        this.gotoBuilder.setFilterProcessesUrl(filterProcessesUrl);
    }
    
}
