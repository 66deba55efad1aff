/*
 * Tests the user-details services and the header filter that build an AamcUserDetails from SSO
 * token attributes, request headers or an existing principal, and fill its authorities from a
 * privileges REST lookup. Each test registers its expected HTTP calls on one MockRestServiceServer
 * bound to the shared RestTemplate before it calls the code under test, so every outgoing request
 * has to match an expectation. The filter tests leave an Authentication in the thread-bound
 * SecurityContextHolder, which is cleared after each test.
 */
package org.valbenix.commons.service;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.client.ExpectedCount.manyTimes;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.valbenix.commons.TestData.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationProvider;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedCredentialsNotFoundException;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;
import org.valbenix.commons.service.exception.AamcServiceException;
import org.valbenix.commons.spring.security.AamcGrantedAuthority;
import org.valbenix.commons.spring.security.AamcUserDetails;
import org.valbenix.commons.spring.security.opensso.OpenSSOAuthenticationDetailsSource;

class UserDetailsServicesTest {

    private static final AamcGrantedAuthority ADMIN = new AamcGrantedAuthority("ROLE_ADMIN", "100", "7");

    private final RestTemplate rest = new RestTemplate();
    /**
     * Binding the server to rest means that each call made through rest is answered by a
     * registered expectation and never reaches the network.
     */
    private final MockRestServiceServer server = server(rest);

    @AfterEach
    void clearContext() {
        // The filters store their result in SecurityContextHolder, which is bound to the thread,
        // so clearing it here keeps one test's sign-in from being seen by the next.
        SecurityContextHolder.clearContext();
    }

