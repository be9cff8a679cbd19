package com.alrelor.mp3.surah.yasin.sudais;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The local HTTP server the shipped tracks name (http://localhost:8080/...): each path answers
 * with the status, type and body put for it, and 404 otherwise. Counts the requests per path.
 */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Object[]> pages = new ConcurrentHashMap<>();
    final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    TestServer() throws IOException {
        server = bind(System.currentTimeMillis() + 120000);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            Object[] page = pages.get(path);
            byte[] body = page != null ? (byte[]) page[2] : new byte[0];
            if (page != null) {
                exchange.getResponseHeaders().set("Content-Type", (String) page[1]);
            }
            exchange.sendResponseHeaders(page != null ? (Integer) page[0] : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Waits while another test run on this machine holds the port. */
    private static HttpServer bind(long until) throws IOException {
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > until) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException stop) {
                    throw e;
                }
            }
        }
    }

    TestServer put(String path, int status, String type, byte[] body) {
        pages.put(path, new Object[] {status, type, body});
        return this;
    }

    TestServer put(String path, String type, String body) {
        return put(path, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n != null ? n.get() : 0;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
