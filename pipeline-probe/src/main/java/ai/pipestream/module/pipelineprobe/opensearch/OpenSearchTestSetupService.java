package ai.pipestream.module.pipelineprobe.opensearch;

import ai.pipestream.opensearch.v1.BindVectorSetToIndexRequest;
import ai.pipestream.opensearch.v1.BindVectorSetToIndexResponse;
import ai.pipestream.opensearch.v1.ChunkerConfig;
import ai.pipestream.opensearch.v1.ChunkerConfigServiceGrpc;
import ai.pipestream.opensearch.v1.CreateChunkerConfigRequest;
import ai.pipestream.opensearch.v1.CreateChunkerConfigResponse;
import ai.pipestream.opensearch.v1.CreateEmbeddingModelConfigRequest;
import ai.pipestream.opensearch.v1.CreateEmbeddingModelConfigResponse;
import ai.pipestream.opensearch.v1.CreateIndexPlanRequest;
import ai.pipestream.opensearch.v1.CreateIndexPlanResponse;
import ai.pipestream.opensearch.v1.CreateVectorSetRequest;
import ai.pipestream.opensearch.v1.CreateVectorSetResponse;
import ai.pipestream.opensearch.v1.DeleteIndexPlanRequest;
import ai.pipestream.opensearch.v1.DeleteIndexPlanResponse;
import ai.pipestream.opensearch.v1.DeleteIndexRequest;
import ai.pipestream.opensearch.v1.EmbeddingConfigServiceGrpc;
import ai.pipestream.opensearch.v1.EmbeddingModelConfig;
import ai.pipestream.opensearch.v1.GetChunkerConfigRequest;
import ai.pipestream.opensearch.v1.GetEmbeddingModelConfigRequest;
import ai.pipestream.opensearch.v1.GetIndexPlanRequest;
import ai.pipestream.opensearch.v1.GetVectorSetRequest;
import ai.pipestream.opensearch.v1.IndexPlan;
import ai.pipestream.opensearch.v1.IndexPlanServiceGrpc;
import ai.pipestream.opensearch.v1.IndexPlanStatus;
import ai.pipestream.opensearch.v1.IndexingStrategy;
import ai.pipestream.opensearch.v1.ListIndexPlansRequest;
import ai.pipestream.opensearch.v1.ListIndexPlansResponse;
import ai.pipestream.opensearch.v1.ListIndicesRequest;
import ai.pipestream.opensearch.v1.OpenSearchIndexInfo;
import ai.pipestream.opensearch.v1.OpenSearchManagerServiceGrpc;
import ai.pipestream.opensearch.v1.UnbindVectorSetFromIndexRequest;
import ai.pipestream.opensearch.v1.UnbindVectorSetFromIndexResponse;
import ai.pipestream.opensearch.v1.UpdateChunkerConfigRequest;
import ai.pipestream.opensearch.v1.VectorSet;
import ai.pipestream.opensearch.v1.VectorSetServiceGrpc;
import ai.pipestream.repository.filesystem.v1.DeleteDriveRequest;
import ai.pipestream.repository.filesystem.v1.DeleteDriveResponse;
import ai.pipestream.repository.filesystem.v1.Drive;
import ai.pipestream.repository.filesystem.v1.FilesystemServiceGrpc;
import ai.pipestream.repository.filesystem.v1.ListDrivesRequest;
import ai.pipestream.repository.filesystem.v1.ListDrivesResponse;

import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.quarkus.grpc.GrpcClient;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;

/**
 * Idempotently brings OpenSearch registry state to the shape the e2e suite
 * expects: chunker configs, the minilm embedding config, two vector sets,
 * their bindings to the target index and an {@code IndexPlan} for it.
 *
 * <p>Every create call tolerates {@code Status.ALREADY_EXISTS} and reuses
 * the existing record, so repeated runs converge on the same state.
 *
 * <p>Two vector sets are provisioned for the target index:
 * {@code vs-sentence-10-3-minilm} and {@code vs-sentences_internal-minilm},
 * both bound to the same index.
 */
@ApplicationScoped
public class OpenSearchTestSetupService {

    private static final Logger LOG = Logger.getLogger(OpenSearchTestSetupService.class);

