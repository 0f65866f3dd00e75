package com.selvilia.bird.sounds.appsmix;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An HTTP server on 127.0.0.1:47311, the address the app's test data names; unknown paths give 404. */
final class LocalServer implements AutoCloseable {
    static final String BASE = "http://127.0.0.1:47311";
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Runs on the server's thread before each answer, as the client waits for it. */
    volatile Runnable beforeAnswer = () -> { };
    private final HttpServer server;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47311), 0);
        server.createContext("/", exchange -> {
            beforeAnswer.run();
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** Waits for a latch that a test and the server's answer count down between them; ten seconds at most. */
    static void await(CountDownLatch latch) {
        try {
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
