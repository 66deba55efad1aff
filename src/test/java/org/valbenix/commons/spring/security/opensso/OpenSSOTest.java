/*
 * Tests the OpenSSO sign-in path against a mock SSO server. The processing filters read the token
 * from the iPlanetDirectoryPro cookie, check it and load the user through a user-details service,
 * while the entry points, goto URL writer and logout handler build the redirect URLs. token()
 * registers how the server answers validity and attribute calls for a token, and wire() connects a
 * filter to a ProviderManager before afterPropertiesSet is called. Requests in one test share a
 * MockHttpSession, so a later doFilter sees the sign-in the earlier one left behind.
 */
package org.valbenix.commons.spring.security.opensso;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.client.ExpectedCount.manyTimes;
import static org.springframework.test.web.client.ExpectedCount.once;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.*;
import static org.valbenix.commons.TestData.*;

import java.util.ArrayList;
import java.util.Collections;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationProvider;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;
import org.valbenix.commons.security.opensso.SsoUser;
import org.valbenix.commons.service.RestClientUserDetailsService;
import org.valbenix.commons.spring.security.AamcGrantedAuthority;
import org.valbenix.commons.spring.security.AamcUserDetails;

class OpenSSOTest {

    private final RestTemplate rest = new RestTemplate();
    private final MockRestServiceServer server = server(rest);

    @AfterEach
    void clearContext() {
        SecurityContextHolder.clearContext();
    }

    /** The SSO server answers for a token: live or no longer known. */
    private void token(String token, boolean valid) {
        // The validity call answers plain text "boolean=true" or "boolean=false". The attributes
        // call answers USER_JSON for a valid token and 401 otherwise. manyTimes allows repeat
        // calls.
        server.expect(manyTimes(), requestTo("http://sso/identity/isTokenValid?tokenid=" + token))
                .andRespond(withSuccess("boolean=" + valid, MediaType.TEXT_PLAIN));
        server.expect(manyTimes(), requestTo("http://sso/identity/attributes?subjectid=" + token))
                .andRespond(valid ? withSuccess(USER_JSON, MediaType.APPLICATION_JSON) : withUnauthorizedRequest());
    }

    /**
     * Generic, so the caller gets back the same filter subclass it passed in. afterPropertiesSet
     * runs only after every setter, so the filter is checked with its final wiring.
     */
    private <F extends OpenSSOPreAuthenticatedProcessingFilter> F wire(F filter,
            AuthenticationUserDetailsService<Authentication> userDetailsService) throws Exception {
        PreAuthenticatedAuthenticationProvider provider = new PreAuthenticatedAuthenticationProvider();
        provider.setPreAuthenticatedUserDetailsService(userDetailsService::loadUserDetails);
        filter.setAuthenticationManager(new ProviderManager(provider));
        filter.setAuthenticationDetailsSource(new OpenSSOAuthenticationDetailsSource());
        filter.setOpenSSORestOperations(sso(rest));
        filter.afterPropertiesSet();
        return filter;
    }

    /**
     * The privileges expectation for 1001 under DEMO serves the user loaded from USER_JSON, whose
     * wam id the first test asserts to be 1001.
     */
    private OpenSSOPreAuthenticatedProcessingFilter ssoFilter() throws Exception {
        RestClientUserDetailsService userDetailsService = new RestClientUserDetailsService();
        userDetailsService.setOpenSSORestOperations(sso(rest));
        userDetailsService.setRestTemplate(rest);
        userDetailsService.setAamcServiceUrlPrefix("http://priv");
        userDetailsService.setUserApplication("DEMO");
        privileges(server, "1001", "DEMO");
        return wire(new OpenSSOPreAuthenticatedProcessingFilter(), userDetailsService);
    }

