// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import ai.pipestream.data.module.v1.ProcessDataRequest;
import ai.pipestream.data.module.v1.ProcessDataResponse;
import ai.pipestream.data.module.v1.ProcessingOutcome;
import ai.pipestream.data.module.v1.ServiceMetadata;
import ai.pipestream.data.v1.LogEntry;
import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.data.v1.PipeStream;
import ai.pipestream.data.v1.ProcessConfiguration;
import ai.pipestream.data.v1.SemanticProcessingResult;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.google.protobuf.util.JsonFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.logging.Logger;

/**
 * Stand-in for the pipeline modules' HTTP test doors ({@code /modules/<name>/test/...}), the routes
 * the sidecar's {@code ModuleTestInvoker} calls.
 *
 * <ul>
 *   <li>{@code POST /modules/<name>/test/process}: the body is a serialized {@code PipeStream};
 *       the module runs on its document (the stream's {@code context_params} become the config,
 *       as config params and as string fields of the json config) and the door answers 200 JSON
 *       describing the outcome and what changed (body length, chunk, vector and result counts).
 *       An empty or undecodable body, or a stream without a document, is 400.</li>
 *   <li>{@code GET /modules/<name>/test/ramp} answers the door's streaming-ramp state;
 *       {@code POST} applies the JSON object's keys to it and answers the new state.</li>
 * </ul>
 * An unknown module is 404.
 */
public final class ModuleDoors implements HttpHandler {

    private static final Logger LOG = Logger.getLogger(ModuleDoors.class);
    private static final String CONTEXT = "/modules/";
    private static final Set<String> NON_NEGATIVE = Set.of("rate_per_second", "max_in_flight", "batch_size");

    private final Map<String, StepModule> modules;
    private final Map<String, Map<String, Object>> ramps = new ConcurrentHashMap<>();

