package ai.pipestream.module.pipelineprobe.opensearch;

import ai.pipestream.opensearch.v1.DeleteIndexRequest;
import ai.pipestream.opensearch.v1.DeleteIndexResponse;
import ai.pipestream.opensearch.v1.GetIndexPlanRequest;
import ai.pipestream.opensearch.v1.GetIndexPlanResponse;
import ai.pipestream.opensearch.v1.IndexPlan;
import ai.pipestream.opensearch.v1.IndexPlanServiceGrpc;
import ai.pipestream.opensearch.v1.IndexingStrategy;
import ai.pipestream.opensearch.v1.ListIndexPlansRequest;
import ai.pipestream.opensearch.v1.ListIndexPlansResponse;
import ai.pipestream.opensearch.v1.OpenSearchManagerServiceGrpc;

import io.quarkus.grpc.GrpcClient;
import io.quarkus.redis.datasource.RedisDataSource;
import io.quarkus.redis.datasource.stream.StreamCommands;
import io.quarkus.redis.datasource.stream.StreamMessage;
import io.quarkus.redis.datasource.stream.StreamRange;
import io.quarkus.redis.datasource.stream.XPendingSummary;
import io.quarkus.redis.datasource.stream.XTrimArgs;
import io.smallrye.common.annotation.RunOnVirtualThread;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.jboss.logging.Logger;

/**
 * REST surface for the OpenSearch indexing tests.
 *
 * <p>Wraps OSM gRPC calls (index plans, index deletion) and exposes Redis
 * stream introspection (XLEN / pending count / DLQ entries), plus endpoints
 * to set up the test plan and drive indexing push jobs.
 *
 * <p>Upstream errors from OSM or Redis are returned as a
 * {@code 502 BadGateway} envelope rather than 500.
 */
@Path("/api/opensearch-indexing-tests")
@Produces("application/json")
public class OpenSearchIndexingTestsResource {

    private static final Logger LOG = Logger.getLogger(OpenSearchIndexingTestsResource.class);

    @GrpcClient("opensearch-manager")
    IndexPlanServiceGrpc.IndexPlanServiceBlockingStub indexPlanStub;

    @GrpcClient("opensearch-manager")
    OpenSearchManagerServiceGrpc.OpenSearchManagerServiceBlockingStub osmStub;

    /**
     * Comma-separated index-name allow-list for {@code /plans/{id}/cleanup}.
     * Deletion is refused for any plan whose {@code indexName} doesn't
     * start with one of these prefixes.
     */
    @ConfigProperty(name = "module.testing.sidecar.opensearch.cleanup-allowed-prefixes",
            defaultValue = "test-,idx-test-,idx-perf-,scratch-")
    String cleanupAllowedPrefixesCsv;

    @Inject
    RedisDataSource redis;

    @Inject
    IndexPushDriver pushDriver;

    @Inject
    OpenSearchTestSetupService setupService;

    @ConfigProperty(name = "module.testing.sidecar.opensearch.stream-key-prefix",
            defaultValue = "pipestream:indexing:")
    String streamKeyPrefix;

    @ConfigProperty(name = "module.testing.sidecar.opensearch.dlq-key-prefix",
            defaultValue = "pipestream:indexing-dlq:")
    String dlqKeyPrefix;

    @ConfigProperty(name = "module.testing.sidecar.opensearch.consumer-group",
            defaultValue = "opensearch-manager")
    String consumerGroup;

    private StreamCommands<String, String, String> streams;

    @PostConstruct
    void init() {
        // Bound once after injection. Stream keys, field names and values are all handled as
        // Strings.
        this.streams = redis.stream(String.class);
    }

    /** List every IndexPlan the cluster knows about. */
    @GET
    @Path("/plans")
    @RunOnVirtualThread
    public Response listPlans() {
        try {
            ListIndexPlansResponse resp = indexPlanStub.listIndexPlans(
                    ListIndexPlansRequest.newBuilder().build());
            List<Map<String, Object>> plans = resp.getPlansList().stream()
                    .map(OpenSearchIndexingTestsResource::projectPlan)
                    .toList();
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("plans", plans);
            body.put("total", resp.getTotal());
            return Response.ok(body).build();
        } catch (RuntimeException err) {
            LOG.warnf(err, "listPlans: OSM gRPC call failed");
            // OSM failures are reported as 502, not 500.
            return Response.status(Response.Status.BAD_GATEWAY).entity(errorBody(err)).build();
        }
    }

