/*
 * Starts one JDK HttpServer when the class is first used and keeps it for the rest of the JVM.
 * Every path answers 200 with the body ok, after storing the request's path and headers in static
 * fields that the tests read once their call returns. Only the last request is kept, so a test
 * must read it before making another request.
 */
package org.springframework.tsf.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * The downstream service of the outbound tests: a plain HTTP server on a free loopback port that
 * keeps the path and headers of the last request it got.
 */
final class EchoServer {

    private static final HttpServer SERVER;

    static volatile String lastPath;

    static volatile Headers lastHeaders;

    static {
        try {
            // Port 0 lets the operating system pick a free port, and a backlog of 0 means the
            // system default.
            SERVER = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The handler runs on the server's own thread rather than the test thread, which is why
        // the fields it writes are volatile.
        SERVER.createContext("/", exchange -> {
            lastPath = exchange.getRequestURI().getPath();
            lastHeaders = exchange.getRequestHeaders();
            final byte[] body = "ok".getBytes();
            // The body length is known up front, so it is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response so the client's call can return.
            exchange.close();
        });
        SERVER.start();
    }

    private EchoServer() {
    }

    static String url() {
        // The port is known only after binding, so it is read from the running server.
        return "http://127.0.0.1:" + SERVER.getAddress().getPort();
    }

    /**
     * The values of the header in the last request, URL-decoded; null when it was not sent.
     */
    static List<String> received(String name) throws UnsupportedEncodingException {
        final List<String> values = lastHeaders.get(name);
        // Headers normalizes the case of header names, so TSF-Tags is found however the client
        // wrote it.
        if (values == null) {
            return null;
        }
        final List<String> decoded = new ArrayList<>();
        for (final String value : values) {
            decoded.add(URLDecoder.decode(value, "UTF-8"));
        }
        return decoded;
    }
}
