// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jboss.logging.Logger;

/**
 * Stand-in for Consul's KV HTTP API ({@code /v1/kv/}): enough of it for the Vert.x ConsulClient
 * calls the sidecar makes ({@code getKeys(prefix)}, {@code deleteValues(prefix)}) plus single-value
 * put/get/delete, with the keys the engine stand-in writes on graph activation.
 *
 * <p>{@code GET /v1/kv/<prefix>?keys} lists the keys under the prefix (404 when there are none),
 * {@code GET /v1/kv/<key>} answers Consul's entry array (with {@code ?recurse}, every entry under
 * the prefix), {@code PUT} stores the body, {@code DELETE} removes the key, or with
 * {@code ?recurse} every key under the prefix.
 */
public final class ConsulKvStub implements HttpHandler {

    private static final Logger LOG = Logger.getLogger(ConsulKvStub.class);
    private static final String CONTEXT = "/v1/kv/";

    private record Entry(String value, long createIndex, long modifyIndex) {}

    private final NavigableMap<String, Entry> kv = new ConcurrentSkipListMap<>();
    private final AtomicLong index = new AtomicLong();

    /** Stores {@code value} under {@code key}, as {@code PUT /v1/kv/<key>} does. */
    public void put(String key, String value) {
        long i = index.incrementAndGet();
        kv.merge(key, new Entry(value, i, i), (old, neu) -> new Entry(value, old.createIndex(), i));
    }

    /** The value under {@code key}, or null. */
    public String get(String key) {
        Entry e = kv.get(key);
        return e == null ? null : e.value();
    }

    /** Every key under {@code prefix}, in key order. */
    public List<String> keys(String prefix) {
        return List.copyOf(under(prefix).keySet());
    }

    /** Removes every key under {@code prefix}; returns how many went. */
    public int deletePrefix(String prefix) {
        Map<String, Entry> doomed = under(prefix);
        int n = doomed.size();
        doomed.clear();
        return n;
    }

    private NavigableMap<String, Entry> under(String prefix) {
        return prefix.isEmpty() ? kv : kv.subMap(prefix, true, prefix + Character.MAX_VALUE, false);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String key = ex.getRequestURI().getPath().substring(CONTEXT.length());
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            switch (ex.getRequestMethod()) {
                case "GET" -> get(ex, key, query);
                case "PUT" -> {
                    put(key, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    send(ex, 200, "true");
                }
                case "DELETE" -> {
                    int n = query.containsKey("recurse") ? deletePrefix(key) : (kv.remove(key) == null ? 0 : 1);
                    LOG.debugf("Consul KV delete %s%s: %d key(s)", key, query.containsKey("recurse") ? " (recurse)" : "", n);
                    send(ex, 200, "true");
                }
                default -> send(ex, 405, "method not allowed");
            }
        }
    }

    private void get(HttpExchange ex, String key, Map<String, String> query) throws IOException {
        if (query.containsKey("keys")) {
            List<String> keys = keys(key);
            send(ex, keys.isEmpty() ? 404 : 200, keys.isEmpty() ? "" : ModuleDoors.toJson(keys));
            return;
        }
        Map<String, Entry> entries = query.containsKey("recurse") ? under(key)
                : kv.containsKey(key) ? Map.of(key, kv.get(key)) : Map.of();
        if (entries.isEmpty()) {
            send(ex, 404, "");
            return;
        }
        if (query.containsKey("raw") && !query.containsKey("recurse")) {
            send(ex, 200, entries.get(key).value());
            return;
        }
        List<Object> out = new ArrayList<>();
        entries.forEach((k, e) -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("LockIndex", 0);
            m.put("Key", k);
            m.put("Flags", 0);
            m.put("Value", Base64.getEncoder().encodeToString(e.value().getBytes(StandardCharsets.UTF_8)));
            m.put("CreateIndex", e.createIndex());
            m.put("ModifyIndex", e.modifyIndex());
            out.add(m);
        });
        send(ex, 200, ModuleDoors.toJson(out));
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
