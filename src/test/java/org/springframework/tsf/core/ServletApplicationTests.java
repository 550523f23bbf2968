/*
 * Boots a servlet application with Zuul, RestTemplate, AsyncRestTemplate, a Feign client and two
 * kinds of scheduled tasks, and checks the TSF flow end to end. Inbound headers fill the request
 * thread's context, which is cleared afterwards. Every outbound client sends the context's tags
 * and the service's own metadata to EchoServer and runs the ContextToHeaderInterceptor hooks once.
 * Zuul overrides the client's headers, and scheduled work leaves no context behind. Static fields
 * gather values from server and scheduler threads for the test thread, and its fixtures and
 * helpers are reused by ReactiveGatewayTests.
 */
package org.springframework.tsf.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.boot.test.context.SpringBootTest.WebEnvironment.RANDOM_PORT;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.cloud.openfeign.FeignClientBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.core.task.TaskExecutor;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.tsf.core.annotation.TsfScheduled;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.filter.ContextToHeaderInterceptor;
import org.springframework.tsf.core.gateway.GatewayModeHolder;
import org.springframework.tsf.core.gateway.TsfGatewayMode;
import org.springframework.tsf.core.util.TagUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * A servlet application that has the library on its classpath, served on a random port.
 */
@SpringBootTest(classes = ServletApplicationTests.App.class, webEnvironment = RANDOM_PORT, properties = {
        "TSF_APPLICATION_ID=app-1", "TSF_GROUP_ID=group-1", "TSF_NAMESPACE_ID=ns-1",
        "spring.cloud.gateway.enabled=false", "zuul.routes.echo.path=/proxy/**"})
class ServletApplicationTests {

    /** A TRANSITIVE tag and a tag without flags. */
    static final String TAGS = "[{\"key\":\"user\",\"value\":\"alice\",\"flags\":[\"TRANSITIVE\"]},"
            + "{\"key\":\"local\",\"value\":\"x\"}]";
    // Like TAGS, but sys-local has an explicit empty flags list, so only sys should be passed on.
    static final String SYSTEM_TAGS = "[{\"key\":\"sys\",\"value\":\"s\",\"flags\":[\"TRANSITIVE\"]},"
            + "{\"key\":\"sys-local\",\"value\":\"t\",\"flags\":[]}]";
    // Metadata claimed by an upstream client; outbound calls must never repeat it.
    static final String CLIENT_METADATA = "{\"applicationId\":\"up-app\",\"groupId\":\"up-group\",\"namespaceId\":\"up-ns\"}";
    // What the service's own metadata serializes to, built from the TSF_* properties above.
    static final String OWN_METADATA = "{\"applicationId\":\"app-1\",\"groupId\":\"group-1\",\"namespaceId\":\"ns-1\"}";

    // The context seen by the /context handler on the request thread.
    static final AtomicReference<TsfCoreContext> seen = new AtomicReference<>();
    // URI of the request bound to RequestContextHolder when outermostFilter ran, or null if none
    // was bound.
    static final AtomicReference<String> boundUri = new AtomicReference<>();
    // The upstream tags the request thread still held after the filter chain returned.
    static final AtomicReference<List<Tag>> leftAfterRequest = new AtomicReference<>();
    // Hook counters are shared by every outbound call in the JVM, so tests compare differences,
    // not absolute values.
    static final AtomicInteger beforeHooks = new AtomicInteger();
    static final AtomicInteger afterHooks = new AtomicInteger();
    // Runs of Spring's own @Scheduled method and of the @TsfScheduled one, kept apart so their
    // threads can be compared.
    static final Runs scheduled = new Runs();
    static final Runs tsfScheduled = new Runs();

    @Autowired
    TestRestTemplate client;

    @Autowired
    RestTemplate restTemplate;

    @Autowired
    AsyncRestTemplate asyncRestTemplate;

    @Autowired
    ApplicationContext applicationContext;

    @DynamicPropertySource
    static void zuulRoute(DynamicPropertyRegistry registry) {
        // Zuul's echo route must point at EchoServer's port, which is known only at runtime.
        registry.add("zuul.routes.echo.url", EchoServer::url);
    }

