/*
 * Tests HttpExecutorHttpClientImpl against a JDK HttpServer on a free loopback port, started anew
 * before each test. /echo returns the posted body with two X-Test headers. /greeter acts as an
 * HTTP invoker endpoint: it reads a Java-serialised RemoteInvocation, records the Cookie header
 * and sets a session cookie. After each test the executor is destroyed, the server stopped and the
 * security context cleared.
 */
package org.valbenix.commons.httpclient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.util.StreamUtils;
import org.valbenix.commons.security.opensso.SsoUser;
import org.valbenix.commons.service.AuthenticationCommonsHttpInvokerRequestExecutor;
import org.valbenix.commons.spring.security.AamcUserDetails;

import com.sun.net.httpserver.HttpServer;

class HttpExecutorTest {

    /** The remote service of the HTTP invoker test. */
    public interface Greeter {
        String greet(String name);
    }

    private HttpServer server;
    private String baseUrl;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String cookie;
    private final HttpExecutorHttpClientImpl executor = new HttpExecutorHttpClientImpl();

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port; the backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", ex -> {
            byte[] body = StreamUtils.copyToByteArray(ex.getRequestBody());
            // Two values of one header, so the test can check that both arrive as separate entries
            // in order.
            ex.getResponseHeaders().add("X-Test", "a");
            ex.getResponseHeaders().add("X-Test", "b");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/greeter", ex -> {
            // String.valueOf of the header's value list gives "[iPlanetDirectoryPro=T]", or "null"
            // when no Cookie header came.
            cookie = String.valueOf(ex.getRequestHeaders().get("Cookie"));
            // A session cookie the client could send back, which the second invoker call shows it
            // does not.
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=S1; Path=/");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectInputStream in = new ObjectInputStream(ex.getRequestBody());
                    ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                RemoteInvocation invocation = (RemoteInvocation) in.readObject();
                out.writeObject(new RemoteInvocationResult("hello " + invocation.getArguments()[0]));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // The length is known only after serialising, which is why the result is buffered in
            // bytes first.
            ex.sendResponseHeaders(200, bytes.size());
            try (OutputStream out = ex.getResponseBody()) {
                bytes.writeTo(out);
            }
        });
        server.start();
        baseUrl = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() throws Exception {
        executor.destroy();
        server.stop(0);
        // The signed-in user would otherwise leak into the next test run on the same thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    void postsFormsAndAnswersDataHeadersAndStreams() throws Exception {
        executor.afterPropertiesSet();

        // Posts the map as an URL-encoded form, so the space in "j doe" arrives as "+" and the
        // echo is "name=j+doe".
        Response response = executor.execute(baseUrl + "/echo", Collections.singletonMap("name", "j doe"));

        assertEquals("name=j+doe", new String(response.getData(), StandardCharsets.UTF_8));
        List<String> values = new ArrayList<>();
        for (ResponseHeader header : response.getHeaders()) {
            // Compared without case, as the server may change the case of header names.
            if (header.getName().equalsIgnoreCase("X-Test")) {
                values.add(header.getValue());
            }
        }
        assertEquals(Arrays.asList("a", "b"), values);
        // Closing the stream hands its connection back to the pool.
        try (InputStream in = executor.stream(baseUrl + "/echo", Collections.singletonMap("x", "1"))) {
            assertEquals("x=1", StreamUtils.copyToString(in, StandardCharsets.UTF_8));
        }
        // Both requests reuse one kept-alive connection, so the pool holds exactly one.
        assertEquals(1, executor.getConnectionsInPool());
        server.stop(0);
        // With the server gone a new connection cannot open, and the ConnectException reaches the
        // caller as is.
        assertThrows(ConnectException.class, () -> executor.execute(baseUrl + "/echo", null));
    }

    @Test
    void settersIgnoreNonPositiveValuesAndIdleConnectionsAreEvicted() throws Exception {
        // A zero total and a negative per-host value are ignored, leaving the defaults 50 and 40
        // asserted below.
        executor.setMaxTotalConnections(0);
        executor.setDefaultMaxConnectionsPerHost(-1);
        // Small values for the initial delay, delay and idle timeout, so the idle connection is
        // evicted well within the 5-second wait below.
        executor.setInitialDelay(1);
        executor.setDelay(1);
        executor.setMaxIdleConnectionTimeout(1);
        executor.afterPropertiesSet();
        PoolingClientConnectionManager pool = (PoolingClientConnectionManager) executor.getConnectionManager();
        assertEquals(50, pool.getMaxTotal());
        assertEquals(40, pool.getDefaultMaxPerRoute());

        executor.execute(baseUrl + "/echo", null);
        assertEquals(1, executor.getConnectionsInPool());
        // Polls every 100 ms up to a 5-second deadline instead of sleeping a fixed time.
        long deadline = System.currentTimeMillis() + 5000;
        while (executor.getConnectionsInPool() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(0, executor.getConnectionsInPool());
    }

    @Test
    void httpInvokerSendsTheSsoCookieOverTheSharedPool() throws Exception {
        executor.afterPropertiesSet();
        // The invoker executor takes the SSO token of this authentication from the security
        // context.
        signIn("jdoe", "T");
        HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
        proxy.setServiceUrl(baseUrl + "/greeter");
        proxy.setServiceInterface(Greeter.class);
        // Wraps the shared executor, so invoker calls use the same connection pool and carry the
        // SSO cookie.
        proxy.setHttpInvokerRequestExecutor(new AuthenticationCommonsHttpInvokerRequestExecutor(executor));
        proxy.afterPropertiesSet();

        assertEquals("hello jdoe", ((Greeter) proxy.getObject()).greet("jdoe"));
        // Exactly one cookie, the SSO token; the list form shows nothing else was sent.
        assertEquals("[iPlanetDirectoryPro=T]", cookie);
        assertEquals(1, executor.getConnectionsInPool());

        // the server's session cookie for jdoe is not sent with rroe's call
        signIn("rroe", "R");
        assertEquals("hello rroe", ((Greeter) proxy.getObject()).greet("rroe"));
        // The second call carries R alone, without the JSESSIONID=S1 that the first answer set.
        assertEquals("[iPlanetDirectoryPro=R]", cookie);
    }

    /**
     * Replaces the context's authentication with an AamcUserDetails built from an SsoUser holding
     * only a name and token, with no authorities; the token is also the credentials.
     */
    private static void signIn(String username, String token) {
        SsoUser user = new SsoUser();
        user.setUsername(username);
        user.setToken(token);
        AamcUserDetails details = new AamcUserDetails(user, Collections.emptyList());
        SecurityContextHolder.getContext().setAuthentication(new PreAuthenticatedAuthenticationToken(details, token));
    }
}