    /**
     * Builds a pre-authenticated token whose details come from OpenSSOAuthenticationDetailsSource
     * reading a request that carries the SSO cookie and an APP_CODE parameter. Principal and
     * credentials are both "T", which matches the subjectid=T in the attributes expectation.
     */
    private PreAuthenticatedAuthenticationToken ssoAuthentication(String appCode) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(new Cookie("iPlanetDirectoryPro", "T"));
        request.setParameter("APP_CODE", appCode);
        PreAuthenticatedAuthenticationToken authentication = new PreAuthenticatedAuthenticationToken("T", "T");
        authentication.setDetails(new OpenSSOAuthenticationDetailsSource().buildDetails(request));
        return authentication;
    }

    @Test
    void clientUserDetailsTakeTheAppCodeOfTheRequestWhenOverridden() throws Exception {
        // manyTimes lets the service fetch the token attributes as often as it needs without the
        // mock server failing on a repeat call.
        server.expect(manyTimes(), requestTo("http://sso/identity/attributes?subjectid=T"))
                .andRespond(withSuccess(USER_JSON, MediaType.APPLICATION_JSON));
        // The privileges expectation is registered under OTHER, not the configured DEMO, so the
        // lookup only succeeds if it uses the request's app code.
        privileges(server, "1001", "OTHER");
        RestClientUserDetailsService service = new RestClientUserDetailsService();
        service.setOpenSSORestOperations(sso(rest));
        service.setRestTemplate(rest);
        service.setAamcServiceUrlPrefix("http://priv");
        service.setUserApplication("DEMO");
        // With the override on, the APP_CODE parameter from the token details is meant to replace
        // DEMO for this load, and the test checks that DEMO stays configured afterwards.
        service.setApplicationHeaderOverride(true);

        AamcUserDetails details = (AamcUserDetails) service.loadUserDetails(ssoAuthentication("OTHER"));

        assertEquals("jdoe", details.getUsername());
        assertEquals("T", details.getSsoToken());
        assertEquals("OTHER", details.getAppCode());
        assertTrue(details.getAuthorities().contains(ADMIN));
        // the request's app code is not kept for the service's other requests
        assertEquals("DEMO", service.getUserApplication());
    }

    @Test
    void privilegesErrorResponsesThrow() {
        // The URL is PRIVILEGES_URL followed by the wam id 9 and the app code. The body sets the
        // error flag and carries an error object.
        server.expect(requestTo(PRIVILEGES_URL + "9&appCd=DEMO")).andRespond(withSuccess(
                "{\"errorObject\":\"No user\",\"valueObject\":null,\"error\":true}", MediaType.APPLICATION_JSON));
        RestClientUserDetailsService service = new RestClientUserDetailsService();
        service.setRestTemplate(rest);
        service.setAamcServiceUrlPrefix("http://priv");

        // A response flagged as an error becomes an AamcServiceException whose message is "Error
        // Occurred: " followed by the errorObject text.
        AamcServiceException e = assertThrows(AamcServiceException.class,
                () -> service.lookupGrantedAuthorities(9L, "DEMO"));
        assertEquals("Error Occurred: No user", e.getMessage());
    }

    @Test
    void applicationUserDetailsLookUpThePayloadWamId() {
        // Replacing "}]" appends a second authority object to the end of the JSON array in
        // PRIVILEGES_JSON. This needs that array to end in "}]", and the assertion below expects
        // the two entries to come back in the same order.
        server.expect(requestTo(PRIVILEGES_URL + "2002&appCd=DEMO")).andRespond(withSuccess(PRIVILEGES_JSON
                .replace("}]", "},{\"authority\":\"ROLE_ADMIN\",\"institutionId\":\"200\",\"groupId\":\"8\"}]"),
                MediaType.APPLICATION_JSON));
        RestApplicationUserDetailsService service = new RestApplicationUserDetailsService();
        service.setRestTemplate(rest);
        service.setAamcServiceUrlPrefix("http://priv");
        service.setUserApplication("DEMO");
        // The principal already has wam id 1001 and carries 2002 in its payload under APP_WAM_ID.
        // The privileges request is expected for 2002, while the returned details keep wam id 1001
        // and the payload entry.
        AamcUserDetails user = new AamcUserDetails("jdoe", "1001");
        user.getPayload().put("APP_WAM_ID", "2002");

        AamcUserDetails details = (AamcUserDetails) service
                .loadUserDetails(new PreAuthenticatedAuthenticationToken(user, "N/A"));

        assertEquals("1001", details.getWamId());
        assertEquals("2002", details.getPayload().get("APP_WAM_ID"));
        assertEquals(Arrays.asList(ADMIN, new AamcGrantedAuthority("ROLE_ADMIN", "200", "8")),
                new ArrayList<>(details.getAuthorities()));
        // A token whose principal is a plain String rather than an AamcUserDetails fails with a
        // RuntimeException.
        assertThrows(RuntimeException.class,
                () -> service.loadUserDetails(new PreAuthenticatedAuthenticationToken("jdoe", "N/A")));
    }

    /**
     * Builds a header filter that is configured for the privileges lookup under DEMO. The method
     * reference adapts the loadUserDetails method of ServiceAppWamIdHeaderUserDetailsService to
     * the provider's user-details service type.
     */
    private ServiceAppAamcRequestHeaderAuthenticationFilter headerFilter() {
        ServiceAppAamcRequestHeaderAuthenticationFilter filter = new ServiceAppAamcRequestHeaderAuthenticationFilter();
        filter.setRestTemplate(rest);
        filter.setAamcServiceUrlPrefix("http://priv");
        filter.setUserApplication("DEMO");
        PreAuthenticatedAuthenticationProvider provider = new PreAuthenticatedAuthenticationProvider();
        provider.setPreAuthenticatedUserDetailsService(new ServiceAppWamIdHeaderUserDetailsService()::loadUserDetails);
        filter.setAuthenticationManager(new ProviderManager(provider));
        return filter;
    }

    @Test
    void serviceAppsSignInByTheWamIdHeader() throws Exception {
        privileges(server, "1001", "DEMO");
        ServiceAppAamcRequestHeaderAuthenticationFilter filter = headerFilter();
        // The credentials are taken from the header named here, so "s3" in SECRET becomes the
        // credentials of the Authentication.
        filter.setCredentialsRequestHeader("SECRET");
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("AAMCWAMID", "1001");
        request.addHeader("SECRET", "s3");

        filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());

        // After doFilter the context holds the Authentication: its principal is built from the
        // AAMCWAMID header and its authorities come from the lookup for 1001.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        assertEquals("1001", ((AamcUserDetails) auth.getPrincipal()).getWamId());
        assertEquals("s3", auth.getCredentials());
        assertEquals(Collections.singletonList(ADMIN), auth.getAuthorities());
    }

    @Test
    void headerRules() {
        // Two privileges lookups are registered, and server.verify below checks that the two
        // header requests made both of them.
        privileges(server, "2002", "DEMO");
        privileges(server, "1001", "DEMO");
        ServiceAppAamcRequestHeaderAuthenticationFilter filter = headerFilter();

        MockHttpServletRequest numeric = new MockHttpServletRequest();
        numeric.addHeader("AAMCWAMID", "1001");
        numeric.addHeader("APP_WAM_ID", "2002");
        AamcUserDetails overridden = (AamcUserDetails) filter.getPreAuthenticatedPrincipal(numeric);
        // When both headers are numeric, the principal's username comes from AAMCWAMID (1001), not
        // from APP_WAM_ID.
        assertEquals("1001", overridden.getUsername());

        MockHttpServletRequest text = new MockHttpServletRequest();
        text.addHeader("AAMCWAMID", "1001");
        text.addHeader("APP_WAM_ID", "app");
        assertEquals("1001", ((AamcUserDetails) filter.getPreAuthenticatedPrincipal(text)).getWamId());
        // No credentials header is configured in this test, so the filter answers "N/A" as the
        // credentials.
        assertEquals("N/A", filter.getPreAuthenticatedCredentials(text));
        server.verify();

        MockHttpServletRequest missing = new MockHttpServletRequest();
        // Without an AAMCWAMID header the filter throws by default. After
        // setExceptionIfHeaderMissing(false) it returns a null principal instead.
        assertThrows(PreAuthenticatedCredentialsNotFoundException.class, () -> filter.getPreAuthenticatedPrincipal(missing));
        filter.setExceptionIfHeaderMissing(false);
        assertNull(filter.getPreAuthenticatedPrincipal(missing));
    }
}