    /**
     * Sent as the embedding config's dimensions; 384 is the output vector size of
     * all-MiniLM-L6-v2.
     */
    private static final int EMBED_DIM = 384; // MiniLM
    /** Default target index name, used when the caller passes no
     * (or a blank) index name. */
    public static final String DEFAULT_INDEX_NAME = "idx-test-court-1000";

    /**
     * All four registry stubs share the opensearch-manager client configuration. Because they are
     * blocking stubs, each call holds the calling thread until it returns or fails.
     */
    @GrpcClient("opensearch-manager")
    ChunkerConfigServiceGrpc.ChunkerConfigServiceBlockingStub chunkerStub;

    @GrpcClient("opensearch-manager")
    EmbeddingConfigServiceGrpc.EmbeddingConfigServiceBlockingStub embeddingStub;

    @GrpcClient("opensearch-manager")
    VectorSetServiceGrpc.VectorSetServiceBlockingStub vectorSetStub;

    @GrpcClient("opensearch-manager")
    IndexPlanServiceGrpc.IndexPlanServiceBlockingStub indexPlanStub;

    /** Used by the teardown sweep to list and delete indices under the
     * torn-down index prefix. */
    @GrpcClient("opensearch-manager")
    OpenSearchManagerServiceGrpc.OpenSearchManagerServiceBlockingStub osmStub;

    /** Repository-service filesystem stub. Used by {@link #teardown} to
     * delete the claim-check drives for this run's index. */
    @GrpcClient("repository")
    FilesystemServiceGrpc.FilesystemServiceBlockingStub filesystemStub;

    /** Prefixes a target index must start with for teardown to proceed.
     * Anything else is refused. */
    private static final List<String> TEARDOWN_PREFIXES = List.of(
            "idx-test-",
            "idx-perf-");

    /**
     * Result handle from a single {@link #setup(String)} run.
     *
     * @param vectorSetIds ordered list — first entry is the
     *                     vs-sentence-10-3-minilm vector set, second is
     *                     the vs-sentences_internal-minilm vector set.
     */
    public record SetupResult(
            String indexName,
            String planId,
            String planName,
            String planStatus,
            String chunkerSentenceId,
            String chunkerSentencesInternalId,
            String embeddingMinilmId,
            List<String> vectorSetIds,
            List<String> auditLog) {}

    public SetupResult setup(String indexName) {
        // Null or blank falls back to DEFAULT_INDEX_NAME. Any other name is used exactly as given;
        // unlike teardown, setup applies no prefix check.
        String idx = (indexName == null || indexName.isBlank()) ? DEFAULT_INDEX_NAME : indexName;
        List<String> audit = new ArrayList<>();
        audit.add("setup target index=" + idx);

        // 1) Chunker configs — sentence-10-3 and sentences_internal.
        Struct sentenceConfig = Struct.newBuilder()
                .putFields("algorithm", Value.newBuilder().setStringValue("sentence").build())
                .putFields("sourceField", Value.newBuilder().setStringValue("body").build())
                .putFields("chunkSize", Value.newBuilder().setNumberValue(10).build())
                .putFields("chunkOverlap", Value.newBuilder().setNumberValue(3).build())
                .putFields("preserveUrls", Value.newBuilder().setBoolValue(true).build())
                .putFields("cleanText", Value.newBuilder().setBoolValue(true).build())
                .build();
        // These structs only take effect when a chunker is first created. A rerun that hits
        // ALREADY_EXISTS keeps whatever config is already stored.
        Struct sentencesInternalConfig = Struct.newBuilder()
                .putFields("algorithm", Value.newBuilder().setStringValue("sentence").build())
                .putFields("sourceField", Value.newBuilder().setStringValue("body").build())
                .putFields("chunkSize", Value.newBuilder().setNumberValue(1).build())
                .putFields("chunkOverlap", Value.newBuilder().setNumberValue(0).build())
                .build();
        // The steps must run in this order. Vector sets need the chunker and embedding ids,
        // bindings and the plan need the vector set ids, and any failure before the plan stops
        // setup there.
        String sentenceChunkerId = ensureChunkerConfig("sentence-10-3", sentenceConfig, audit);
        String internalChunkerId = ensureChunkerConfig("sentences_internal",
                sentencesInternalConfig, audit);

        // 2) Embedding config (minilm).
        String minilmId = ensureEmbeddingConfig("minilm",
                "sentence-transformers/all-MiniLM-L6-v2", EMBED_DIM, audit);

        // 3) Vector sets, named vs-<chunker>-<model_short>.
        String vsSentence = ensureVectorSetRecipe(
                "vs-sentence-10-3-minilm", sentenceChunkerId, minilmId, audit);
        String vsInternal = ensureVectorSetRecipe(
                "vs-sentences_internal-minilm", internalChunkerId, minilmId, audit);

        // 4) Bind both vector sets to the target index. The bind is
        //    idempotent (AlreadyExists means "already bound").
        bindVectorSetToIndex(vsSentence, idx, audit);
        bindVectorSetToIndex(vsInternal, idx, audit);

        // 5) IndexPlan for the target index with both vector sets.
        //    AlreadyExists is tolerated and the existing plan reused.
        IndexPlan plan = ensureIndexPlan(idx, List.of(vsSentence, vsInternal), audit);

        // The status is whatever the create or list call returned. Unlike setupForSink, setup does
        // not wait for READY, so the plan may still be provisioning. The vector set list keeps the
        // sentence-10-3 set first and the sentences_internal set second, as SetupResult documents.
        return new SetupResult(idx, plan.getId(), plan.getName(), plan.getStatus().name(),
                sentenceChunkerId, internalChunkerId, minilmId,
                List.of(vsSentence, vsInternal), audit);
    }

