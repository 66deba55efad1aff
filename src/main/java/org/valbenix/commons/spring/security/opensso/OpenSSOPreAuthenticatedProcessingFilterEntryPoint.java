package org.valbenix.commons.spring.security.opensso;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.util.Assert;

/**
 * Simple AuthenticationEntryPoint Bean. Will redirect an unauthenticated request
 * to the login url. The URL is built using ssoBaseUrl, ssoLoginPath,
 * loginParameters, and the goto builder parameters.
 * See OpenSSOGotoUrlBuilder for more details.
 * 
 * This entry point also handles ajax requests by adding a header
 * for client-side redirect instead of redirecting.
 */
public class OpenSSOPreAuthenticatedProcessingFilterEntryPoint implements AuthenticationEntryPoint,
        InitializingBean {
    private static Log logger = LogFactory.getLog(OpenSSOPreAuthenticatedProcessingFilterEntryPoint.class);

    private static final String AJAX_HEADER = "X-Requested-With";
    private static final String JSON_REQUEST = "XMLHttpRequest";
    private static final String REDIRECT_URL_HEADER = "RedirectURL";

    private static final String SSO_GOTO_PARAMETER = "gotoUrl";
    private static final String REMEMBER_ME_PARAMETER = "rm";

    private String ssoBaseUrl;
    private String ssoLoginPath;
    private String loginParameters;

    private OpenSSOGotoUrlBuilder gotoBuilder = new OpenSSOGotoUrlBuilder();

    /**
     * Because this filter is mostly configuration, this flag allows applications to
     * force the redirect action to include the &rm=1
     */
    private Boolean rememberMeEnabled = false;

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.hasText(ssoBaseUrl, "ssoBaseUrl is Required");
        Assert.hasText(ssoLoginPath, "ssoLoginPath is Required");
    }

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException authException) throws IOException, ServletException {
        sendRedirect(request, response);
    }

    /**
     * Builds the redirect URL using a combination of the login url, gotoUrl,
     * rememberMe and loginParameters. The gotoUrl is built by
     * OpenSSOGotoUrlWriter from the goto builder.
     * 
     * @param request
     * @param response
     */
    private void sendRedirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The URL is built in a fixed order: login URL, then gotoUrl, then rm=1, then the
        // configured login parameters. Only the first parameter gets "?", so the gotoUrl must come
        // first for the "&" joins after it to be valid.
        StringBuffer redirect = new StringBuffer();
        redirect.append(getLoginUrl());

        // append any parameters
        boolean hasArguments = redirect.indexOf("?") > 0;
        if (hasArguments) {
            redirect.append("&").append(SSO_GOTO_PARAMETER).append("=");
        } else {
            redirect.append("?").append(SSO_GOTO_PARAMETER).append("=");
        }

        // The goto value is appended exactly as OpenSSOGotoUrlWriter returns it, with no encoding
        // here. Any "&" it carries would split into separate parameters of the login URL.
        redirect.append(OpenSSOGotoUrlWriter.buildGotoUrl(request, getGotoBuilder()));
        
        // rememberMeEnabled is a Boolean that is unboxed here, so setting it to null throws a
        // NullPointerException on the first redirect.
        if(rememberMeEnabled) {
            redirect.append("&").append(REMEMBER_ME_PARAMETER).append("=1");
        }

        // add any other parameters from the configuration
        if (getLoginParameters() != null && getLoginParameters().length() > 0) {
            // loginParameters is added verbatim, so it must already be a query fragment without a
            // leading "?" or "&", such as "realm=x&module=y".
            redirect.append("&").append(loginParameters);
        }

        // do our ajax redirects if we're using the right header
        if (request.getHeader(AJAX_HEADER) != null && request.getHeader(AJAX_HEADER).equals(JSON_REQUEST)) {
            // ajax request, let's redirect
            response.addHeader(REDIRECT_URL_HEADER, redirect.toString());
            // Ajax callers cannot follow a 302 to a login page. They get a 403 and read the target
            // from the RedirectURL header instead. The header must be added before sendError,
            // because the response is committed after that call.
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Session timeout.");
        } else {
            // we can redirect their browser for them
            response.sendRedirect(redirect.toString());
        }
    }

    public String getLoginUrl() {
        // Plain concatenation, so the separator "/" must be on exactly one side.
        // afterPropertiesSet guarantees that both parts have text.
        return ssoBaseUrl + ssoLoginPath;
    }

    public String getLoginParameters() {
        return loginParameters;
    }

    public void setLoginParameters(String loginParameters) {
        this.loginParameters = loginParameters;
    }

    public String getSsoLoginPath() {
        return ssoLoginPath;
    }

    public void setSsoLoginPath(String ssoLoginPath) {
        this.ssoLoginPath = ssoLoginPath;
    }

    public String getSsoBaseUrl() {
        return ssoBaseUrl;
    }

    public void setSsoBaseUrl(String ssoBaseUrl) {
        this.ssoBaseUrl = ssoBaseUrl;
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

    /* Useful passthroughs to make injection easier */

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

}
