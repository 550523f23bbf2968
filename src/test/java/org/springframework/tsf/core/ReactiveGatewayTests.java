/*
 * Boots a reactive application with Spring Cloud Gateway and checks three things. A plain WebFlux
 * request gets its TSF context filled from the headers and stored under the exchange attribute
 * TsfCoreContext. A routed request carries the gateway's own tags and metadata to EchoServer.
 * GatewayModeHolder exists but holds no mode. Static AtomicReferences carry values from the server
 * threads that run the handlers and filters back to the test thread, and the header fixtures and
 * helpers come from ServletApplicationTests.
 */
package org.springframework.tsf.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.springframework.boot.test.context.SpringBootTest.WebEnvironment.RANDOM_PORT;
import static org.springframework.tsf.core.ServletApplicationTests.CLIENT_METADATA;
import static org.springframework.tsf.core.ServletApplicationTests.TAGS;
import static org.springframework.tsf.core.ServletApplicationTests.keys;
import static org.springframework.tsf.core.ServletApplicationTests.single;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.gateway.GatewayModeHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * A WebFlux application with Spring Cloud Gateway that has the library on its classpath, served on
 * a random port; /gw/** is routed to the EchoServer.
 */
@SpringBootTest(classes = ReactiveGatewayTests.App.class, webEnvironment = RANDOM_PORT, properties = {
        "spring.main.web-application-type=reactive",
        "TSF_APPLICATION_ID=gw-app", "TSF_GROUP_ID=gw-group", "TSF_NAMESPACE_ID=gw-ns"})
class ReactiveGatewayTests {

    // Compared as an exact string, so it depends on the field order and spacing of the JSON
    // Jackson writes for Metadata built from this test's TSF_* properties.
    static final String GATEWAY_METADATA = "{\"applicationId\":\"gw-app\",\"groupId\":\"gw-group\",\"namespaceId\":\"gw-ns\"}";

    // AtomicReference makes values set on server threads visible to the test thread.
    static final AtomicReference<TsfCoreContext> seen = new AtomicReference<>();
    static final AtomicReference<Object> attribute = new AtomicReference<>();
    // The test expects an empty list here; holding the inbound tags would mean they were still in
    // the context for the gateway to forward.
    static final AtomicReference<List<Tag>> leftoverInGateway = new AtomicReference<>();

    @Autowired
    WebTestClient client;

    @DynamicPropertySource
    static void route(DynamicPropertyRegistry registry) {
        // A list binds from one property source, so the whole route is given here.
        registry.add("spring.cloud.gateway.routes[0].id", () -> "echo");
        // EchoServer::url is a supplier read when the property is resolved, so the route uses the
        // port the server actually bound.
        registry.add("spring.cloud.gateway.routes[0].uri", EchoServer::url);
        registry.add("spring.cloud.gateway.routes[0].predicates[0]", () -> "Path=/gw/**");
    }

    @Test
    void webFilterFillsTheContextAndTheExchangeAttribute() throws Exception {
        // inboundHeaders throws a checked exception that the Consumer lambda cannot, so it is
        // wrapped.
        client.get().uri("/context").headers(headers -> {
            try {
                headers.addAll(ServletApplicationTests.inboundHeaders());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).exchange().expectStatus().isOk();
        // Runs the same context checks as the servlet test, so both web stacks must fill the
        // context alike.
        ServletApplicationTests.assertContextFromHeaders(seen.get());
        // The context stored on the exchange is the very object the handler got from
        // TsfCoreContextHolder.
        assertSame(seen.get(), attribute.get());
    }

    @Test
    void gatewayReplacesTagsFromTheContextAndMetadataWithItsOwn() throws Exception {
        // Sends inbound tags and client metadata plus X-Gateway-Tag, so TaggingFilter swaps the
        // context's tags for one tag keyed gateway.
        client.get().uri("/gw/tagged").header("TSF-Tags", URLEncoder.encode(TAGS, "UTF-8"))
                .header("TSF-Metadata", URLEncoder.encode(CLIENT_METADATA, "UTF-8"))
                .header("X-Gateway-Tag", "yes").exchange().expectStatus().isOk();
        // TaggingFilter found no upstream tags left in the context.
        assertEquals(Collections.emptyList(), leftoverInGateway.get());
        // Exactly one TSF-Tags value reaches EchoServer, and it holds only the gateway's tag, not
        // the inbound user and local tags.
        assertEquals(Collections.singletonList("gateway"), keys(single(EchoServer.received("TSF-Tags"))));
        // Metadata sent downstream is the gateway's own, built from its TSF_* properties, not the
        // client's up-app.
        assertEquals(Collections.singletonList(GATEWAY_METADATA), EchoServer.received("TSF-Metadata"));

        // Without X-Gateway-Tag the context holds no tags.
        client.get().uri("/gw/untagged").header("TSF-Tags", URLEncoder.encode(TAGS, "UTF-8"))
                .exchange().expectStatus().isOk();
        // The inbound header is passed through as sent, so after decoding it equals TAGS exactly.
        assertEquals(Collections.singletonList(TAGS), EchoServer.received("TSF-Tags"));
        // No system tags came in and none were added, so EchoServer gets no such header.
        assertNull(EchoServer.received("TSF-System-Tags"));
    }

    @Test
    void gatewayModeHolderHoldsNullWithoutAnApplicationBean(@Autowired GatewayModeHolder holder) {
        // App declares no TsfGatewayMode bean.
        assertNull(holder.getTsfGatewayMode());
    }

    /**
     * Runs between TsfContextScgFilter and TsfScgFilter: records the upstream tags the context
     * still held, and puts a tag in the context when the request asks for it.
     */
    static class TaggingFilter implements GlobalFilter, Ordered {

        @Override
        public int getOrder() {
            // GlobalFilters run in ascending order, so changing this value can move the filter
            // before or after the TSF filters.
            return 0;
        }

        @Override
        public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
            // Read before this filter changes anything, to record what the inbound request left in
            // the context.
            leftoverInGateway.set(TsfCoreContextHolder.get().getUpstreamTags());
            if (exchange.getRequest().getHeaders().containsKey("X-Gateway-Tag")) {
                final Tag tag = new Tag();
                tag.setKey("gateway");
                // Replaces the context's tag list with a tag that has a null value and no flags.
                TsfCoreContextHolder.get().setTags(Collections.singletonList(tag));
            }
            return chain.filter(exchange);
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class App {

        @GetMapping("/context")
        String context(ServerWebExchange exchange) {
            // Captures the holder's context on the thread handling this request.
            seen.set(TsfCoreContextHolder.get());
            // Reads the context the library left on the exchange under the attribute name
            // TsfCoreContext.
            attribute.set(exchange.getAttribute("TsfCoreContext"));
            return "ok";
        }

        @Bean
        TaggingFilter taggingFilter() {
            // As a bean, Spring Cloud Gateway applies it as a GlobalFilter to every route.
            return new TaggingFilter();
        }
    }
}