    /**
     * LinkedHashMap keeps insertion order, so the keys come out in the order written here. The
     * audit list appears under "audit", not "auditLog".
     */
    public Map<String, Object> setupToJson(SetupResult r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("indexName", r.indexName());
        m.put("planId", r.planId());
        m.put("planName", r.planName());
        m.put("planStatus", r.planStatus());
        m.put("chunkerSentenceId", r.chunkerSentenceId());
        m.put("chunkerSentencesInternalId", r.chunkerSentencesInternalId());
        m.put("embeddingMinilmId", r.embeddingMinilmId());
        m.put("vectorSetIds", r.vectorSetIds());
        m.put("audit", r.auditLog());
        return m;
    }

    public record SinkPerfSetup(String indexName, String planId, List<String> vectorSetIds) {}

    /**
     * Creates a single {@code IndexPlan} for the sink-throughput test.
     * Tolerates AlreadyExists so reruns reuse the existing plan, and only
     * returns after the plan is READY, so seeding never starts before the
     * index is provisioned.
     */
    public SinkPerfSetup setupForSink(String indexName, IndexingStrategy strategy,
                                       List<String> vectorSetIds) {
        // The plan is created with id and name both set to "plan-" + indexName, which is why
        // waitForPlanReady can fetch it by this string. For index idx-perf-a both are
        // plan-idx-perf-a.
        String planName = "plan-" + indexName;
        CreateIndexPlanRequest req = CreateIndexPlanRequest.newBuilder()
                .setId(planName)
                .setName(planName)
                .setIndexName(indexName)
                .setIndexingStrategy(strategy)
                .addAllVectorSetIds(vectorSetIds)
                .build();
        try {
            indexPlanStub.createIndexPlan(req);
            LOG.infof("sink-perf: created IndexPlan %s strategy=%s vs=%d → %s",
                    planName, strategy.name(), vectorSetIds.size(), indexName);
        } catch (StatusRuntimeException sre) {
            // On ALREADY_EXISTS the stored plan is reused as it is. Its strategy and vector set
            // ids are not compared with this request.
            if (sre.getStatus().getCode() != Status.Code.ALREADY_EXISTS) {
                throw new RuntimeException("CreateIndexPlan '" + planName + "' failed: "
                        + sre.getStatus().getCode() + " " + sre.getStatus().getDescription(), sre);
            }
            LOG.infof("sink-perf: IndexPlan %s already exists — reusing", planName);
        }
        // Block until the plan is READY (bounded wait).
        waitForPlanReady(planName);
        // planId here is the plan name, which equals the id set on create.
        return new SinkPerfSetup(indexName, planName, vectorSetIds);
    }