    /**
     * Redis state for one plan: indexing-stream length, DLQ length and the
     * consumer group's pending count.
     */
    @GET
    @Path("/plans/{planId}/state")
    @RunOnVirtualThread
    public Response planState(@PathParam("planId") String planId) {
        // Keys are the configured prefix plus the raw planId. With the defaults, plan "p1" reads
        // "pipestream:indexing:p1" and "pipestream:indexing-dlq:p1".
        String indexingKey = streamKeyPrefix + planId;
        String dlqKey = dlqKeyPrefix + planId;
        try {
            long indexingXlen = streams.xlen(indexingKey);
            long dlqXlen = streams.xlen(dlqKey);
            // The pending count is read for the indexing stream only, never for the DLQ.
            long pendingCount = readPendingCount(indexingKey);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("planId", planId);
            body.put("indexingStreamKey", indexingKey);
            body.put("indexingXlen", indexingXlen);
            body.put("pendingCount", pendingCount);
            body.put("dlqStreamKey", dlqKey);
            body.put("dlqXlen", dlqXlen);
            body.put("consumerGroup", consumerGroup);
            return Response.ok(body).build();
        } catch (RuntimeException err) {
            LOG.warnf(err, "planState: redis call failed for plan=%s", planId);
            return Response.status(Response.Status.BAD_GATEWAY).entity(errorBody(err)).build();
        }
    }

    /**
     * Cleans up the side effects a previous push run left behind on one
     * plan: XTRIM the indexing + DLQ streams to 0, then delete the OS
     * index. Refuses to delete the OS index unless its name starts with
     * one of the configured allow-list prefixes (default {@code test-},
     * etc.).
     *
     * <p>The plan itself is left intact.
     */
    @POST
    @Path("/plans/{planId}/cleanup")
    @RunOnVirtualThread
    public Response cleanupPlan(@PathParam("planId") String planId) {
        // Resolve the index name from OSM rather than trusting the caller,
        // so the allow-list check applies to the plan's real index.
        IndexPlan plan;
        try {
            GetIndexPlanResponse resp = indexPlanStub.getIndexPlan(
                    GetIndexPlanRequest.newBuilder().setId(planId).build());
            plan = resp.getPlan();
        } catch (RuntimeException err) {
            LOG.warnf(err, "cleanupPlan: GetIndexPlan failed for plan=%s", planId);
            // Every GetIndexPlan failure becomes 404, including transport errors. This lookup runs
            // before either XTRIM, so an unresolvable plan leaves both streams untouched.
            return Response.status(Response.Status.NOT_FOUND).entity(errorBody(err)).build();
        }
        String indexName = plan.getIndexName();
        String indexingKey = streamKeyPrefix + planId;
        String dlqKey = dlqKeyPrefix + planId;

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("planId", planId);
        body.put("indexName", indexName);

        // 1. XTRIM each stream to 0. A failure is recorded in the body
        //    rather than aborting the cleanup.
        try {
            // MAXLEN 0 removes every entry but keeps the stream key and its consumer groups. A
            // missing key trims nothing and does not throw.
            streams.xtrim(indexingKey, new XTrimArgs().maxlen(0L));
            body.put("indexingTrimmed", true);
        } catch (RuntimeException err) {
            LOG.warnf(err, "cleanupPlan: XTRIM %s failed", indexingKey);
            body.put("indexingTrimmed", false);
            body.put("indexingTrimError", err.getMessage());
        }
        try {
            streams.xtrim(dlqKey, new XTrimArgs().maxlen(0L));
            body.put("dlqTrimmed", true);
        } catch (RuntimeException err) {
            LOG.warnf(err, "cleanupPlan: XTRIM %s failed", dlqKey);
            body.put("dlqTrimmed", false);
            body.put("dlqTrimError", err.getMessage());
        }

        // 2. Delete the OpenSearch index — but only if its name starts
        //    with one of the allowed prefixes.
        String refusalReason = checkAllowedPrefix(indexName);
        // The trims above have already run whatever this check decides, so a refused delete still
        // leaves both streams emptied.
        if (refusalReason != null) {
            body.put("indexDeleted", false);
            body.put("indexDeleteSkippedReason", refusalReason);
        } else {
            try {
                DeleteIndexResponse delResp = osmStub.deleteIndex(
                        DeleteIndexRequest.newBuilder().setIndexName(indexName).build());
                // Reports OSM's own success flag, so a completed call can still record false here.
                body.put("indexDeleted", delResp.getSuccess());
                if (!delResp.getMessage().isEmpty()) {
                    body.put("indexDeleteMessage", delResp.getMessage());
                }
            } catch (RuntimeException err) {
                LOG.warnf(err, "cleanupPlan: DeleteIndex %s failed", indexName);
                body.put("indexDeleted", false);
                body.put("indexDeleteError", err.getMessage());
            }
        }
        // Always 200 once the plan resolves. Callers must read indexingTrimmed, dlqTrimmed and
        // indexDeleted to see which steps failed.
        return Response.ok(body).build();
    }