    @Test
    void servletFilterFillsTheContextForTheRequestOnly() throws Exception {
        // A full request with all three inbound headers; the handler records its context.
        client.exchange("/context", HttpMethod.GET, new HttpEntity<>(inboundHeaders()), String.class);
        assertContextFromHeaders(seen.get());
        // After the chain returned, the thread held an empty list rather than the inbound tags.
        assertEquals(Collections.emptyList(), leftAfterRequest.get());

        // A second request with no headers sees no upstream tags, so nothing carries over from the
        // first request.
        assertEquals("ok", client.getForObject("/context", String.class));
        assertEquals(Collections.emptyList(), keys(seen.get().getUpstreamTags()));
    }

    @Test
    void restTemplateSendsContextAndOwnMetadata() throws Exception {
        assertOutbound(() -> restTemplate.getForObject(EchoServer.url() + "/rest", String.class));

        // After assertOutbound removed the context, no tag headers are sent, but metadata still
        // is.
        restTemplate.getForObject(EchoServer.url() + "/rest", String.class);
        assertNull(EchoServer.received("TSF-Tags"));
        assertNull(EchoServer.received("TSF-System-Tags"));
        assertEquals(Collections.singletonList(OWN_METADATA), EchoServer.received("TSF-Metadata"));
    }

    @Test
    void asyncRestTemplateSendsContextAndOwnMetadata() throws Exception {
        // get() waits for the async call, so EchoServer's state is read after the request arrived.
        assertOutbound(() -> asyncRestTemplate.getForEntity(EchoServer.url() + "/async", String.class).get());
    }

    @Test
    void feignClientSendsContextAndOwnMetadata() throws Exception {
        // Built directly against EchoServer's URL with no client scan, and still expected to send
        // the headers like the other clients.
        final EchoClient echoClient = new FeignClientBuilder(applicationContext)
                .forType(EchoClient.class, "echo").url(EchoServer.url()).build();
        assertOutbound(echoClient::echo);
    }

    // Spring Cloud OpenFeign reads Spring MVC annotations, so @GetMapping gives the path /feign.
    interface EchoClient {
        @GetMapping("/feign")
        String echo();
    }

    @Test
    void zuulReplacesClientHeadersWithContextAndOwnMetadata() throws Exception {
        // /proxy/zuul matches zuul.routes.echo.path.
        client.exchange("/proxy/zuul", HttpMethod.GET, new HttpEntity<>(inboundHeaders()), String.class);
        // Zuul strips the /proxy prefix before forwarding.
        assertEquals("/zuul", EchoServer.lastPath);
        // Inbound TSF-Tags held user and local, but only the TRANSITIVE user tag reaches the
        // downstream service, replacing the client's header.
        assertEquals(Collections.singletonList("user"), keys(single(EchoServer.received("TSF-Tags"))));
        // The same holds for system tags: sys-local has no TRANSITIVE flag.
        assertEquals(Collections.singletonList("sys"), keys(single(EchoServer.received("TSF-System-Tags"))));
        // The client's up-app metadata is replaced by the service's own.
        assertEquals(Collections.singletonList(OWN_METADATA), EchoServer.received("TSF-Metadata"));
    }

    @Test
    void scheduledTasksRunOnTheTenThreadPoolAndLeaveNoContext() throws Exception {
        // Fifteen runs at a 10 ms delay should finish well within ten seconds; await returns false
        // on timeout.
        assertTrue(scheduled.fifteen.await(10, TimeUnit.SECONDS));
        // No run found a tag that an earlier run had left on its thread.
        assertFalse(scheduled.leaked);
        // pool-N-thread-M is how the JDK's default thread factory names threads; the thread names
        // appear in the failure message.
        assertTrue(scheduled.threads.stream().allMatch(name -> name.matches("pool-\\d+-thread-\\d+")), scheduled.threads.toString());
    }

    @Test
    void tsfScheduledTasksRunOnScheduleThreadsAndLeaveNoContext() throws Exception {
        assertTrue(tsfScheduled.fifteen.await(10, TimeUnit.SECONDS));
        assertFalse(tsfScheduled.leaked);
        // schedule-N is the name pattern a NamedThreadFactory named schedule would produce.
        assertTrue(tsfScheduled.threads.stream().allMatch(name -> name.matches("schedule-\\d+")), tsfScheduled.threads.toString());
    }

