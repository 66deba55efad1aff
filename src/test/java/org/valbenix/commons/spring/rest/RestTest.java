/*
 * Tests the REST support code. A MockMvc app built from WebApp sends three endpoints through
 * AamcExceptionController, and the test checks the JSON error bodies and the 204 answer to a null
 * value. Further tests cover the RestUtils unwrapping and JSON parsing helpers, how privileges
 * JSON maps to equal-by-value authorities, and the interceptor that copies the signed-in wam id
 * onto outgoing requests. Each MockMvc context is built fresh from the shared servlet context, so
 * an init parameter added before the request decides the error id prefix.
 */
package org.valbenix.commons.spring.rest;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.headerDoesNotExist;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;
import static org.valbenix.commons.TestData.PRIVILEGES_JSON;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.valbenix.commons.security.provider.AamcUserProvider;
import org.valbenix.commons.service.exception.AamcExceptionController;
import org.valbenix.commons.service.exception.AamcServiceException;
import org.valbenix.commons.service.support.AamcServiceResponse;
import org.valbenix.commons.service.support.GrantedAuthorityAamcServiceResponse;
import org.valbenix.commons.spring.security.AamcGrantedAuthority;
import org.valbenix.commons.spring.security.AamcUserDetails;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class RestTest {

    /**
     * The 409 annotation on this exception is what the exception controller is expected to turn
     * into the error status.
     */
    @ResponseStatus(HttpStatus.CONFLICT)
    static class ConflictException extends RuntimeException {
    }

    @RestController
    static class SampleController extends BaseRestController {
        @GetMapping("/missing")
        public String missing() {
            // checkNullValue(null) makes the request end with 204 and an empty body, as
            // nullValuesAnswerNoContent checks.
            return RestUtils.checkNullValue(null);
        }

        @GetMapping("/fail")
        public String fail() {
            throw new IllegalStateException("boom");
        }

        @GetMapping("/conflict")
        public String conflict() {
            throw new ConflictException();
        }
    }

    @Configuration
    @EnableWebMvc
    static class WebApp {
        @Bean
        SampleController sampleController() {
            return new SampleController();
        }

        /**
         * Registering the exception controller in the same context is what turns the exceptions
         * thrown by SampleController into JSON error bodies.
         */
        @Bean
        AamcExceptionController aamcExceptionController() {
            return new AamcExceptionController();
        }
    }

    /**
     * One servlet context per test instance, so a test can add init parameters before mvc()
     * refreshes the application context.
     */
    private final MockServletContext servletContext = new MockServletContext();

    /**
     * A new context is built and refreshed on every call, so init parameters added to
     * servletContext beforehand are in place at refresh.
     */
    private MockMvc mvc() {
        AnnotationConfigWebApplicationContext ctx = new AnnotationConfigWebApplicationContext();
        ctx.setServletContext(servletContext);
        ctx.register(WebApp.class);
        ctx.refresh();
        return MockMvcBuilders.webAppContextSetup(ctx).build();
    }

    /**
     * Performs a GET, fails unless the status matches, and parses the response body as a JSON
     * tree.
     */
    private JsonNode error(String path, int status) throws Exception {
        MockHttpServletResponse response = mvc().perform(get(path)).andExpect(status().is(status)).andReturn().getResponse();
        return new ObjectMapper().readTree(response.getContentAsString());
    }

    @Test
    void controllerExceptionsAnswerTheJsonErrorBody() throws Exception {
        // The root key " myapp " is trimmed and upper-cased to give the MYAPP_ id prefix, which is
        // followed by groups of 8, 6 and 3 digits.
        servletContext.addInitParameter("webAppRootKey", " myapp ");
        JsonNode body = error("/fail", 500);
        assertTrue(body.get("id").asText().matches("MYAPP_\\d{8}_\\d{6}_\\d{3}"), body.toString());
        assertEquals(500, body.get("status").asInt());
        assertEquals("boom", body.get("message").asText());
        // The first error entry has the title "Error". Its detail is the exception's toString,
        // meaning the class name, a colon and the message.
        assertEquals("Error", body.get("errors").get(0).get("title").asText());
        assertEquals("java.lang.IllegalStateException: boom", body.get("errors").get(0).get("detail").asText());
    }

    @Test
    void errorStatusComesFromResponseStatusAndIdFallsBackToAppcode() throws Exception {
        JsonNode body = error("/conflict", 409);
        assertEquals(409, body.get("status").asInt());
        // No webAppRootKey is set in this test, so the id prefix falls back to APPCODE_.
        assertTrue(body.get("id").asText().startsWith("APPCODE_"), body.toString());
    }

    @Test
    void nullValuesAnswerNoContent() throws Exception {
        // The 204 answer has an empty body, not a JSON null.
        mvc().perform(get("/missing")).andExpect(status().isNoContent()).andExpect(content().string(""));
    }

    @Test
    void serviceResponseHelpers() {
        // getValueObject returns the value object when the error flag is false. When the flag is
        // true it throws, prefixing the errorObject with "Error Occurred: ".
        assertEquals("v", RestUtils.getValueObject(new AamcServiceResponse<String, String>(null, "v", false)));
        AamcServiceException e = assertThrows(AamcServiceException.class,
                () -> RestUtils.getValueObject(new AamcServiceResponse<String, String>("bad", "v", true)));
        assertEquals("Error Occurred: bad", e.getMessage());

        assertEquals(Arrays.asList(1, 2), RestUtils.transformJsonToGenericObject("[1,2]", new TypeReference<List<Integer>>() {
        }));
        // Malformed JSON fails with a RuntimeException that is not an AamcServiceException, so
        // callers can tell a parse failure from a service-reported error.
        RuntimeException parse = assertThrows(RuntimeException.class,
                () -> RestUtils.transformJsonToGenericObject("[1,", new TypeReference<List<Integer>>() {
                }));
        assertFalse(parse instanceof AamcServiceException);

        TypeReference<AamcServiceResponse<String, List<String>>> type = new TypeReference<AamcServiceResponse<String, List<String>>>() {
        };
        // Parses the JSON with the given type and then unwraps it like getValueObject: an error
        // flag gives AamcServiceException, and a truncated body like "{" gives a plain
        // RuntimeException.
        assertEquals(Arrays.asList("x"), RestUtils.getValueObjectFromAAMCServiceResponse(
                "{\"errorObject\":null,\"valueObject\":[\"x\"],\"error\":false}", type));
        assertThrows(AamcServiceException.class, () -> RestUtils.getValueObjectFromAAMCServiceResponse(
                "{\"errorObject\":\"bad\",\"valueObject\":[\"x\"],\"error\":true}", type));
        assertThrows(RuntimeException.class, () -> RestUtils.getValueObjectFromAAMCServiceResponse("{", type));
    }

    @Test
    void privilegesResponsesBecomeAuthoritiesEqualOnAllThreeFields() throws Exception {
        GrantedAuthorityAamcServiceResponse response = new ObjectMapper()
                .readValue(PRIVILEGES_JSON, GrantedAuthorityAamcServiceResponse.class);

        assertFalse(response.isError());
        // The parsed list holds one authority equal to ("ROLE_ADMIN", "100", "7"). The next two
        // lines show that changing only the group or only the institution breaks equality.
        assertEquals(Arrays.asList(new AamcGrantedAuthority("ROLE_ADMIN", "100", "7")), response.getGrantedAuthoritys());
        assertNotEquals(new AamcGrantedAuthority("ROLE_ADMIN", "100", "8"), response.getGrantedAuthoritys().get(0));
        assertNotEquals(new AamcGrantedAuthority("ROLE_ADMIN", "101", "7"), response.getGrantedAuthoritys().get(0));
        // A response built without JSON answers an empty list rather than null.
        assertTrue(new GrantedAuthorityAamcServiceResponse().getGrantedAuthoritys().isEmpty());
    }

    @Test
    void outgoingRequestsCarryTheWamIdHeaders() {
        RestTemplate rest = new RestTemplate();
        MockRestServiceServer server = MockRestServiceServer.bindTo(rest).build();
        // With a user in the context and "2002" given to the interceptor, the first request
        // carries AAMCWAMID 1001 and APP_WAM_ID 2002.
        server.expect(requestTo("http://svc/a")).andExpect(header("AAMCWAMID", "1001"))
                .andExpect(header("APP_WAM_ID", "2002")).andRespond(withSuccess());
        // With no signed-in user and a null app wam id, AAMCWAMID is still sent, holding the text
        // "null", and APP_WAM_ID is left out.
        server.expect(requestTo("http://svc/b")).andExpect(header("AAMCWAMID", "null"))
                .andExpect(headerDoesNotExist("APP_WAM_ID")).andRespond(withSuccess());
        AamcUserDetails user = new AamcUserDetails("jdoe", "1001");
        SecurityContextHolder.getContext().setAuthentication(new PreAuthenticatedAuthenticationToken(user, "N/A"));
        try {
            rest.getInterceptors().add(new HeaderHttpRequestInterceptor(new AamcUserProvider(), "2002"));
            rest.getForObject("http://svc/a", String.class);
            SecurityContextHolder.clearContext();
            // set(0, ...) replaces the first interceptor instead of adding a second one, so only
            // the null-app-id interceptor handles the second request.
            rest.getInterceptors().set(0, new HeaderHttpRequestInterceptor(new AamcUserProvider(), null));
            rest.getForObject("http://svc/b", String.class);
        } finally {
            SecurityContextHolder.clearContext();
        }
        // verify fails unless both expected requests were made.
        server.verify();
    }
}
