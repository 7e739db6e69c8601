/*
 * Exposes REST endpoints that list, inspect, create, provision, deprovision and delete search
 * indices and fetch single documents, each by making one or more blocking gRPC calls to the
 * opensearch-manager service and reshaping the protobuf reply into JSON maps. Each endpoint that
 * calls the manager catches runtime failures from those calls and passes them to toErrorResponse,
 * which turns a gRPC status into an HTTP status and an error body. Deprovision first lists indices
 * by prefix, keeps the parent and its double-dash side indices, then hands them to
 * deleteInSequence, which deletes one at a time and reports per-index results. Destructive
 * endpoints refuse names outside fixed prefixes unless force is set.
 */
package ai.pipestream.module.pipelineprobe;

import ai.pipestream.opensearch.v1.CreateIndexRequest;
import ai.pipestream.opensearch.v1.CreateIndexResponse;
import ai.pipestream.opensearch.v1.DeleteIndexRequest;
import ai.pipestream.opensearch.v1.DeleteIndexResponse;
import ai.pipestream.opensearch.v1.GetIndexMappingRequest;
import ai.pipestream.opensearch.v1.GetIndexMappingResponse;
import ai.pipestream.opensearch.v1.GetIndexStatsRequest;
import ai.pipestream.opensearch.v1.GetIndexStatsResponse;
import ai.pipestream.opensearch.v1.GetOpenSearchDocumentRequest;
import ai.pipestream.opensearch.v1.GetOpenSearchDocumentResponse;
import ai.pipestream.opensearch.v1.IndexExistsRequest;
import ai.pipestream.opensearch.v1.IndexExistsResponse;
import ai.pipestream.opensearch.v1.ListIndicesRequest;
import ai.pipestream.opensearch.v1.ListIndicesResponse;
import ai.pipestream.opensearch.v1.OpenSearchIndexInfo;
import ai.pipestream.opensearch.v1.OpenSearchManagerServiceGrpc;
import ai.pipestream.opensearch.v1.ProvisionIndexRequest;
import ai.pipestream.opensearch.v1.ProvisionIndexResponse;
import ai.pipestream.opensearch.v1.VectorFieldSummary;
import ai.pipestream.schemamanager.v1.VectorFieldDefinition;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.util.JsonFormat;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.quarkus.grpc.GrpcClient;
import io.smallrye.common.annotation.RunOnVirtualThread;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;

/**
 * Sidecar-only admin endpoints for direct index management.
 * Routes through opensearch-manager.
 *
 * <pre>
 * GET    /test-sidecar/v1/indices                    — list indices
 * GET    /test-sidecar/v1/indices/{name}/stats        — index stats
 * GET    /test-sidecar/v1/indices/{name}/exists       — index existence check
 * GET    /test-sidecar/v1/indices/{name}/mapping      — index mapping
 * POST   /test-sidecar/v1/indices                     — create index {indexName, dimensions, fieldName?}
 * POST   /test-sidecar/v1/indices/provision           — semantic-driven index provisioning {indexName, semanticConfigIds}
 * POST   /test-sidecar/v1/indices/deprovision         — UAT cleanup: teardown via manager {indexName, force?}
 * DELETE /test-sidecar/v1/indices/{name}              — delete index (test-pipeline-* or pipeline-* unless force=true)
 * GET    /test-sidecar/v1/indices/{name}/documents/{id} — get document
 * </pre>
 */