    @Test
    void taskExecutorRunsTasksOnItsNamedThreads(@Autowired @Qualifier("tsfThreadPoolTaskExecutor") TaskExecutor executor)
            throws Exception {
        final CompletableFuture<String> threadName = new CompletableFuture<>();
        // The future carries the thread name from the pool thread back to the test.
        executor.execute(() -> threadName.complete(Thread.currentThread().getName()));
        // A timeout throws TimeoutException and fails the test.
        assertTrue(threadName.get(10, TimeUnit.SECONDS).startsWith("tsf-task-executor-thread-"));
    }

    @Test
    void requestIsBoundBeforeAnyFilterRuns() {
        // getRequestURI leaves out the query string, so the bound URI is just /context.
        client.getForObject("/context?bound", String.class);
        // outermostFilter runs at HIGHEST_PRECEDENCE, so finding the request bound there shows it
        // was bound before every filter in the chain.
        assertEquals("/context", boundUri.get());
    }

    @Test
    void gatewayModeHolderHoldsTheApplicationsBean(@Autowired GatewayModeHolder holder, @Autowired TsfGatewayMode mode) {
        // The holder returns the very bean that App declares.
        assertSame(mode, holder.getTsfGatewayMode());
    }

    // Percent-encodes each JSON value the same way the library's senders do; set replaces any
    // earlier value.
    static HttpHeaders inboundHeaders() throws Exception {
        final HttpHeaders headers = new HttpHeaders();
        headers.set("TSF-Tags", URLEncoder.encode(TAGS, "UTF-8"));
        headers.set("TSF-System-Tags", URLEncoder.encode(SYSTEM_TAGS, "UTF-8"));
        headers.set("TSF-Metadata", URLEncoder.encode(CLIENT_METADATA, "UTF-8"));
        return headers;
    }

    /**
     * What a request with {@link #inboundHeaders()} to GET /context must leave in its context.
     */
    static void assertContextFromHeaders(TsfCoreContext context) {
        // Upstream tags keep every inbound tag in order, while the forwarded tags keep only the
        // TRANSITIVE one.
        assertEquals(Arrays.asList("user", "local"), keys(context.getUpstreamTags()));
        assertEquals(Collections.singletonList("user"), keys(context.getTags()));
        // System tags split the same way; sys-local's empty flags list counts as not TRANSITIVE.
        assertEquals(Arrays.asList("sys", "sys-local"), keys(context.getUpstreamSystemTags()));
        assertEquals(Collections.singletonList("sys"), keys(context.getSystemTags()));
        // The upstream metadata is the client's, read from TSF-Metadata.
        assertEquals("up-app", context.getUpstreamMetadata().getApplicationId());
        assertEquals("GET", context.getRequestHttpMethod());
        // The request path, without scheme, host or query.
        assertEquals("/context", context.getDownstreamApi());
    }

    /**
     * Makes the call with tags and system tags in this thread's context, and checks what the
     * downstream service got: those tags, the service's own metadata (from the TSF_* properties)
     * and one run of each hook.
     */
    static void assertOutbound(Call call) throws Exception {
        // The counters are read first so that only this call's hook runs are counted.
        final int before = beforeHooks.get();
        final int after = afterHooks.get();
        // Sets the tags directly on the test thread's context, bypassing the inbound filter.
        TsfCoreContextHolder.get().setTags(TagUtils.deserializeTagList(TAGS));
        TsfCoreContextHolder.get().setSystemTags(TagUtils.deserializeTagList(SYSTEM_TAGS));
        try {
            call.run();
        } finally {
            // Removed even when the call fails, so later tests on this thread start with an empty
            // context.
            TsfCoreContextHolder.remove();
        }
        // Unlike Zuul, these clients send every tag in the context, whether TRANSITIVE or not.
        assertEquals(Arrays.asList("user", "local"), keys(single(EchoServer.received("TSF-Tags"))));
        assertEquals(Arrays.asList("sys", "sys-local"), keys(single(EchoServer.received("TSF-System-Tags"))));
        assertEquals(Collections.singletonList(OWN_METADATA), EchoServer.received("TSF-Metadata"));
        // Exactly one before hook and one after hook run per call.
        assertEquals(before + 1, beforeHooks.get());
        assertEquals(after + 1, afterHooks.get());
    }

