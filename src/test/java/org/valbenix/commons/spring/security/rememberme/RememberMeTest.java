/*
 * Checks the remember-me classes against a mocked HTTP server instead of a live service. One
 * shared RestTemplate is bound to a MockRestServiceServer, and each test records the requests it
 * expects before calling the code under test. The first test runs the full token lifecycle. The
 * second checks how HTTP error statuses become exceptions. The third checks the redirect-or-forbid
 * choice of the access-denied handler.
 */
package org.valbenix.commons.spring.security.rememberme;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.client.ExpectedCount.times;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.*;
import static org.valbenix.commons.TestData.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.RememberMeAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationException;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;
import org.valbenix.commons.spring.security.AamcUserDetails;

class RememberMeTest {

    private static final String URL = "http://rm/rememberme/services-rs/";

    private final RestTemplate rest = new RestTemplate();
    /**
     * Binds the mock server to the same RestTemplate handed to the operations, so their calls are
     * matched against the recorded expectations and never reach the network.
     */
    private final MockRestServiceServer server = server(rest);

    @AfterEach
    void clearContext() {
        // The security context is thread-bound, so an authentication set by the access-denied test
        // would otherwise leak into later tests run on the same thread.
        SecurityContextHolder.clearContext();
    }

    private AamcRememberMeRestOperations operations() throws Exception {
        AamcRememberMeRestOperations operations = new AamcRememberMeRestOperations();
        operations.setServicesUrl("http://rm");
        operations.setRestTemplate(rest);
        // Run by hand after the setters, in the same order the Spring container would use for an
        // InitializingBean.
        operations.afterPropertiesSet();
        return operations;
    }

    @Test
    void rememberMeTokensSignTheUserIn() throws Exception {
        // The mock server matches expectations in the order they are recorded, so the calls below
        // must follow this order: authenticate, validate, attributes, invalidate. Authenticate
        // must also use POST.
        server.expect(requestTo(URL + "authenticate?userName=jdoe&ssoToken=T")).andExpect(method(HttpMethod.POST))
                .andRespond(withSuccess("R", MediaType.TEXT_PLAIN));
        server.expect(requestTo(URL + "validateToken?token=R")).andRespond(withSuccess("R", MediaType.TEXT_PLAIN));
        // Reached through loadUserByUsername, which is given the token "R" rather than a user
        // name. USER_JSON must hold the username "jdoe" and wamId "1001" asserted at the end.
        server.expect(requestTo(URL + "getAttributes?token=R")).andRespond(withSuccess(USER_JSON, MediaType.APPLICATION_JSON));
        server.expect(requestTo(URL + "invalidateToken?token=R")).andExpect(method(HttpMethod.DELETE)).andRespond(withSuccess());
        AamcRememberMeRestOperations operations = operations();
        AamcRememberMeUserDetailsService userDetailsService = new AamcRememberMeUserDetailsService();
        userDetailsService.setRememberMeRestOperations(operations);
        userDetailsService.afterPropertiesSet();

        assertEquals("R", operations.authenticate("jdoe", "T"));
        assertEquals("R", operations.validateToken("R"));
        AamcUserDetails user = (AamcUserDetails) userDetailsService.loadUserByUsername("R");
        // Expected to send the DELETE to invalidateToken recorded above.
        operations.removeUserTokens("R");

        // Fails the test if any recorded request was never made.
        server.verify();
        assertEquals("jdoe", user.getUsername());
        assertEquals("1001", user.getWamId());
    }

    @Test
    void status500IsAFailureAndOtherStatusesAConnectionError() throws Exception {
        AamcRememberMeRestOperations operations = operations();
        List<Executable> calls = Arrays.asList(() -> operations.authenticate("jdoe", "T"),
                () -> operations.validateToken("R"), () -> operations.removeUserTokens("R"),
                () -> operations.getAttributes("R"));
        // Status 500 must give the "failure" message. NOT_FOUND stands in for any other status,
        // which must give the "connection" message.
        for (HttpStatus status : new HttpStatus[] {HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.NOT_FOUND}) {
            // Clears the previous status's expectations so that the count of four applies to each
            // status separately.
            server.reset();
            // One expectation with times(4) covers the four calls. The startsWith matcher lets it
            // match any endpoint under the service prefix.
            server.expect(times(4), requestTo(org.hamcrest.Matchers.startsWith(URL))).andRespond(withStatus(status));
            for (Executable call : calls) {
                String message = assertThrows(RememberMeAuthenticationException.class, call).getMessage();
                assertTrue(message.startsWith(status.value() == 500 ? "Remember Me Authentication failure."
                        : "Error connecting to remember me service"), message);
            }
        }
    }

    @Test
    void accessDeniedSendsRememberMeUsersToTheSsoLogin() throws Exception {
        AamcRememberMeAccessDeniedHandler handler = new AamcRememberMeAccessDeniedHandler();
        handler.setSsoBaseUrl("http://sso");
        handler.setSsoLoginPath("/UI/Login");
        handler.setGotoUrl("http://app/page");
        // A remember-me authentication is what makes the handler redirect to the SSO login instead
        // of refusing.
        SecurityContextHolder.getContext().setAuthentication(new RememberMeAuthenticationToken("key", "jdoe",
                AuthorityUtils.createAuthorityList("ROLE_USER")));
        MockHttpServletResponse response = new MockHttpServletResponse();

        handler.handle(new MockHttpServletRequest(), response, new AccessDeniedException("no"));
        // The expected URL is ssoBaseUrl + ssoLoginPath + "?gotoUrl=" + gotoUrl + "&rm=1", with
        // gotoUrl left unencoded.
        assertEquals("http://sso/UI/Login?gotoUrl=http://app/page&rm=1", response.getRedirectedUrl());

        // An anonymous user must not be redirected: the handler should answer 403 with no
        // Location.
        SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken("key", "anon",
                AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
        response = new MockHttpServletResponse();
        handler.handle(new MockHttpServletRequest(), response, new AccessDeniedException("no"));
        assertEquals(403, response.getStatus());
        assertNull(response.getRedirectedUrl());
    }
}