@Path("/test-sidecar/v1/indices")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class IndexAdminResource {

    /**
     * Used only to log a failure to serialize an index mapping.
     */
    private static final Logger LOG = Logger.getLogger(IndexAdminResource.class);

    /**
     * Blocking stub for the manager service; each call waits for the reply, which is why each
     * endpoint that uses it is marked to run on a virtual thread.
     */
    @GrpcClient("opensearch-manager")
    OpenSearchManagerServiceGrpc.OpenSearchManagerServiceBlockingStub openSearchManagerService;

    /**
     * Used to parse the printed mapping JSON into a Map and to write error bodies as JSON text.
     */
    @Inject
    ObjectMapper objectMapper;

    @GET
    @RunOnVirtualThread
    public Response listIndices(@QueryParam("prefix") String prefix) {
        ListIndicesRequest.Builder b = ListIndicesRequest.newBuilder();
        // A null or blank prefix leaves the filter unset, so every index the manager returns is
        // listed.
        if (prefix != null && !prefix.isBlank()) b.setPrefixFilter(prefix);
        try {
            ListIndicesResponse resp = openSearchManagerService.listIndices(b.build());

            List<Map<String, Object>> indices = new ArrayList<>();
            for (OpenSearchIndexInfo info : resp.getIndicesList()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("name", info.getName());
                entry.put("documentCount", info.getDocumentCount());
                entry.put("sizeInBytes", info.getSizeInBytes());
                entry.put("status", info.getStatus());

                // The vectorFields key is added only when the index has at least one vector field,
                // so clients must treat it as optional.
                if (info.getVectorFieldsCount() > 0) {
                    List<Map<String, Object>> vectorFields = new ArrayList<>();
                    for (VectorFieldSummary vf : info.getVectorFieldsList()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("vectorSetId", vf.getVectorSetId());
                        row.put("vectorSetName", vf.getVectorSetName());
                        row.put("fieldName", vf.getFieldName());
                        row.put("resultSetName", vf.getResultSetName());
                        row.put("dimensions", vf.getDimensions());
                        vectorFields.add(row);
                    }
                    entry.put("vectorFields", vectorFields);
                }

                indices.add(entry);
            }

            // count is the size of the list built above; an empty manager reply gives indices as
            // an empty list and count 0.
            return Response.ok(Map.of("indices", indices, "count", indices.size())).build();
        } catch (RuntimeException err) {
            return toErrorResponse(err);
        }
    }

    @GET
    @Path("/{indexName}/stats")
    @RunOnVirtualThread
    public Response getIndexStats(@PathParam("indexName") String indexName) {
        try {
            GetIndexStatsResponse resp = openSearchManagerService.getIndexStats(
                    GetIndexStatsRequest.newBuilder().setIndexName(indexName).build());
            Map<String, Object> result = new LinkedHashMap<>();
            // The indexName echoed back is the path value, while success, counts and message come
            // from the manager's reply.
            result.put("indexName", indexName);
            result.put("success", resp.getSuccess());
            result.put("documentCount", resp.getDocumentCount());
            result.put("sizeInBytes", resp.getSizeInBytes());
            result.put("message", resp.getMessage());
            return Response.ok(result).build();
        } catch (RuntimeException err) {
            return toErrorResponse(err);
        }
    }

    @GET
    @Path("/{indexName}/exists")
    @RunOnVirtualThread
    public Response indexExists(@PathParam("indexName") String indexName) {
        try {
            IndexExistsResponse resp = openSearchManagerService.indexExists(
                    IndexExistsRequest.newBuilder().setIndexName(indexName).build());
            // When the manager answers, the result is 200 carrying its exists flag; a gRPC error
            // goes to toErrorResponse instead.
            return Response.ok(Map.of("indexName", indexName, "exists", resp.getExists())).build();
        } catch (RuntimeException err) {
            return toErrorResponse(err);
        }
    }

    @GET
    @Path("/{indexName}/mapping")
    @RunOnVirtualThread
    public Response getIndexMapping(@PathParam("indexName") String indexName) {
        try {
            GetIndexMappingResponse resp = openSearchManagerService.getIndexMapping(
                    GetIndexMappingRequest.newBuilder().setIndexName(indexName).build());

            try {
                // The mappings message is printed to JSON with protobuf's JsonFormat and reparsed
                // by Jackson into a Map, so the body nests it as a JSON object rather than as an
                // escaped string.
                String mappingsJson = com.google.protobuf.util.JsonFormat.printer()
                        .print(resp.getMappings());
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("indexName", resp.getIndexName());
                body.put("mappings", objectMapper.readValue(mappingsJson,
                        new TypeReference<Map<String, Object>>() {}));
                return Response.ok(body).build();
            } catch (Exception e) {
                LOG.error("Failed to serialize index mapping", e);
                return Response.status(500)
                        .entity(Map.of("error", e.getMessage()))
                        .build();
            }
        } catch (RuntimeException err) {
            return toErrorResponse(err);
        }
    }

    @POST
    @RunOnVirtualThread
    public Response createIndex(Map<String, Object> payload) {
        String indexName = (String) payload.get("indexName");
        if (indexName == null || indexName.isBlank()) {
            return Response.status(400).entity(Map.of("error", "Missing 'indexName'")).build();
        }

        // dimensions has no default: a body without the key is rejected with 400 before any gRPC
        // call.
        if (!payload.containsKey("dimensions")) {
            return Response.status(400).entity(Map.of("error",
                    "Missing 'dimensions' — no default; must be specified explicitly")).build();
        }
        // Any JSON number is accepted and truncated by intValue, so 384 and 384.9 both give 384.
        int dimensions = ((Number) payload.get("dimensions")).intValue();
        // fieldName falls back to embeddings only when the key is absent from the body.
        String fieldName = payload.containsKey("fieldName")
                ? (String) payload.get("fieldName") : "embeddings";

        CreateIndexRequest.Builder req = CreateIndexRequest.newBuilder()
                .setIndexName(indexName)
                .setVectorFieldDefinition(VectorFieldDefinition.newBuilder()
                        .setDimension(dimensions)
                        .build())
                .setVectorFieldName(fieldName);

        try {
            CreateIndexResponse resp = openSearchManagerService.createIndex(req.build());
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", resp.getSuccess());
            result.put("indexName", indexName);
            result.put("fieldName", fieldName);
            result.put("dimensions", dimensions);
            // On success the message is composed locally, for example indexName test-a with 384
            // dimensions gives Index 'test-a' created with 384d kNN vectors; on failure the
            // manager's message is passed through, still with HTTP 200.
            result.put("message", resp.getSuccess()
                    ? "Index '" + indexName + "' created with " + dimensions + "d kNN vectors"
                    : resp.getMessage());
            return Response.ok(result).build();
        } catch (RuntimeException err) {
            return toErrorResponse(err);
        }
    }

    /**
     * Semantic-driven provisioning — asks opensearch-manager to provision the index
     * for the referenced SemanticConfigs.
     *
     * <p>Request body: {@code { "indexName": "test-foo", "semanticConfigIds": ["cfg-001", ...] }}.
     */
    @POST
    @Path("/provision")
    @RunOnVirtualThread
    public Response provisionIndex(Map<String, Object> payload) {
        String indexName = (String) payload.get("indexName");
        if (indexName == null || indexName.isBlank()) {
            return Response.status(400).entity(Map.of("error", "Missing 'indexName'")).build();
        }

        // semanticConfigIds is optional: a missing or non-list value leaves configIds empty, and
        // the request is still sent with no ids.
        List<String> configIds = new ArrayList<>();
        Object cfg = payload.get("semanticConfigIds");
        if (cfg instanceof List<?> list) {
            // Null elements are skipped and other elements become strings through toString, so a
            // JSON number 7 is sent as the id 7.
            for (Object o : list) if (o != null) configIds.add(o.toString());
        }

        ProvisionIndexRequest req = ProvisionIndexRequest.newBuilder()
                .setIndexName(indexName)
                .addAllSemanticConfigIds(configIds)
                .build();

        try {
            ProvisionIndexResponse resp = openSearchManagerService.provisionIndex(req);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", resp.getSuccess());
            result.put("indexName", indexName);
            // indicesCreated and bindingsProvisioned are reported as the manager returns them;
            // success false still returns HTTP 200.
            result.put("indicesCreated", resp.getIndicesCreatedList());
            result.put("bindingsProvisioned", resp.getBindingsProvisioned());
            result.put("message", resp.getMessage());
            return Response.ok(result).build();
        } catch (RuntimeException err) {
            return toErrorResponse(err);
        }
    }

    /**
     * UAT cleanup — tears down a provisioned index by delegating to opensearch-manager.
     *
     * <p>The manager's {@code ListIndices(prefixFilter)} accepts a prefix so the
     * side indices ({@code <parent>--...}) can be enumerated along with their parent.
     * We enumerate the match set, then delete each matched index via the
     * single-target {@code DeleteIndex} RPC.
     *
     * <p>Safety: refuses to deprovision unless the payload carries {@code force: true},
     * except when {@code indexName} starts with {@code test-} or {@code pipeline-}.
     *
     * <p>Request body: {@code { "indexName": "test-foo", "force": true|false }}.
     */
    @POST
    @Path("/deprovision")
    @RunOnVirtualThread
    public Response deprovisionIndex(Map<String, Object> payload) {
        String indexName = (String) payload.get("indexName");
        if (indexName == null || indexName.isBlank()) {
            return Response.status(400).entity(Map.of("error", "Missing 'indexName'")).build();
        }
        // Only a JSON boolean true counts as force; the string true or a missing key leaves force
        // false.
        boolean force = Boolean.TRUE.equals(payload.get("force"));
        // Without force the name must pass isTestPrefixed; with force any non-blank name proceeds.
        if (!force && !isTestPrefixed(indexName)) {
            return Response.status(403).entity(Map.of("error",
                    "Safety restriction: deprovision only operates on test-*/pipeline-* indices. "
                            + "Use force=true to override.")).build();
        }

        // `--` separates side indices from their parent; the prefix filter
        // returns both parent and children in one call.
        String sidePrefix = indexName + "--";
        try {
            // The filter is a plain prefix, so it can also return unrelated names; for test-foo it
            // may return test-foo, test-foo--chunks and test-foobar.
            ListIndicesResponse listResp = openSearchManagerService.listIndices(
                    ListIndicesRequest.newBuilder().setPrefixFilter(indexName).build());

            List<String> targets = new ArrayList<>();
            for (OpenSearchIndexInfo info : listResp.getIndicesList()) {
                String n = info.getName();
                // Only the exact name and names starting with the name plus a double dash are
                // kept, so from that example test-foobar is dropped and the targets are test-foo
                // and test-foo--chunks.
                if (n.equals(indexName) || n.startsWith(sidePrefix)) targets.add(n);
            }

            // With no matches targets is empty and deleteInSequence reports requested 0 with
            // success true.
            return deleteInSequence(targets);
        } catch (RuntimeException err) {
            return toErrorResponse(err);
        }
    }

    /**
     * Delete each target index in sequence, collecting per-index outcomes so a single
     * failure doesn't hide the other deletions from the caller.
     */
    private Response deleteInSequence(List<String> targets) {
        // LinkedHashMap keeps the JSON keys in the order requested, deleted, failures, success.
        Map<String, Object> outcome = new LinkedHashMap<>();
        List<String> deleted = new ArrayList<>();
        List<Map<String, String>> failures = new ArrayList<>();
        for (String target : targets) {
            try {
                // Each delete is a separate call; a failure is recorded and the loop moves on to
                // the next target.
                DeleteIndexResponse resp = openSearchManagerService.deleteIndex(
                        DeleteIndexRequest.newBuilder().setIndexName(target).build());
                if (resp.getSuccess()) {
                    deleted.add(target);
                } else {
                    // A reply with success false counts as a failure carrying the manager's
                    // message.
                    failures.add(Map.of("indexName", target, "message", resp.getMessage()));
                }
            } catch (RuntimeException err) {
                // A thrown error is recorded with its message, or with the exception's simple
                // class name when the message is null, since Map.of rejects null values.
                failures.add(Map.of("indexName", target,
                        "message", err.getMessage() != null ? err.getMessage() : err.getClass().getSimpleName()));
            }
        }
        outcome.put("requested", targets.size());
        outcome.put("deleted", deleted);
        outcome.put("failures", failures);
        // The HTTP status is 200 whatever happened; success is true only when no target failed,
        // which includes an empty target list.
        outcome.put("success", failures.isEmpty());
        return Response.ok(outcome).build();
    }

    private static boolean isTestPrefixed(String name) {
        // Because test-pipeline- names also start with test-, the names accepted here are those
        // starting with test- or pipeline-.
        return name.startsWith("test-pipeline-")
                || name.startsWith("pipeline-")
                || name.startsWith("test-");
    }

    @DELETE
    @Path("/{indexName}")
    @RunOnVirtualThread
    public Response deleteIndex(@PathParam("indexName") String indexName,
                                @QueryParam("force") @DefaultValue("false") boolean force) {
        // Without force this endpoint accepts only test-pipeline- and pipeline- names, a narrower
        // set than isTestPrefixed, so test-foo is refused here but allowed by deprovision.
        if (!force && !indexName.startsWith("test-pipeline-") && !indexName.startsWith("pipeline-")) {
            return Response.status(403).entity(Map.of("error",
                    "Safety restriction: can only delete test-pipeline-* or pipeline-* indices. "
                    + "Use force=true to override.")).build();
        }
        try {
            DeleteIndexResponse resp = openSearchManagerService.deleteIndex(
                    DeleteIndexRequest.newBuilder().setIndexName(indexName).build());
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("indexName", indexName);
            // A success false reply from the manager still returns HTTP 200 along with its
            // message.
            result.put("success", resp.getSuccess());
            result.put("message", resp.getMessage());
            return Response.ok(result).build();
        } catch (RuntimeException err) {
            return toErrorResponse(err);
        }
    }

    @GET
    @Path("/{indexName}/documents/{documentId}")
    @RunOnVirtualThread
    public Response getDocument(@PathParam("indexName") String indexName,
                                @PathParam("documentId") String documentId) {
        try {
            GetOpenSearchDocumentResponse resp = openSearchManagerService.getOpenSearchDocument(
                    GetOpenSearchDocumentRequest.newBuilder()
                            .setIndexName(indexName)
                            .setDocumentId(documentId)
                            .build());
            // A not-found reply is answered with 404 and the manager's message directly, not
            // through toErrorResponse.
            if (!resp.getFound()) {
                return Response.status(404).entity(Map.of(
                        "found", false, "message", resp.getMessage())).build();
            }

            try {
                // preservingProtoFieldNames keeps field names as written in the proto definition
                // instead of lowerCamelCase, and the printed JSON string is returned as the body
                // unchanged.
                String docJson = com.google.protobuf.util.JsonFormat.printer()
                        .preservingProtoFieldNames()
                        .print(resp.getDocument());
                return Response.ok(docJson).type(MediaType.APPLICATION_JSON).build();
            } catch (Exception e) {
                // Catches the checked printing error, which the outer handler would not, and
                // answers 500.
                return Response.status(500).entity(Map.of("error", e.getMessage())).build();
            }
        } catch (RuntimeException err) {
            return toErrorResponse(err);
        }
    }

    /**
     * Maps a gRPC failure (typically a {@link StatusRuntimeException}) to an HTTP response
     * with a semantically appropriate status code, preserving the upstream error message.
     * Falls back to 500 for non-gRPC runtime failures; never leaks a stack trace to the caller.
     */
    private Response toErrorResponse(Throwable err) {
        // Defaults to 500 with the exception message, or its simple class name when the message is
        // null.
        int http = 500;
        String message = err.getMessage() != null ? err.getMessage() : err.getClass().getSimpleName();
        if (err instanceof StatusRuntimeException sre) {
            Status.Code code = sre.getStatus().getCode();
            // For gRPC errors the status description, when present, replaces that message.
            message = sre.getStatus().getDescription() != null
                    ? sre.getStatus().getDescription() : message;
            // For example NOT_FOUND with description index missing becomes 404 with error index
            // missing; UNAVAILABLE and DEADLINE_EXCEEDED become 502; any code not listed stays
            // 500.
            http = switch (code) {
                case NOT_FOUND -> 404;
                case PERMISSION_DENIED, FAILED_PRECONDITION -> 403;
                case INVALID_ARGUMENT -> 400;
                case UNAVAILABLE, DEADLINE_EXCEEDED -> 502;
                default -> 500;
            };
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", message);
        try {
            // The body is written to a JSON string with the injected ObjectMapper and typed as
            // JSON explicitly.
            return Response.status(http)
                    .entity(objectMapper.writeValueAsString(body))
                    .type(MediaType.APPLICATION_JSON)
                    .build();
        } catch (Exception e) {
            // Last-resort fallback if JSON serialization fails.
            return Response.status(http).entity(Map.of("error", message)).build();
        }
    }
}
