/*
 * Serves byte bodies registered with put from an HttpServer bound to a free loopback port, and
 * records each requested path in requests, whether or not it was found. Each file is held as an
 * array of content type, body and per-KiB delay, which the handler reads back by index, so put and
 * the handler must agree on that order. Handlers run on a cached thread pool, so a slow download
 * does not hold up other requests. The test thread reads requests while handler threads append to
 * it.
 */
package com.MileLix;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A small HTTP server on 127.0.0.1 that serves the files a test puts in it and records the paths asked for. */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and url reads the real one back, so callers
        // must build addresses through url or put.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            Object[] file = files.get(exchange.getRequestURI().getPath());
            if (file == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = (byte[]) file[1];
                exchange.getResponseHeaders().set("Content-Type", (String) file[0]);
                // Example: a 2500-byte body goes out as blocks of 1024, 1024 and 452 bytes, with a
                // sleep of the file's delay after each block, including the last.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // A delay per 1 KiB block makes a download slow enough to cancel.
                    for (int i = 0; i < body.length; i += 1024) {
                        out.write(body, i, Math.min(1024, body.length - i));
                        out.flush();
                        sleep((Long) file[2]);
                    }
                } catch (IOException e) {
                    // The client went away, as a cancelled download does.
                }
            }
            exchange.close();
        });
        // Without an executor, every exchange would run on the server's single dispatcher thread,
        // so one slow download would stall every other request.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    String put(String path, String contentType, byte[] body, long delayPerKiB) {
        files.put(path, new Object[] {contentType, body, delayPerKiB});
        return url(path);
    }

    String put(String path, String contentType, String body) {
        // Text bodies are UTF-8 and go out with no delay.
        return put(path, contentType, body.getBytes(StandardCharsets.UTF_8), 0L);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
