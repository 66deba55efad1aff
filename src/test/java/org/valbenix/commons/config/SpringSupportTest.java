/*
 * Checks three pieces of the commons Spring support, each in its own small context built from
 * nested configuration classes. The first renders the Swagger docs through MockMvc and checks
 * their paths. The second times beans through the TimingAspect and captures its log lines with a
 * log4j appender. The third registers the bean post-processor and records the order of one bean's
 * initialisation callbacks.
 */
package org.valbenix.commons.config;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.valbenix.commons.aspect.timing.Timed;
import org.valbenix.commons.aspect.timing.TimingAspect;
import org.valbenix.commons.bean.AbstractBeanPostProcessorServiceImpl;
import org.valbenix.commons.bean.BeanPostConstructInitialization;
import org.valbenix.commons.config.swagger.CustomizableSwaggerConfig;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class SpringSupportTest {

    /** The bean that the ping answers. */
    public static class Pong {
        /**
         * The getter is what Jackson serialises, so /ping answers {"text":"pong"}.
         */
        public String getText() {
            return "pong";
        }
    }

    @RestController
    static class PingController {
        @GetMapping("/ping")
        public Pong ping() {
            return new Pong();
        }
    }

    /**
     * Supplies the beans CustomizableSwaggerConfig is given here: a Properties bean and an aamcEnv
     * string "test", the same prefix as the property key. The asserted base path equals that
     * property's value.
     */
    @Configuration
    @EnableWebMvc
    static class SwaggerApp {
        @Bean
        Properties swagger() {
            Properties p = new Properties();
            p.setProperty("test.api.docs", "http://proxy.example.org/gateway/app");
            return p;
        }

        @Bean
        String aamcEnv() {
            return "test";
        }

        @Bean
        PingController pingController() {
            return new PingController();
        }
    }

    @Test
    void swaggerDocsUseTheEnvironmentBasePath() throws Exception {
        AnnotationConfigWebApplicationContext ctx = new AnnotationConfigWebApplicationContext();
        // A web context needs a servlet context before refresh; @EnableWebMvc beans depend on it.
        ctx.setServletContext(new MockServletContext());
        ctx.register(SwaggerApp.class, CustomizableSwaggerConfig.class);
        ctx.refresh();
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(ctx).build();

        // The listing entry joins the base path, "/api-docs/default/" and the controller name in
        // kebab case, so PingController becomes ping-controller.
        JsonNode listing = json(mvc, "/api-docs");
        assertEquals("http://proxy.example.org/gateway/app/api-docs/default/ping-controller",
                listing.get("apis").get(0).get("path").asText());
        JsonNode api = json(mvc, "/api-docs/default/ping-controller");
        // The declaration carries the property value as basePath, while the operation path stays
        // relative as "/ping".
        assertEquals("http://proxy.example.org/gateway/app", api.get("basePath").asText());
        assertEquals("/ping", api.get("apis").get(0).get("path").asText());
    }

    /**
     * Fails unless the answer is 200, then parses the body as a JSON tree.
     */
    private static JsonNode json(MockMvc mvc, String path) throws Exception {
        return new ObjectMapper().readTree(mvc.perform(get(path)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString());
    }

    /** One timed method beside an untimed one. */
    public static class TimedMethod {
        @Timed
        public String timed() {
            return "t";
        }

        public String untimed() {
            return "u";
        }
    }

    /** Every method timed. */
    @Timed
    public static class TimedClass {
        public String first() {
            return "1";
        }

        public String second() {
            return "2";
        }
    }

    /**
     * Without auto-proxying the aspect is never applied, and no line would be logged.
     */
    @Configuration
    @EnableAspectJAutoProxy
    static class TimedApp {
        @Bean
        TimingAspect timingAspect() {
            return new TimingAspect();
        }

        @Bean
        TimedMethod timedMethod() {
            return new TimedMethod();
        }

        @Bean
        TimedClass timedClass() {
            return new TimedClass();
        }
    }

    @Test
    void timedMethodsAndClassesLogTheirRunTime() {
        // A thread-safe list, since log4j calls the appender on whatever thread logs.
        List<String> lines = new CopyOnWriteArrayList<>();
        Logger logger = Logger.getLogger(TimingAspect.class);
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                lines.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        logger.addAppender(appender);
        // INFO lets messages at INFO or above reach the appender regardless of the surrounding
        // log4j configuration.
        logger.setLevel(Level.INFO);
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(TimedApp.class)) {
            assertEquals("t", ctx.getBean(TimedMethod.class).timed());
            assertEquals("u", ctx.getBean(TimedMethod.class).untimed());
            ctx.getBean(TimedClass.class).first();
            ctx.getBean(TimedClass.class).second();
        } finally {
            // Removed in finally so later tests do not keep writing into this list even after a
            // failed assertion.
            logger.removeAppender(appender);
        }
        // Four calls give three lines: timed(), first() and second(); untimed() adds none, and the
        // message shows the list if the count differs.
        assertEquals(3, lines.size(), lines.toString());
        // Expects the exact form "[TimedMethod.timed()] (took 12ms)", with any number of
        // milliseconds.
        assertTrue(lines.get(0).matches("\\[TimedMethod\\.timed\\(\\)\\] \\(took \\d+ms\\)"), lines.get(0));
        assertTrue(lines.get(1).startsWith("[TimedClass.first()] (took "), lines.get(1));
        assertTrue(lines.get(2).startsWith("[TimedClass.second()] (took "), lines.get(2));
    }

    /** Records the order of its initialisation callbacks. */
    public static class Initialized implements InitializingBean, BeanPostConstructInitialization {
        final List<String> calls = new ArrayList<>();

        @Override
        public void afterPropertiesSet() {
            calls.add("afterPropertiesSet");
        }

        @Override
        public void postConstructInitialize() {
            calls.add("postConstructInitialize");
        }
    }

    @Test
    void postConstructInitializeRunsOnceAfterSpringInitialization() {
        try (GenericApplicationContext ctx = new GenericApplicationContext()) {
            // Registered as a bean so the context applies it to every bean it creates, including
            // Initialized.
            ctx.registerBean(AbstractBeanPostProcessorServiceImpl.class);
            ctx.registerBean(Initialized.class);
            ctx.refresh();
            // Spring's afterPropertiesSet must come first and postConstructInitialize exactly
            // once; a second call would make the list longer.
            assertEquals(Arrays.asList("afterPropertiesSet", "postConstructInitialize"),
                    ctx.getBean(Initialized.class).calls);
        }
    }
}