    /**
     * Returns null when the index name is in the allowed set (safe to
     * delete) and a human-readable refusal reason otherwise.
     */
    private String checkAllowedPrefix(String indexName) {
        // A null or blank name is refused, so deleteIndex is never sent an empty index name.
        if (indexName == null || indexName.isBlank()) {
            return "index name is empty on the plan; nothing to delete";
        }
        String[] prefixes = cleanupAllowedPrefixesCsv.split(",");
        for (String raw : prefixes) {
            String p = raw.trim();
            // Blank entries are skipped, so a stray or trailing comma in the CSV never matches
            // every name. Matching is case-sensitive: with the defaults, "test-a" is allowed and
            // "Test-a" or "prod-a" is refused.
            if (!p.isEmpty() && indexName.startsWith(p)) {
                return null;
            }
        }
        return "index name '" + indexName + "' does not start with any allowed prefix ("
                + cleanupAllowedPrefixesCsv + "); delete refused — production plans must "
                + "be deleted via the admin path";
    }

    /**
     * Returns the most-recent DLQ entries (newest first) projected to a
     * UI-friendly shape that surfaces {@code failure_reason}. The
     * {@code limit} is clamped to 1..200.
     */
    @GET
    @Path("/plans/{planId}/dlq/recent")
    @RunOnVirtualThread
    public Response dlqRecent(@PathParam("planId") String planId,
                              @QueryParam("limit") @DefaultValue("20") int limit) {
        // Clamps to 1..200. A limit of 0 or -5 becomes 1, and 500 becomes 200.
        int cappedLimit = Math.max(1, Math.min(limit, 200));
        String dlqKey = dlqKeyPrefix + planId;
        try {
            List<StreamMessage<String, String, String>> raw =
                    streams.xrevrange(dlqKey, StreamRange.of("+", "-"), cappedLimit);
            List<Map<String, Object>> entries = raw.stream()
                    .map(OpenSearchIndexingTestsResource::projectDlqEntry)
                    .toList();
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("planId", planId);
            body.put("dlqStreamKey", dlqKey);
            body.put("entries", entries);
            body.put("count", entries.size());
            return Response.ok(body).build();
        } catch (RuntimeException err) {
            LOG.warnf(err, "dlqRecent: redis call failed for plan=%s", planId);
            return Response.status(Response.Status.BAD_GATEWAY).entity(errorBody(err)).build();
        }
    }

    /**
     * Ensures the OpenSearch test plan exists, optionally for the
     * {@code indexName} given in the body, and returns the
     * {@link OpenSearchTestSetupService.SetupResult} rendered as JSON.
     */
    @POST
    @Path("/setup")
    @RunOnVirtualThread
    public Response setupCourtPlan(Map<String, Object> body) {
        // A missing body or indexName passes null through to the setup service.
        String indexName = body == null ? null : asString(body.get("indexName"));
        try {
            OpenSearchTestSetupService.SetupResult r = setupService.setup(indexName);
            return Response.ok(setupService.setupToJson(r)).build();
        } catch (RuntimeException err) {
            LOG.errorf(err, "setupCourtPlan: failed");
            // Every setup failure maps to 502, whatever its cause.
            return Response.status(Response.Status.BAD_GATEWAY).entity(errorBody(err)).build();
        }
    }

