/*
 * One handler on the root path serves every request and records the full request URI. Paths set
 * through answer get their status and body; unset paths get 404 with no body. A relayed path waits
 * for its latch, then forwards the query to the target and passes the target's status and body
 * back. The server binds a free localhost port, so addresses must come from url(), and close stops
 * it without delay.
 */
package de.dorvaza.quickandeasy;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * A local server for the cases the stand-in never produces: each path answers the status and bytes
 * a test sets, or passes the request on to the stand-in once the test lets it; requests are recorded.
 */
public final class FakeServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Integer> statuses = new HashMap<String, Integer>();
    private final Map<String, byte[]> bodies = new HashMap<String, byte[]>();
    private final Map<String, String> relays = new HashMap<String, String>();
    private final Map<String, CountDownLatch> holds = new HashMap<String, CountDownLatch>();
    public final List<String> requests = new ArrayList<String>();

    public FakeServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The lock guards the list against the test thread reading it while the server thread
            // adds an entry.
            synchronized (requests) {
                requests.add(exchange.getRequestURI().toString());
            }
            byte[] body = bodies.getOrDefault(path, new byte[0]);
            int status = statuses.getOrDefault(path, 404);
            if (relays.containsKey(path)) {
                try {
                    // Holds this request until the test counts the latch down; an interrupt ends
                    // the exchange with an IOException.
                    holds.get(path).await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // The target address takes the place of the path, and the raw query is appended
                // after a question mark.
                HttpURLConnection target = (HttpURLConnection) new URL(relays.get(path) + "?"
                        + exchange.getRequestURI().getRawQuery()).openConnection();
                status = target.getResponseCode();
                // Non-200 answers are read from the error stream, which can be null, in which case
                // the body is empty.
                try (InputStream in = status == 200 ? target.getInputStream() : target.getErrorStream()) {
                    body = in == null ? new byte[0] : in.readAllBytes();
                }
            }
            // A length of -1 tells HttpServer there is no body; otherwise the exact byte count is
            // announced before writing.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void answer(String path, int status, byte[] body) {
        statuses.put(path, status);
        bodies.put(path, body);
    }

    /** Passes the path on to the target address once the hold is released. */
    public void relay(String path, String target, CountDownLatch hold) {
        relays.put(path, target);
        holds.put(path, hold);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