    public ModuleDoors(Map<String, StepModule> modules) {
        this.modules = Map.copyOf(modules);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String[] parts = ex.getRequestURI().getPath().substring(CONTEXT.length()).split("/");
            if (parts.length != 3 || !parts[1].equals("test") || !Set.of("process", "ramp").contains(parts[2])) {
                reply(ex, 404, Map.of("error", "no such door route " + ex.getRequestURI().getPath()));
                return;
            }
            String name = parts[0];
            StepModule module = modules.get(name);
            if (module == null) {
                reply(ex, 404, Map.of("error", "unknown module '" + name + "'", "modules", modules.keySet()));
                return;
            }
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (parts[2].equals("process")) {
                if (!method.equals("POST")) {
                    reply(ex, 405, Map.of("error", "POST a serialized PipeStream"));
                } else {
                    process(ex, name, module, body);
                }
            } else if (method.equals("GET")) {
                reply(ex, 200, ramp(name));
            } else if (method.equals("POST")) {
                updateRamp(ex, name, new String(body, StandardCharsets.UTF_8));
            } else {
                reply(ex, 405, Map.of("error", "GET or POST"));
            }
        }
    }

    private void process(HttpExchange ex, String name, StepModule module, byte[] body) throws IOException {
        PipeStream stream;
        try {
            stream = PipeStream.parseFrom(body);
        } catch (InvalidProtocolBufferException e) {
            reply(ex, 400, Map.of("error", "body is not a serialized PipeStream: " + e.getMessage()));
            return;
        }
        if (body.length == 0 || !stream.hasDocument()) {
            reply(ex, 400, Map.of("error", body.length == 0 ? "empty body" : "PipeStream carries no document"));
            return;
        }
        Map<String, String> params = stream.getMetadata().getContextParamsMap();
        Struct.Builder json = Struct.newBuilder();
        params.forEach((k, v) -> json.putFields(k, Value.newBuilder().setStringValue(v).build()));
        ProcessDataRequest req = ProcessDataRequest.newBuilder()
                .setDocument(stream.getDocument())
                .setConfig(ProcessConfiguration.newBuilder().putAllConfigParams(params).setJsonConfig(json))
                .setMetadata(ServiceMetadata.newBuilder().setPipelineName("module-test")
                        .setPipeStepName(stream.getCurrentNodeId().isEmpty() ? name : stream.getCurrentNodeId())
                        .setStreamId(stream.getStreamId()))
                .build();
        long t0 = System.nanoTime();
        ProcessDataResponse resp;
        try {
            resp = module.process(req);
        } catch (RuntimeException e) {
            LOG.warnf(e, "Module %s threw on doc %s", name, stream.getDocument().getDocId());
            reply(ex, 500, Map.of("module", name, "error", e.toString()));
            return;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("module", name);
        out.put("doc_id", stream.getDocument().getDocId());
        out.put("stream_id", stream.getStreamId());
        out.put("outcome", resp.getOutcome().name());
        out.put("success", resp.getOutcome() == ProcessingOutcome.PROCESSING_OUTCOME_SUCCESS);
        out.put("duration_ms", (System.nanoTime() - t0) / 1_000_000.0);
        Map<String, Object> before = stats(stream.getDocument());
        out.put("before", before);
        if (resp.hasOutputDoc()) {
            Map<String, Object> after = stats(resp.getOutputDoc());
            out.put("after", after);
            out.put("changed", after.keySet().stream().filter(k -> !after.get(k).equals(before.get(k))).toList());
        }
        out.put("log", resp.getLogEntriesList().stream().map(LogEntry::getMessage).toList());
        if (resp.hasErrorDetails()) {
            out.put("error_details", resp.getErrorDetails());
        }
        reply(ex, 200, out);
    }

    private static Map<String, Object> stats(PipeDoc doc) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("blob_bytes", doc.getBlobBag().getBlob().getData().size());
        m.put("body_length", doc.getSearchMetadata().getBody().length());
        List<SemanticProcessingResult> results = doc.getSearchMetadata().getSemanticResultsList();
        m.put("result_count", results.size());
        m.put("chunk_count", results.stream().mapToInt(SemanticProcessingResult::getChunksCount).sum());
        m.put("vector_count", results.stream().flatMap(r -> r.getChunksList().stream())
                .filter(c -> c.getEmbeddingInfo().getVectorCount() > 0).count());
        m.put("chunk_metadata_keys", results.stream().flatMap(r -> r.getChunksList().stream())
                .flatMap(c -> c.getMetadataMap().keySet().stream()).distinct().sorted().toList());
        return m;
    }

    private Map<String, Object> ramp(String name) {
        return ramps.computeIfAbsent(name, k -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("module", k);
            m.put("enabled", false);
            m.put("rate_per_second", 0);
            m.put("max_in_flight", 1);
            m.put("updated_at", null);
            return java.util.Collections.synchronizedMap(m);
        });
    }

    private void updateRamp(HttpExchange ex, String name, String body) throws IOException {
        Struct.Builder parsed = Struct.newBuilder();
        try {
            JsonFormat.parser().merge(body.isBlank() ? "{}" : body, parsed);
        } catch (InvalidProtocolBufferException e) {
            reply(ex, 400, Map.of("error", "ramp body must be a JSON object: " + e.getMessage()));
            return;
        }
        for (Map.Entry<String, Value> f : parsed.getFieldsMap().entrySet()) {
            Value v = f.getValue();
            String problem = f.getKey().equals("module") && !name.equals(v.getStringValue()) ? "module cannot be changed"
                    : f.getKey().equals("enabled") && !v.hasBoolValue() ? "enabled must be true or false"
                    : NON_NEGATIVE.contains(f.getKey()) && (!v.hasNumberValue() || v.getNumberValue() < 0)
                            ? f.getKey() + " must be a non-negative number" : null;
            if (problem != null) {
                reply(ex, 400, Map.of("error", problem));
                return;
            }
        }
        Map<String, Object> state = ramp(name);
        parsed.getFieldsMap().forEach((k, v) -> state.put(k, plain(v)));
        state.put("updated_at", Instant.now().toString());
        LOG.infof("Door ramp of %s now %s", name, state);
        reply(ex, 200, state);
    }

    private static Object plain(Value v) {
        return switch (v.getKindCase()) {
            case NUMBER_VALUE -> v.getNumberValue() == Math.rint(v.getNumberValue()) && Math.abs(v.getNumberValue()) < 1e15
                    ? (Object) (long) v.getNumberValue() : (Object) v.getNumberValue();
            case STRING_VALUE -> v.getStringValue();
            case BOOL_VALUE -> v.getBoolValue();
            case STRUCT_VALUE -> v.getStructValue();
            case LIST_VALUE -> v.getListValue().getValuesList().stream().map(ModuleDoors::plain).toList();
            default -> null;
        };
    }

    private static void reply(HttpExchange ex, int status, Object body) throws IOException {
        ConsulKvStub.send(ex, status, toJson(body));
    }

    /** JSON text of maps, collections, strings, numbers, booleans, null and protobuf messages. */
    static String toJson(Object o) {
        StringBuilder sb = new StringBuilder();
        write(o, sb);
        return sb.toString();
    }

    private static void write(Object o, StringBuilder sb) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map<?, ?> m) {
            sb.append('{');
            List<Map.Entry<?, ?>> entries;
            synchronized (m) {
                entries = new ArrayList<>(m.entrySet());
            }
            for (int i = 0; i < entries.size(); i++) {
                sb.append(i == 0 ? "" : ",");
                write(String.valueOf(entries.get(i).getKey()), sb);
                sb.append(':');
                write(entries.get(i).getValue(), sb);
            }
            sb.append('}');
        } else if (o instanceof Collection<?> c) {
            sb.append('[');
            int i = 0;
            for (Object e : c) {
                sb.append(i++ == 0 ? "" : ",");
                write(e, sb);
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o instanceof Double d && (d.isNaN() || d.isInfinite()) ? "null" : o);
        } else if (o instanceof MessageOrBuilder msg) {
            try {
                sb.append(JsonFormat.printer().omittingInsignificantWhitespace().print(msg));
            } catch (InvalidProtocolBufferException e) {
                write(msg.toString(), sb);
            }
        } else {
            sb.append('"');
            for (char ch : o.toString().toCharArray()) {
                switch (ch) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    default -> sb.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
                }
            }
            sb.append('"');
        }
    }
}