    /**
     * Kick off an indexing push for the given plan. Body params are all
     * optional:
     *
     * <ul>
     *   <li>{@code planIds} — list of plans to push to (default: the path's
     *       plan).</li>
     *   <li>{@code opensearchInstance} (default {@code opensearch}).</li>
     *   <li>{@code stage} — {@code CHUNKER} or {@code EMBEDDER}.</li>
     *   <li>{@code limit} (default {@code 1000}).</li>
     *   <li>{@code concurrency} (default: the driver's configured value).</li>
     * </ul>
     *
     * <p>Returns {@code 202 Accepted} with a job snapshot the UI can poll.
     */
    @POST
    @Path("/plans/{planId}/push")
    @RunOnVirtualThread
    public Response startPush(@PathParam("planId") String planId, Map<String, Object> body) {
        // A blank path planId is rejected before the body is read.
        if (planId == null || planId.isBlank()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of("error", "planId required")).build();
        }
        // Any JSON list in planIds replaces the path plan, and its elements are stringified. An
        // empty list is passed on as empty rather than falling back to the path plan.
        List<String> planIdsBody = body != null && body.get("planIds") instanceof List<?> raw
                ? raw.stream().map(Object::toString).toList()
                : List.of(planId);
        String opensearchInstance = body == null ? "opensearch" :
                asString(body.get("opensearchInstance")) != null ? asString(body.get("opensearchInstance")) : "opensearch";
        String stageRaw = body == null ? null : asString(body.get("stage"));
        // A missing or unparseable limit becomes 1000. No range check happens here.
        int limit = body == null ? 1000 : asInt(body.get("limit"), 1000);
        // Null leaves the choice of concurrency to the driver.
        Integer concurrency = body == null ? null : asIntOrNull(body.get("concurrency"));