    // Like Runnable, but may throw checked exceptions such as those from Future.get.
    interface Call {
        void run() throws Exception;
    }

    static String single(List<String> values) {
        // Fails unless the header had exactly one value.
        assertEquals(1, values.size(), values.toString());
        return values.get(0);
    }

    static List<String> keys(String json) {
        // Parses tag JSON such as a TSF-Tags value and returns the keys in order.
        return keys(TagUtils.deserializeTagList(json));
    }

    static List<String> keys(List<Tag> tags) {
        return tags.stream().map(Tag::getKey).collect(Collectors.toList());
    }

    /**
     * Records the runs of one scheduled method; each run leaves a tag in its thread's context.
     */
    static class Runs {
        /**
         * Opens after fifteen runs; the scheduling tests wait on it.
         */
        final CountDownLatch fifteen = new CountDownLatch(15);
        /**
         * A concurrent set, since runs can come from several threads at once.
         */
        final Set<String> threads = ConcurrentHashMap.newKeySet();
        /**
         * Volatile so the test thread sees a flag set on a scheduler thread.
         */
        volatile boolean leaked;

        void run() {
            // A tag here means an earlier run on this thread left its context behind.
            if (!TsfCoreContextHolder.get().getTags().isEmpty()) {
                leaked = true;
            }
            // Leaves a tag, so the next run on the same thread would see it unless the context is
            // removed in between.
            TsfCoreContextHolder.get().setTags(Collections.singletonList(new Tag()));
            threads.add(Thread.currentThread().getName());
            fifteen.countDown();
        }
    }

    static class Tasks {
        @Scheduled(fixedDelay = 10)
        void scheduled() {
            scheduled.run();
        }

        /**
         * TsfScheduledAnnotationBeanPostProcessor picks this up as a 10 ms fixed-delay task.
         */
        @TsfScheduled(fixedDelay = 10)
        void tsfScheduled() {
            tsfScheduled.run();
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableZuulProxy
    @RestController
    static class App {

        @GetMapping("/context")
        String context() {
            // Records the request thread's context so the tests can inspect it after the response.
            seen.set(TsfCoreContextHolder.get());
            return "ok";
        }

        @Bean
        RestTemplate restTemplate() {
            return new RestTemplate();
        }

        @Bean
        AsyncRestTemplate asyncRestTemplate() {
            return new AsyncRestTemplate();
        }

        @Bean
        TsfGatewayMode tsfGatewayMode() {
            // GatewayModeHolder is expected to hold this bean.
            return new TsfGatewayMode() {
            };
        }

        @Bean
        Tasks tasks() {
            // As a bean, its annotated methods are found by both scheduling post-processors.
            return new Tasks();
        }

        @Bean
        ContextToHeaderInterceptor countingHooks() {
            // Counts hook runs; the outbound clients call it around writing headers.
            return new ContextToHeaderInterceptor() {
                @Override
                public void beforeContextToHeader() {
                    beforeHooks.incrementAndGet();
                }

                @Override
                public void afterContextToHeader() {
                    afterHooks.incrementAndGet();
                }
            };
        }

        /**
         * Runs before every other filter: records the request bound to the thread, and the
         * context the thread still holds once the request is done.
         */
        @Bean
        FilterRegistrationBean<Filter> outermostFilter() {
            final FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>((request, response, chain) -> {
                // Read before the chain runs, to see whether the request is already bound.
                final RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
                boundUri.set(attributes instanceof ServletRequestAttributes
                        ? ((ServletRequestAttributes) attributes).getRequest().getRequestURI() : null);
                chain.doFilter(request, response);
                // Read after the chain returns and before removing, to see what the request left
                // in the thread's context.
                leftAfterRequest.set(TsfCoreContextHolder.get().getUpstreamTags());
                // Clears the thread so a leftover here cannot reach later requests on the same
                // thread.
                TsfCoreContextHolder.remove();
            });
            // Makes this run before every other servlet filter.
            registration.setOrder(Ordered.HIGHEST_PRECEDENCE);
            return registration;
        }
    }
}