    /**
     * Passing the same session to several requests lets a later call see the state the earlier one
     * stored. The token travels in the SSO cookie.
     */
    private static MockHttpServletRequest request(MockHttpSession session, String token) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/page");
        request.setSession(session);
        request.setCookies(new Cookie("iPlanetDirectoryPro", token));
        return request;
    }

    private static AamcUserDetails principal() {
        return (AamcUserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
    }

    @Test
    void signsInTheCookieTokenAndReauthenticatesAChangedToken() throws Exception {
        OpenSSOPreAuthenticatedProcessingFilter filter = ssoFilter();
        token("T1", true);
        token("T2", true);
        MockHttpSession session = new MockHttpSession();
        MockFilterChain chain = new MockFilterChain();

        filter.doFilter(request(session, "T1"), new MockHttpServletResponse(), chain);

        // The chain received the request, so the filter let it through after signing in.
        assertNotNull(chain.getRequest());
        assertEquals("jdoe", principal().getUsername());
        assertEquals("1001", principal().getWamId());
        assertEquals("T1", principal().getSsoToken());
        assertEquals(Collections.singletonList(new AamcGrantedAuthority("ROLE_ADMIN", "100", "7")),
                new ArrayList<>(principal().getAuthorities()));

        AamcUserDetails first = principal();
        // The same session with a new token T2 makes the filter sign in again, and the principal
        // now holds T2.
        filter.doFilter(request(session, "T2"), new MockHttpServletResponse(), new MockFilterChain());
        assertEquals("T2", principal().getSsoToken());
        // equal only where the hash codes are: the same user under another token is another principal
        assertNotEquals(first, principal());
    }

    @Test
    void tokenChangeComesBeforeAppCodeChange() throws Exception {
        SsoUser user = new SsoUser();
        user.setUsername("jdoe");
        user.setToken("T");
        AamcUserDetails details = new AamcUserDetails(user, Collections.emptyList(), "DEMO");
        OpenSSOPreAuthenticatedProcessingFilter filter = new OpenSSOPreAuthenticatedProcessingFilter();

        // checkTokenChange is false only when both the token and the app code match. A different
        // token, a different app code, or null against DEMO each count as a change.
        assertFalse(filter.checkTokenChange(details, "T", "DEMO"));
        assertTrue(filter.checkTokenChange(details, "U", "DEMO"));
        assertTrue(filter.checkTokenChange(details, "T", "OTHER"));
        assertTrue(filter.checkTokenChange(details, "T", null));
        // Details built without an app code count as unchanged when null is passed as the app
        // code.
        assertFalse(filter.checkTokenChange(new AamcUserDetails(user, Collections.emptyList()), "T", null));
    }

    @Test
    void aSessionTheServerNoLongerValidatesIsClearedAndInvalidated() throws Exception {
        OpenSSOPreAuthenticatedProcessingFilter filter = ssoFilter();
        token("T1", true);
        MockHttpSession session = new MockHttpSession();
        filter.doFilter(request(session, "T1"), new MockHttpServletResponse(), new MockFilterChain());
        // reset drops all earlier expectations, so only the invalid-token answers registered next
        // are in place.
        server.reset();
        token("T1", false);
        MockFilterChain chain = new MockFilterChain();

        filter.doFilter(request(session, "T1"), new MockHttpServletResponse(), chain);

        // When the server no longer accepts the token, the session is invalidated and the context
        // is cleared, yet the chain still receives the request.
        assertTrue(session.isInvalid());
        assertNull(SecurityContextHolder.getContext().getAuthentication());
        assertNotNull(chain.getRequest());
    }

    @Test
    void forcesOneLoginPerSessionThroughTheSsoUserDetails() throws Exception {
        OpenSSOUserDetailsService userDetailsService = new OpenSSOUserDetailsService();
        userDetailsService.setOpenSSORestOperations(sso(rest));
        userDetailsService.afterPropertiesSet();
        RequiresLoginPreAuthenticatedProcessingFilter filter =
                wire(new RequiresLoginPreAuthenticatedProcessingFilter(), userDetailsService);
        token("OLD", true);
        // once() together with server.verify requires exactly one logout call for OLD across the
        // two requests.
        server.expect(once(), requestTo("http://sso/identity/logout?subjectid=OLD")).andRespond(withSuccess());
        MockHttpSession session = new MockHttpSession();

        filter.doFilter(request(session, "OLD"), new MockHttpServletResponse(), new MockFilterChain());
        // Clearing the context while keeping the session makes the second request look like a new
        // request within the same session.
        SecurityContextHolder.clearContext();
        filter.doFilter(request(session, "OLD"), new MockHttpServletResponse(), new MockFilterChain());

        server.verify();
        assertEquals("OLD", principal().getSsoToken());
        // OpenSSOUserDetailsService grants no authorities, so the principal keeps token OLD with
        // an empty authority list.
        assertTrue(principal().getAuthorities().isEmpty());
    }

    @Test
    void ssoUserDetailsComeFromTheTokenAttributesWithoutAuthorities() throws Exception {
        token("T", true);
        OpenSSOUserDetailsService userDetailsService = new OpenSSOUserDetailsService();
        userDetailsService.setOpenSSORestOperations(sso(rest));

        AamcUserDetails details = (AamcUserDetails) userDetailsService
                .loadUserDetails(new PreAuthenticatedAuthenticationToken("T", "T"));

        assertEquals("jdoe", details.getUsername());
        assertEquals("T", details.getSsoToken());
        // The aamc id is read from the token attributes in USER_JSON.
        assertEquals(Long.valueOf(5001), details.getAamcId());
        assertTrue(details.getAuthorities().isEmpty());
    }

    @Test
    void loginRedirectCarriesTheGotoUrl() throws Exception {
        OpenSSOPreAuthenticatedProcessingFilterEntryPoint entryPoint = entryPoint("/UI/Login");
        MockHttpServletResponse response = new MockHttpServletResponse();

        entryPoint.commence(appRequest(), response, null);

        // The goto URL is the full request URL with port 8080 kept. The query's '?' and '&' are
        // percent-encoded while '=' is left as it is.
        assertEquals("http://sso/UI/Login?gotoUrl=http://app.org:8080/app/page%3Fa=1%26b=2",
                response.getRedirectedUrl());
    }

    @Test
    void loginRedirectJoinsRememberMeAndLoginParametersAndAnswersAjaxWith403() throws Exception {
        OpenSSOPreAuthenticatedProcessingFilterEntryPoint entryPoint = entryPoint("/UI/Login?realm=x");
        entryPoint.setRememberMeEnabled(true);
        entryPoint.setLoginParameters("module=y");
        entryPoint.setGotoUrl("http://back");
        MockHttpServletResponse response = new MockHttpServletResponse();
        entryPoint.commence(appRequest(), response, null);
        // The login path already has a query, so gotoUrl is joined with '&'. The set gotoUrl
        // replaces the one built from the request, then rm=1 for remember-me and the login
        // parameters follow in that order.
        String expected = "http://sso/UI/Login?realm=x&gotoUrl=http://back&rm=1&module=y";
        assertEquals(expected, response.getRedirectedUrl());

        MockHttpServletRequest ajax = appRequest();
        ajax.addHeader("X-Requested-With", "XMLHttpRequest");
        response = new MockHttpServletResponse();
        entryPoint.commence(ajax, response, null);
        // An XMLHttpRequest gets 403 with the target in a RedirectURL header instead of a
        // redirect.
        assertEquals(403, response.getStatus());
        assertEquals(expected, response.getHeader("RedirectURL"));
        assertNull(response.getRedirectedUrl());
    }

    @Test
    void gotoUrlPortRules() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/page");
        request.setServerPort(443);
        request.setScheme("https");
        // An https request on port 443 leaves the port out of the URL, with or without a builder.
        // With the default builder the port is also left out at 80 under https.
        assertEquals("https://localhost/app/page", OpenSSOGotoUrlWriter.buildGotoUrl(request, null));
        request.setServerPort(80);
        assertEquals("https://localhost/app/page", OpenSSOGotoUrlWriter.buildGotoUrl(request, new OpenSSOGotoUrlBuilder()));

        OpenSSOGotoUrlBuilder builder = new OpenSSOGotoUrlBuilder();
        builder.setScheme("http");
        builder.setServerName("proxy.org");
        builder.setServerPort("80");
        builder.setFilterProcessesUrl("/check");
        request.setQueryString("a=1");
        // Builder values override the request's scheme, host and port, and an explicitly set port
        // "80" is kept as ":80". The encoded query comes before the appended filterProcessesUrl.
        assertEquals("http://proxy.org:80/app/page%3Fa=1/check", OpenSSOGotoUrlWriter.buildGotoUrl(request, builder));
    }

    @Test
    void http401EntryPointAnswers401() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        new HTTP401PreAuthenticatedProcessingFilterEntryPoint().commence(appRequest(), response, null);
        // This entry point answers 401 without redirecting.
        assertEquals(401, response.getStatus());
    }

    @Test
    void logoutRedirectsToTheSsoLogoutWithTheHomePage() throws Exception {
        MockHttpServletRequest request = appRequest();
        request.setContextPath("/app");
        MockHttpServletResponse response = new MockHttpServletResponse();

        new OpenSSOLogoutHandler("http://sso", "/UI/Logout").onLogoutSuccess(request, response, null);
        // The logout goto URL is the application's home: scheme, host, port and context path,
        // without the requested page or query.
        assertEquals("http://sso/UI/Logout?gotoUrl=http://app.org:8080/app", response.getRedirectedUrl());

        OpenSSOLogoutHandler rememberMe = new OpenSSOLogoutHandler("http://sso", "/UI/Logout?realm=x");
        rememberMe.setRememberMeEnabled(true);
        rememberMe.setServerPort("9443");
        response = new MockHttpServletResponse();
        rememberMe.onLogoutSuccess(request, response, null);
        // The path already has a query, so gotoUrl is joined with '&'. setServerPort replaces the
        // request's 8080 with 9443, and rm=1 is appended last.
        assertEquals("http://sso/UI/Logout?realm=x&gotoUrl=http://app.org:9443/app&rm=1", response.getRedirectedUrl());
    }

    /**
     * afterPropertiesSet runs after the base URL and login path are set, so the entry point is
     * checked with both values in place.
     */
    private static OpenSSOPreAuthenticatedProcessingFilterEntryPoint entryPoint(String loginPath) throws Exception {
        OpenSSOPreAuthenticatedProcessingFilterEntryPoint entryPoint = new OpenSSOPreAuthenticatedProcessingFilterEntryPoint();
        entryPoint.setSsoBaseUrl("http://sso");
        entryPoint.setSsoLoginPath(loginPath);
        entryPoint.afterPropertiesSet();
        return entryPoint;
    }

    /**
     * Gives app.org:8080 with the path /app/page and the query a=1&b=2. The context path stays
     * empty unless a test sets it, as the logout test does.
     */
    private static MockHttpServletRequest appRequest() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/page");
        request.setServerName("app.org");
        request.setServerPort(8080);
        request.setQueryString("a=1&b=2");
        return request;
    }
}