    /** Polls GetIndexPlan until the plan reports READY or 120 s elapse.
     *  FAILED or timeout raises so the caller surfaces a real failure
     *  rather than starting the run early. */
    private void waitForPlanReady(String planId) {
        // The deadline uses wall-clock time. READY and FAILED are checked before the deadline, so
        // a status seen on the last poll still counts. At 500 ms per sleep this is about 240
        // polls. Errors from getIndexPlan are not caught and propagate at once.
        long deadline = System.currentTimeMillis() + 120_000;
        GetIndexPlanRequest req = GetIndexPlanRequest.newBuilder().setId(planId).build();
        while (true) {
            IndexPlanStatus status = indexPlanStub.getIndexPlan(req).getPlan().getStatus();
            if (status == IndexPlanStatus.INDEX_PLAN_STATUS_READY) {
                return;
            }
            if (status == IndexPlanStatus.INDEX_PLAN_STATUS_FAILED) {
                throw new IllegalStateException("IndexPlan " + planId + " provisioning FAILED");
            }
            if (System.currentTimeMillis() >= deadline) {
                throw new IllegalStateException("IndexPlan " + planId + " not READY within 120s "
                        + "(last status=" + status + ")");
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before throwing so callers further up can still see
                // the interruption.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted waiting for plan " + planId);
            }
        }
    }

    // ── teardown ────────────────────────────────────────────────────────────
    // Unbind, plan delete and drive cleanup run on the caller's path; the
    // index sweep for late-arriving indices runs on a background virtual
    // thread and only logs its outcome.

    /** Sweep limits: at most SWEEP_MAX_ROUNDS polls, SWEEP_POLL_MS apart,
     *  stopping once SWEEP_QUIET_NEEDED consecutive polls find nothing.
     *  The cap bounds the sweep at roughly 5 minutes. */
    private static final int SWEEP_MAX_ROUNDS = 60;
    /**
     * Three empty polls 5 s apart means quiet is reached no sooner than about 15 s after the sweep
     * starts.
     */
    private static final int SWEEP_QUIET_NEEDED = 3;
    private static final long SWEEP_POLL_MS = 5_000;

