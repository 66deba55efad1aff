/*
 * Builds one servlet context holding two Spring contexts. ContextLoaderListener creates the root
 * context from the context-wide contextConfigLocation. DelegatingFilterProxy then looks up the
 * springSecurityFilterChain bean in that root context. The DispatcherServlet creates its own child
 * context, whose beans can see the root's. main then blocks until the server stops.
 */
package org.valbenix.example;

import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Starts the example web application in embedded Jetty: the security beans of
 * security-context.xml in the root context, the controllers of web-context.xml in the
 * DispatcherServlet. Port: -Dexample.port (8080).
 */
public class ExampleApp {

    public static void main(String[] args) throws Exception {
        // Binds to localhost only, so other hosts cannot reach it. Integer.getInteger falls back
        // to 8080 when the property is absent or not a number.
        Server server = new Server(new InetSocketAddress("localhost", Integer.getInteger("example.port", 8080)));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        // Read by ContextLoaderListener only, because the servlet parameter below shadows it for
        // the DispatcherServlet.
        context.setInitParameter("contextConfigLocation", "classpath:security-context.xml");
        context.setInitParameter("webAppRootKey", "example");
        context.addEventListener(new ContextLoaderListener());
        // ERROR dispatches also pass the security chain, so error pages see the same
        // authentication; FORWARD and INCLUDE do not.
        context.addFilter(new FilterHolder(new DelegatingFilterProxy("springSecurityFilterChain")), "/*",
                EnumSet.of(DispatcherType.REQUEST, DispatcherType.ERROR));
        ServletHolder dispatcher = new ServletHolder(new DispatcherServlet());
        dispatcher.setInitParameter("contextConfigLocation", "classpath:web-context.xml");
        context.addServlet(dispatcher, "/");
        server.setHandler(context);
        server.start();
        // Keeps the main thread alive while Jetty serves requests on its own threads.
        server.join();
    }
}
