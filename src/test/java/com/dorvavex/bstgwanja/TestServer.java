package com.dorvavex.bstgwanja;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * A test's own HTTP server on localhost:8000, where the playlist's remote tracks live. A path
 * answers with its type and bytes; a held path sends its first bytes, then waits for release().
 */
public class TestServer extends ExternalResource {
    private final Map<String, String[]> answers = new ConcurrentHashMap<>();
    /**
     * The count starts at 1, so a single release frees every held answer, both waiting ones and
     * later ones, and nothing resets it.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    private HttpServer server;

    TestServer serve(String path, String type, String body) {
        answers.put(path, new String[]{type, body, "no"});
        return this;
    }

    TestServer hold(String path, String type, String body) {
        answers.put(path, new String[]{type, body, "hold"});
        return this;
    }

    void release() {
        held.countDown();
    }

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String[] answer = answers.get(exchange.getRequestURI().getPath());
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // ISO-8859-1 turns each char from 0 to 255 into one byte, so a String can carry a
            // binary body, and its length equals the char count.
            byte[] body = answer[1].getBytes("ISO-8859-1");
            exchange.getResponseHeaders().set("Content-Type", answer[0]);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (answer[2].equals("hold")) {
                    // A held body must be at least 16 bytes long, or this write throws.
                    out.write(body, 0, 16);
                    out.flush();
                    held.await();
                    out.write(body, 16, body.length - 16);
                } else {
                    out.write(body);
                }
            } catch (IOException | InterruptedException e) {
                // The client left.
            }
        });
        server.start();
    }

    @Override
    protected void after() {
        release();
        server.stop(0);
    }
}