    public List<String> teardown(SinkPerfSetup s) {
        return teardown(s.indexName(), s.planId(), s.vectorSetIds());
    }
    public List<String> teardown(SetupResult r) {
        return teardown(r.indexName(), r.planId(), r.vectorSetIds());
    }
    /** Unbinds the vector sets, deletes the plan with its indices and the
     *  index's claim-check drives, then starts a background index sweep.
     *  Refuses any index that does not start with a disposable prefix. */
    public List<String> teardown(String idx, String planId, List<String> vectorSetIds) {
        // The prefix check runs before any remote call, so a refused index leaves every binding,
        // plan and drive untouched. A null idx throws NullPointerException here when the method
        // reference is created.
        if (TEARDOWN_PREFIXES.stream().noneMatch(idx::startsWith)) {
            throw new IllegalArgumentException("teardown refused: index '" + idx
                    + "' does not start with a disposable prefix " + TEARDOWN_PREFIXES);
        }
        List<String> audit = new ArrayList<>();
        audit.add("teardown target index=" + idx + " plan=" + planId);

        // 1) Unbind each vector set from this index.
        for (String vsId : vectorSetIds) {
            // Each unbind has its own try, so one failure is audited and the remaining vector sets
            // are still unbound.
            try {
                UnbindVectorSetFromIndexResponse resp = vectorSetStub
                        .unbindVectorSetFromIndex(UnbindVectorSetFromIndexRequest.newBuilder()
                                .setVectorSetId(vsId)
                                .setIndexName(idx)
                                .build());
                audit.add("unbind vs=" + vsId + " unbound=" + resp.getUnbound());
            } catch (RuntimeException e) {
                LOG.warnf(e, "teardown: unbind vs=%s from %s failed", vsId, idx);
                audit.add("unbind vs=" + vsId + " FAILED: " + e.getMessage());
            }
        }

        // 2) Delete the index plan together with its indices.
        try {
            // With deleteIndices set, the plan's indices are dropped along with the record. A
            // failure is audited and teardown still goes on to drive cleanup.
            DeleteIndexPlanResponse resp = indexPlanStub.deleteIndexPlan(DeleteIndexPlanRequest
                    .newBuilder()
                    .setId(planId)
                    .setDeleteIndices(true)
                    .build());
            audit.add("indexPlan " + planId + " deleted=" + resp.getDeleted()
                    + " (indices dropped)");
        } catch (RuntimeException e) {
            LOG.warnf(e, "teardown: DeleteIndexPlan %s failed", planId);
            audit.add("indexPlan " + planId + " delete FAILED: " + e.getMessage());
        }

        // 3) Drive cleanup — delete every drive whose name contains the
        //    index name at a boundary, paging through the full drive list.
        try {
            // An empty token requests the first page, and the loop stops when the service returns
            // an empty next token.
            String pageToken = "";
            int deleted = 0;
            do {
                ListDrivesResponse listResp = filesystemStub.listDrives(
                        ListDrivesRequest.newBuilder()
                                .setPageSize(100)
                                .setPageToken(pageToken)
                                .build());
                for (Drive d : listResp.getDrivesList()) {
                    // Matches the index name anywhere in the drive name, not only as a prefix,
                    // when it ends the name or is followed by the "--" separator, as in the index
                    // sweep; another index that idx is a prefix of keeps its drives.
                    if (d.getName().endsWith(idx) || d.getName().contains(idx + "--")) {
                        // Qualify the drive name with its account id when present.
                        String qualified = d.getAccountId().isEmpty()
                                ? d.getName() : d.getAccountId() + ":" + d.getName();
                        DeleteDriveResponse del = filesystemStub.deleteDrive(
                                DeleteDriveRequest.newBuilder()
                                        .setName(qualified)
                                        .setConfirmation("DELETE_DRIVE_DATA")
                                        .build());
                        audit.add("drive " + qualified + " deleted=" + del.getSuccess()
                                + " nodes=" + del.getNodesDeleted());
                        deleted++;
                    }
                }
                pageToken = listResp.getNextPageToken();
            } while (!pageToken.isEmpty());
            // The counter includes every matching drive a delete was sent for, even when the
            // response reports success=false.
            if (deleted == 0) {
                audit.add("no claim-check drives found for " + idx +
                        " (all payloads rode inline on Kafka)");
            }
        } catch (RuntimeException e) {
            // Listing and deletes share one try, so the first failure abandons the remaining
            // drives and pages. Drives already deleted keep their audit entries.
            LOG.warnf(e, "teardown: claim-check drive cleanup failed for %s", idx);
            audit.add("drive cleanup FAILED: " + e.getMessage());
        }

        // 4) Index sweep — drop anything still reachable under the prefix,
        //    now and as late-arriving indices appear. Runs detached; the
        //    sweep never fails the teardown.
        Thread.ofVirtual().name("teardown-sweep-" + idx)
                .start(() -> sweepUntilQuiet(idx));
        // The sweep runs on its own virtual thread, so teardown returns before it finishes. This
        // entry records only that the sweep started; its result appears only in the log.
        audit.add("background index sweep started for " + idx + "*");
        LOG.infof("teardown: %s", String.join("; ", audit));
        return audit;
    }

