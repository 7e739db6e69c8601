// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.jboss.logging.Logger;

/**
 * Stand-in for Consul's KV HTTP API ({@code /v1/kv/}): enough of it for the Vert.x ConsulClient
 * calls the sidecar makes ({@code getKeys(prefix)}, {@code deleteValues(prefix)}) plus a put, with
 * the keys the engine stand-in writes on graph activation.
 *
 * <p>{@code GET /v1/kv/<prefix>?keys} lists the keys under the prefix (404 when there are none),
 * {@code PUT} stores the body, {@code DELETE ?recurse} removes every key under the prefix.
 */
public final class ConsulKvStub implements HttpHandler {

    private static final Logger LOG = Logger.getLogger(ConsulKvStub.class);
    private static final String CONTEXT = "/v1/kv/";

    private final NavigableMap<String, String> kv = new ConcurrentSkipListMap<>();

    /** Stores {@code value} under {@code key}, as {@code PUT /v1/kv/<key>} does. */
    public void put(String key, String value) {
        kv.put(key, value);
    }

    /** Every key under {@code prefix}, in key order. */
    public List<String> keys(String prefix) {
        return List.copyOf(under(prefix).keySet());
    }

    /** Removes every key under {@code prefix}; returns how many went. */
    public int deletePrefix(String prefix) {
        Map<String, String> doomed = under(prefix);
        int n = doomed.size();
        doomed.clear();
        return n;
    }

    private NavigableMap<String, String> under(String prefix) {
        return prefix.isEmpty() ? kv : kv.subMap(prefix, true, prefix + Character.MAX_VALUE, false);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String key = ex.getRequestURI().getPath().substring(CONTEXT.length());
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            switch (ex.getRequestMethod()) {
                case "GET" -> {
                    List<String> keys = query.containsKey("keys") ? keys(key) : List.of();
                    send(ex, keys.isEmpty() ? 404 : 200, keys.isEmpty() ? "" : ModuleDoors.toJson(keys));
                }
                case "PUT" -> {
                    put(key, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    send(ex, 200, "true");
                }
                case "DELETE" -> {
                    int n = query.containsKey("recurse") ? deletePrefix(key) : 0;
                    LOG.debugf("Consul KV delete %s (recurse): %d key(s)", key, n);
                    send(ex, 200, "true");
                }
                default -> send(ex, 405, "method not allowed");
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                body.startsWith("[") || body.startsWith("{") ? "application/json" : "text/plain");
        ex.getResponseHeaders().set("X-Consul-Index", "1");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
