/*
 * Drives Feign clients built on TsfHardCodedTarget against EchoServer, which records the last
 * request path, then reads the thread-bound TsfCoreContextHolder. A relative request line goes to
 * the context's transfer URL when one is set and to the target URL otherwise. In both cases the
 * target URL's host and port are recorded as the downstream service name. An absolute URI argument
 * bypasses both URLs.
 */
package org.springframework.tsf.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;

import feign.Feign;
import feign.RequestLine;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.TsfHardCodedTarget;

class TsfHardCodedTargetTests {

    /** Nothing listens there: a call that reaches EchoServer did not go to this URL. */
    private static final String UNUSED = "https://127.0.0.1:1";

    interface EchoApi {
        @RequestLine("GET /relative")
        String relative();

        @RequestLine("GET")
        String absolute(URI uri);
    }

    @AfterEach
    void clear() {
        // The context is held per thread, so removing it keeps a transfer URL or downstream name
        // from leaking into the next test.
        TsfCoreContextHolder.remove();
    }

    @Test
    void relativePathGoesToTransferUrlElseTargetUrl() {
        TsfCoreContextHolder.get().setTransferUrl(EchoServer.url());
        final TsfHardCodedTarget<EchoApi> named = new TsfHardCodedTarget<>(EchoApi.class, "echo", UNUSED);
        assertEquals("echo", named.name());
        Feign.builder().target(named).relative();
        assertEquals("/relative", EchoServer.lastPath);
        assertEquals("127.0.0.1:1", TsfCoreContextHolder.get().getDownstreamServiceName());

        TsfCoreContextHolder.get().removeTransferUrl();
        EchoServer.lastPath = null;
        Feign.builder().target(new TsfHardCodedTarget<>(EchoApi.class, EchoServer.url())).relative();
        assertEquals("/relative", EchoServer.lastPath);
        assertEquals(EchoServer.url().substring(7), TsfCoreContextHolder.get().getDownstreamServiceName());
    }

    @Test
    void absoluteUrlPassesUnchanged() {
        TsfCoreContextHolder.get().setTransferUrl(UNUSED);
        Feign.builder().target(new TsfHardCodedTarget<>(EchoApi.class, UNUSED))
                .absolute(URI.create(EchoServer.url() + "/absolute"));
        assertEquals("/absolute", EchoServer.lastPath);
        // No downstream name is recorded when the request carries its own absolute URI.
        assertNull(TsfCoreContextHolder.get().getDownstreamServiceName());
    }
}