    /** Poll the index prefix until SWEEP_QUIET_NEEDED consecutive polls
     *  find it empty, deleting whatever is found each round. Best-effort:
     *  a poll failure resets nothing and is logged; the caps bound the
     *  sweep. Leftovers after all rounds are logged for the operator. */
    private void sweepUntilQuiet(String prefix) {
        int quiet = 0;
        long deleted = 0;
        // Each round sleeps first and then polls, so the first listing happens 5 s after teardown
        // returns. With 60 rounds of 5 s the sweep ends after about 300 s at most, and three
        // consecutive empty polls can end it as early as about 15 s.
        for (int round = 0; round < SWEEP_MAX_ROUNDS && quiet < SWEEP_QUIET_NEEDED; round++) {
            try {
                Thread.sleep(SWEEP_POLL_MS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                // An interrupt ends the sweep at once, and neither the quiet message nor the
                // give-up message is logged.
                return;
            }
            try {
                List<String> found = osmStub.listIndices(
                                ListIndicesRequest.newBuilder().setPrefixFilter(prefix).build())
                        .getIndicesList().stream()
                        .map(OpenSearchIndexInfo::getName)
                        // Exact name, or the name followed by the "--"
                        // separator; a single dash is not a boundary, so
                        // other indices sharing the prefix are left alone.
                        .filter(n -> n.equals(prefix) || n.startsWith(prefix + "--"))
                        .toList();
                if (found.isEmpty()) {
                    quiet++;
                    continue;
                }
                quiet = 0;
                for (String name : found) {
                    // One failed delete aborts the rest of this round's list; names still present
                    // are found again on the next poll.
                    osmStub.deleteIndex(DeleteIndexRequest.newBuilder().setIndexName(name).build());
                    deleted++;
                }
            } catch (RuntimeException e) {
                // A failed round leaves the quiet counter as it was but still uses up one of the
                // SWEEP_MAX_ROUNDS, so repeated failures can exhaust the cap without ever reaching
                // quiet.
                LOG.warnf(e, "teardown sweep %s: round failed, will retry", prefix);
            }
        }
        if (quiet >= SWEEP_QUIET_NEEDED) {
            LOG.infof("teardown sweep %s: quiet — %d late index(es) deleted", prefix, deleted);
        } else {
            LOG.warnf("teardown sweep %s: gave up after %d rounds (%d deleted) — drop leftovers via the Index Tests cleanup tab",
                    prefix, SWEEP_MAX_ROUNDS, deleted);
        }
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private String ensureChunkerConfig(String name, Struct configJson, List<String> audit) {
        try {
            CreateChunkerConfigResponse resp = chunkerStub.createChunkerConfig(
                    CreateChunkerConfigRequest.newBuilder()
                            .setName(name)
                            .setConfigId(name)
                            .setConfigJson(configJson)
                            .build());
            audit.add("chunker '" + name + "' CREATED id=" + resp.getConfig().getId());
            return resp.getConfig().getId();
        } catch (StatusRuntimeException sre) {
            if (sre.getStatus().getCode() != Status.Code.ALREADY_EXISTS) {
                throw new RuntimeException("CreateChunkerConfig '" + name + "' failed: "
                        + sre.getStatus().getCode() + " " + sre.getStatus().getDescription(), sre);
            }
            // Read the existing config back by name and repair its
            // configId if it differs from the name.
            ChunkerConfig existing = chunkerStub.getChunkerConfig(
                    GetChunkerConfigRequest.newBuilder().setId(name).setByName(true).build()).getConfig();
            // The lookup passes the name in the id field with byName set. Only configId is sent in
            // the update. The configJson passed in is neither compared with nor written to the
            // existing record.
            if (!name.equals(existing.getConfigId())) {
                LOG.warnf("chunker '%s' has stale configId='%s' — repairing", name, existing.getConfigId());
                chunkerStub.updateChunkerConfig(UpdateChunkerConfigRequest.newBuilder()
                        .setId(existing.getId())
                        .setConfigId(name)
                        .build());
            }
            audit.add("chunker '" + name + "' REUSED id=" + existing.getId());
            // Returns the server-side id, which can differ from the name; the vector sets are
            // created against this id.
            return existing.getId();
        }
    }

    private String ensureEmbeddingConfig(String name, String modelId, int dim, List<String> audit) {
        try {
            CreateEmbeddingModelConfigResponse resp = embeddingStub
                    .createEmbeddingModelConfig(CreateEmbeddingModelConfigRequest.newBuilder()
                            .setName(name)
                            .setModelIdentifier(modelId)
                            .setDimensions(dim)
                            .build());
            audit.add("embedding '" + name + "' CREATED id=" + resp.getConfig().getId());
            return resp.getConfig().getId();
        } catch (StatusRuntimeException sre) {
            if (sre.getStatus().getCode() != Status.Code.ALREADY_EXISTS) {
                throw new RuntimeException("CreateEmbeddingModelConfig '" + name + "' failed: "
                        + sre.getStatus().getCode() + " " + sre.getStatus().getDescription(), sre);
            }
            // No repair needed here; a plain name lookup suffices.
            EmbeddingModelConfig existing = embeddingStub.getEmbeddingModelConfig(
                    GetEmbeddingModelConfigRequest.newBuilder().setId(name).setByName(true).build())
                    .getConfig();
            // As with chunkers, the reused record's model identifier and dimensions are not
            // compared with the requested ones.
            audit.add("embedding '" + name + "' REUSED id=" + existing.getId());
            return existing.getId();
        }
    }

    private String ensureVectorSetRecipe(String name, String chunkerId, String embeddingId,
            List<String> audit) {
        try {
            CreateVectorSetResponse resp = vectorSetStub.createVectorSet(CreateVectorSetRequest.newBuilder()
                    .setName(name)
                    .setChunkerConfigId(chunkerId)
                    .setEmbeddingModelConfigId(embeddingId)
                    .setFieldName("embeddings")
                    .setSourceField("body")
                    .build());
            audit.add("vectorSet '" + name + "' CREATED id=" + resp.getVectorSet().getId());
            return resp.getVectorSet().getId();
        } catch (StatusRuntimeException sre) {
            if (sre.getStatus().getCode() != Status.Code.ALREADY_EXISTS) {
                throw new RuntimeException("CreateVectorSet '" + name + "' failed: "
                        + sre.getStatus().getCode() + " " + sre.getStatus().getDescription(), sre);
            }
            VectorSet existing = vectorSetStub.getVectorSet(
                    GetVectorSetRequest.newBuilder().setId(name).setByName(true).build())
                    .getVectorSet();
            // A reused vector set keeps the chunker and embedding ids it already has. The ids
            // passed in are used only on create.
            audit.add("vectorSet '" + name + "' REUSED id=" + existing.getId());
            return existing.getId();
        }
    }

    /** Idempotent bind of a vector set to the target index — AlreadyExists
     *  means the binding is already in place (audited), not a failure. */
    private void bindVectorSetToIndex(String vectorSetId, String indexName, List<String> audit) {
        try {
            BindVectorSetToIndexResponse resp = vectorSetStub
                    .bindVectorSetToIndex(BindVectorSetToIndexRequest.newBuilder()
                            .setVectorSetId(vectorSetId)
                            .setIndexName(indexName)
                            .build());
            audit.add("bind vs=" + vectorSetId + " → " + indexName
                    + " created=" + resp.getCreated());
        } catch (StatusRuntimeException sre) {
            // Only ALREADY_EXISTS counts as success. Any other status is wrapped in a
            // RuntimeException that aborts setup before the plan is created.
            if (sre.getStatus().getCode() == Status.Code.ALREADY_EXISTS) {
                audit.add("bind vs=" + vectorSetId + " → " + indexName + " ALREADY-BOUND");
                return;
            }
            throw new RuntimeException("BindVectorSetToIndex vs=" + vectorSetId
                    + " idx=" + indexName + " failed: " + sre.getStatus().getCode()
                    + " " + sre.getStatus().getDescription(), sre);
        }
    }

    private IndexPlan ensureIndexPlan(String indexName, List<String> vectorSetIds, List<String> audit) {
        // Unlike setupForSink, no id is sent, so the server assigns one. On ALREADY_EXISTS the
        // plan must be found by name in a listing instead of fetched directly.
        String planName = "e2e-plan-" + indexName;
        try {
            CreateIndexPlanResponse resp = indexPlanStub.createIndexPlan(CreateIndexPlanRequest.newBuilder()
                    .setName(planName)
                    .setIndexName(indexName)
                    .setIndexingStrategy(IndexingStrategy.INDEXING_STRATEGY_SEPARATE_INDICES)
                    .addAllVectorSetIds(vectorSetIds)
                    .build());
            audit.add("indexPlan '" + planName + "' CREATED id=" + resp.getPlan().getId()
                    + " status=" + resp.getPlan().getStatus().name());
            return resp.getPlan();
        } catch (StatusRuntimeException sre) {
            if (sre.getStatus().getCode() != Status.Code.ALREADY_EXISTS) {
                throw new RuntimeException("CreateIndexPlan '" + planName + "' failed: "
                        + sre.getStatus().getCode() + " " + sre.getStatus().getDescription(), sre);
            }
            // Look up the existing plan by name.
            ListIndexPlansResponse listResp = indexPlanStub.listIndexPlans(
                    ListIndexPlansRequest.newBuilder().build());
            // Only the plans returned by this single call are scanned. If the name is not among
            // them, setup fails with the error below.
            for (IndexPlan p : listResp.getPlansList()) {
                if (planName.equals(p.getName())) {
                    audit.add("indexPlan '" + planName + "' REUSED id=" + p.getId()
                            + " status=" + p.getStatus().name());
                    return p;
                }
            }
            throw new RuntimeException("CreateIndexPlan returned ALREADY_EXISTS but "
                    + "ListIndexPlans has no '" + planName + "'");
        }
    }
}