        CourtFixtureSource.Stage stage;
        try {
            // An unrecognised stage becomes 400 before any job is started.
            stage = CourtFixtureSource.Stage.parse(stageRaw);
        } catch (IllegalArgumentException bad) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of("error", "unknown stage: " + stageRaw + " (expected CHUNKER or EMBEDDER)"))
                    .build();
        }

        try {
            String jobId = pushDriver.start(planIdsBody, opensearchInstance, stage, limit, concurrency);
            // The snapshot is taken straight after start, so the 202 body shows the job's state at
            // launch.
            IndexPushDriver.PushSnapshot snap = pushDriver.snapshot(jobId);
            return Response.status(Response.Status.ACCEPTED)
                    .entity(IndexPushDriver.toStartResponse(snap))
                    .build();
        } catch (IllegalArgumentException missing) {
            LOG.warnf("startPush: %s", missing.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of("error", missing.getMessage())).build();
        } catch (IllegalStateException tooMany) {
            LOG.warnf("startPush: %s", tooMany.getMessage());
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .entity(Map.of("error", tooMany.getMessage())).build();
        } catch (RuntimeException err) {
            LOG.warnf(err, "startPush: failed for plan=%s", planId);
            return Response.status(Response.Status.BAD_GATEWAY).entity(errorBody(err)).build();
        }
    }

    /** Returns the current snapshot of one push job, or 404. */
    @GET
    @Path("/jobs/{jobId}")
    @RunOnVirtualThread
    public Response jobSnapshot(@PathParam("jobId") String jobId) {
        IndexPushDriver.PushSnapshot snap = pushDriver.snapshot(jobId);
        // A null snapshot means the driver does not know the job id.
        if (snap == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(Map.of("error", "no such job: " + jobId)).build();
        }
        return Response.ok(IndexPushDriver.toJson(snap)).build();
    }

    /** Lists every job known to the push driver. */
    @GET
    @Path("/jobs")
    @RunOnVirtualThread
    public Response listJobs() {
        List<Map<String, Object>> rendered = pushDriver.listJobs().stream()
                .map(IndexPushDriver::toJson)
                .toList();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("jobs", rendered);
        body.put("count", rendered.size());
        return Response.ok(body).build();
    }

    private static String asString(Object v) { return v == null ? null : v.toString(); }

    private static int asInt(Object v, int dflt) {
        Integer n = asIntOrNull(v);
        return n == null ? dflt : n;
    }

    private static Integer asIntOrNull(Object v) {
        if (v == null) return null;
        // Numbers are truncated: 12.9 becomes 12. Strings are trimmed before parsing, so " 7 "
        // gives 7, while "7.5" gives null and the caller's default.
        if (v instanceof Number n) return n.intValue();
        try { return Integer.parseInt(v.toString().trim()); }
        catch (NumberFormatException nfe) { return null; }
    }

    /**
     * Project one DLQ stream message into a wire-friendly map. Standard DLQ
     * fields land at the top level; missing fields fall back to
     * {@code ""}. Stream IDs are surfaced as {@code redisId}.
     */
    private static Map<String, Object> projectDlqEntry(StreamMessage<String, String, String> m) {
        Map<String, String> p = m.payload();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("redisId", m.id());
        out.put("failureReason", p.getOrDefault("failure_reason", ""));
        // Unlike the string fields, failedAtMs is null rather than "" when it is missing or not a
        // whole number.
        out.put("failedAtMs", parseLongOrNull(p.get("failed_at_ms")));
        out.put("docId", p.getOrDefault("doc_id", ""));
        out.put("planId", p.getOrDefault("plan_id", ""));
        out.put("indexName", p.getOrDefault("index_name", ""));
        out.put("accountId", p.getOrDefault("account_id", ""));
        out.put("crawlId", p.getOrDefault("crawl_id", ""));
        out.put("jobId", p.getOrDefault("job_id", ""));
        return out;
    }

    private static Long parseLongOrNull(String s) {
        if (s == null || s.isEmpty()) return null;
        try { return Long.parseLong(s); } catch (NumberFormatException ignored) { return null; }
    }

    /**
     * Pending count for the OSM consumer group on the given stream, taken
     * from the XPENDING summary. Returns 0 if the group doesn't exist.
     */
    private long readPendingCount(String streamKey) {
        try {
            XPendingSummary summary = streams.xpending(streamKey, consumerGroup);
            // A null summary is also read as nothing pending.
            return summary == null ? 0L : summary.getPendingCount();
        } catch (RuntimeException err) {
            // NOGROUP means the group hasn't been created yet — treat as
            // "no pending yet" rather than an error.
            if (isNoGroup(err)) return 0L;
            // Any other Redis error is rethrown so that planState reports it as 502 instead of a
            // pending count of 0.
            throw err;
        }
    }

    private static boolean isNoGroup(Throwable t) {
        // Walks the whole cause chain because the Redis client may wrap the server's NOGROUP reply
        // inside other exceptions. The match is a plain substring test on each message.
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            String msg = cause.getMessage();
            if (msg != null && msg.contains("NOGROUP")) return true;
            // Stops the walk when a throwable names itself as its cause, which would otherwise
            // keep the loop on the same object forever.
            if (cause.getCause() == cause) break;
        }
        return false;
    }

    private static Map<String, Object> projectPlan(IndexPlan p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.getId());
        m.put("name", p.getName());
        m.put("indexName", p.getIndexName());
        m.put("indexingStrategy", strategyName(p.getIndexingStrategy()));
        m.put("status", p.getStatus().name());
        m.put("vectorSetIds", p.getVectorSetIdsList());
        if (p.hasCreatedAt()) {
            // Only whole seconds are exposed, and nanos are dropped. Absent timestamps are left
            // out of the map.
            m.put("createdAtSeconds", p.getCreatedAt().getSeconds());
        }
        if (p.hasUpdatedAt()) {
            m.put("updatedAtSeconds", p.getUpdatedAt().getSeconds());
        }
        // An empty lastError is left out of the map.
        if (!p.getLastError().isEmpty()) {
            m.put("lastError", p.getLastError());
        }
        return m;
    }

    private static String strategyName(IndexingStrategy s) {
        if (s == null || s == IndexingStrategy.INDEXING_STRATEGY_UNSPECIFIED) return "UNSPECIFIED";
        String n = s.name();
        // Strips the enum prefix, so INDEXING_STRATEGY_X becomes X. Names without that prefix pass
        // through unchanged.
        return n.startsWith("INDEXING_STRATEGY_") ? n.substring("INDEXING_STRATEGY_".length()) : n;
    }

    private static Map<String, Object> errorBody(Throwable err) {
        Map<String, Object> body = new LinkedHashMap<>();
        // Falls back to the exception's simple class name when the message is null, so "error" is
        // never null.
        body.put("error", err.getMessage() != null ? err.getMessage() : err.getClass().getSimpleName());
        return body;
    }
}
