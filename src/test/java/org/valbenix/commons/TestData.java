package org.valbenix.commons;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import org.springframework.http.MediaType;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;
import org.valbenix.commons.security.opensso.OpenSSORestOperations;

/**
 * Answers of the outside servers as the tests' mock servers give them.
 */
public final class TestData {

    /**
     * wamId 1001 and aamcId 5001 are JSON numbers. The consent date is an ISO date string.
     */
    public static final String USER_JSON = "{\"username\":\"jdoe\",\"wamId\":1001,\"aamcId\":5001,"
            + "\"accountLevel\":2,\"emailAddress\":\"jdoe@example.org\",\"aamcFirstConsentDate\":\"2024-01-15\"}";

    /**
     * The privileges envelope with error false and one ROLE_ADMIN authority at institution 100,
     * group 7.
     */
    public static final String PRIVILEGES_JSON = "{\"errorObject\":null,\"valueObject\":[{\"authority\":\"ROLE_ADMIN\","
            + "\"institutionId\":\"100\",\"groupId\":\"7\"}],\"error\":false}";

    /**
     * The wamId is appended to this URL, then "&appCd=" and the application code. For example,
     * wamId 1001 and appCd APP give ...grantedAuthority?wamId=1001&appCd=APP.
     */
    public static final String PRIVILEGES_URL = "http://priv/privilegesService/services-rs/grantedAuthority?wamId=";

    private TestData() {
    }

    /** A mock server bound to the template, answering in any order. */
    public static MockRestServiceServer server(RestTemplate rest) {
        // Expectations may be met in any order. A request that matches none of them fails the
        // test.
        return MockRestServiceServer.bindTo(rest).ignoreExpectOrder(true).build();
    }

    /** The privileges service gives ROLE_ADMIN to wamId for appCd, as often as asked. */
    public static void privileges(MockRestServiceServer server, String wamId, String appCd) {
        // requestTo compares the whole URI, so the parameter order must match exactly. manyTimes
        // lets repeated lookups of the same pair match.
        server.expect(ExpectedCount.manyTimes(), requestTo(PRIVILEGES_URL + wamId + "&appCd=" + appCd))
                .andRespond(withSuccess(PRIVILEGES_JSON, MediaType.APPLICATION_JSON));
    }

    /** The SSO client of http://sso over the template. */
    public static OpenSSORestOperations sso(RestTemplate rest) throws Exception {
        OpenSSORestOperations sso = new OpenSSORestOperations();
        sso.setSsoBaseUrl("http://sso");
        sso.setRestTemplate(rest);
        // The template is set before this call, so no default template is created, and the base
        // URL is checked.
        sso.afterPropertiesSet();
        return sso;
    }
}
