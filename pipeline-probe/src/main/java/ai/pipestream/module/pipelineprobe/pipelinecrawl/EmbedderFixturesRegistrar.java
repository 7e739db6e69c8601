/*
 * Registers chunker configs, embedding model configs, vector sets and semantic configs with
 * opensearch-manager through four blocking gRPC stubs that share one client name.
 * registerForEmbedderPipeline first resolves two chunker configs and two embedding configs, then
 * passes their returned ids into four vector-set creations, one per chunker and embedder pairing.
 * registerSemanticConfigsForIndex separately creates one semantic config per embedder and binds
 * each to a given index. Every RPC goes through GrpcRetry.call with the control-plane policy and
 * its own deadline. Create failures that isAlreadyExists accepts become lookups of the existing
 * row, so a second run returns the same ids instead of failing.
 */
package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.opensearch.v1.AssignSemanticConfigToIndexRequest;
import ai.pipestream.opensearch.v1.AssignSemanticConfigToIndexResponse;
import ai.pipestream.opensearch.v1.ChunkerConfigServiceGrpc;
import ai.pipestream.opensearch.v1.CreateChunkerConfigRequest;
import ai.pipestream.opensearch.v1.CreateChunkerConfigResponse;
import ai.pipestream.opensearch.v1.CreateEmbeddingModelConfigRequest;
import ai.pipestream.opensearch.v1.CreateEmbeddingModelConfigResponse;
import ai.pipestream.opensearch.v1.CreateSemanticConfigRequest;
import ai.pipestream.opensearch.v1.CreateSemanticConfigResponse;
import ai.pipestream.opensearch.v1.CreateVectorSetRequest;
import ai.pipestream.opensearch.v1.CreateVectorSetResponse;
import ai.pipestream.opensearch.v1.EmbeddingConfigServiceGrpc;
import ai.pipestream.opensearch.v1.GetChunkerConfigRequest;
import ai.pipestream.opensearch.v1.GetChunkerConfigResponse;
import ai.pipestream.opensearch.v1.GetEmbeddingModelConfigRequest;
import ai.pipestream.opensearch.v1.GetEmbeddingModelConfigResponse;
import ai.pipestream.opensearch.v1.GetVectorSetRequest;
import ai.pipestream.opensearch.v1.GetVectorSetResponse;
import ai.pipestream.opensearch.v1.IndexingStrategy;
import ai.pipestream.opensearch.v1.ListVectorSetsRequest;
import ai.pipestream.opensearch.v1.ListVectorSetsResponse;
import ai.pipestream.opensearch.v1.SemanticConfigServiceGrpc;
import ai.pipestream.opensearch.v1.VectorSet;
import ai.pipestream.opensearch.v1.VectorSetServiceGrpc;

import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.quarkus.grpc.GrpcClient;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jboss.logging.Logger;

/**
 * Auto-registers the chunker + embedder fixtures the embedder pipeline needs
 * with opensearch-manager.
 *
 * <p>Registers four vector sets, one per (chunker, embedder) recipe, built
 * from two chunker configs ({@code sentence-10-3}, {@code sentences_internal})
 * and two embedding configs ({@code minilm}, {@code paraphrase-minilm}).
 *
 * <p>Idempotent: each {@code Create*} RPC tolerates {@code ALREADY_EXISTS}
 * via {@link #isAlreadyExists} and reads back the existing id.
 *
 * <p>All 4 fixtures share {@value #EMBEDDING_DIM} dimensions.
 */
@ApplicationScoped
public class EmbedderFixturesRegistrar {

    private static final Logger LOG = Logger.getLogger(EmbedderFixturesRegistrar.class);

    // Config names and the model identifiers registered for them.
    public static final String SENTENCE_CHUNKER         = "sentence-10-3";
    /**
     * Each chunker constant serves as both the config name and the config id in
     * ensureChunkerConfig, which lets the by-name lookup find the row again.
     */
    public static final String SENTENCES_INTERNAL_CHUNKER = "sentences_internal";
    public static final String MINILM                   = "minilm";
    /**
     * Sent as the modelIdentifier of the minilm embedding config; the config itself is registered
     * and looked up under the short name MINILM.
     */
    public static final String MINILM_MODEL_ID          = "sentence-transformers/all-MiniLM-L6-v2";
    public static final String PARAPHRASE_MINILM_L3     = "paraphrase-minilm";
    /**
     * Sent as the modelIdentifier of the paraphrase-minilm embedding config, which is registered
     * under PARAPHRASE_MINILM_L3.
     */
    public static final String PARAPHRASE_MINILM_L3_MODEL_ID = "sentence-transformers/paraphrase-MiniLM-L3-v2";

    // All 4 fixtures emit 384-d vectors.
    public static final int EMBEDDING_DIM = 384;

    // Per-RPC deadline.
    private static final long PER_CALL_DEADLINE_SECONDS = 10;

    /**
     * The stubs are shared across calls, so each call sets its own deadline with withDeadlineAfter
     * rather than relying on a stub-wide one.
     */
    @Inject
    @GrpcClient("opensearch-manager")
    ChunkerConfigServiceGrpc.ChunkerConfigServiceBlockingStub chunkerStub;

    @Inject
    @GrpcClient("opensearch-manager")
    EmbeddingConfigServiceGrpc.EmbeddingConfigServiceBlockingStub embeddingStub;

    @Inject
    @GrpcClient("opensearch-manager")
    VectorSetServiceGrpc.VectorSetServiceBlockingStub vectorSetStub;

    // Client used to create SemanticConfigs and bind them to an index.
    @Inject
    @GrpcClient("opensearch-manager")
    SemanticConfigServiceGrpc.SemanticConfigServiceBlockingStub semanticStub;

    /**
     * Register everything the embedder pipeline references and return the
     * list of vector-set ids.
     *
     * <p>Order of returned ids matches:
     * <ol>
     *   <li>{@code vs-sentence-10-3-minilm}: sentence-10-3 + minilm</li>
     *   <li>{@code vs-sentences_internal-minilm}: sentences_internal + minilm</li>
     *   <li>{@code vs-sentence-10-3-paraphrase-minilm}: sentence-10-3 + paraphrase-minilm</li>
     *   <li>{@code vs-sentences_internal-paraphrase-minilm}: sentences_internal + paraphrase-minilm</li>
     * </ol>
     */
    public List<String> registerForEmbedderPipeline() {
        // Step 1 — resolve (idempotent) the four named configs. CreateXxx
        // tolerates ALREADY_EXISTS via try/catch on the per-call exception so
        // a re-run reuses the same ids.
        String sentence10x3   = ensureChunkerConfig(
                SENTENCE_CHUNKER, sentence10x3Json());
        // Configs are resolved before any vector set because ensureVectorSetRecipe needs the ids
        // returned here, which may come from a fresh create or from a lookup of an existing row.
        String sentencesInt   = ensureChunkerConfig(
                SENTENCES_INTERNAL_CHUNKER, sentencesInternalJson());
        // Both embedding configs are created with EMBEDDING_DIM, so every vector set built on them
        // shares that width.
        String minilm         = ensureEmbeddingConfig(
                MINILM, MINILM_MODEL_ID, EMBEDDING_DIM);
        String paraphraseMinilm = ensureEmbeddingConfig(
                PARAPHRASE_MINILM_L3, PARAPHRASE_MINILM_L3_MODEL_ID, EMBEDDING_DIM);

        // Step 2 — produce a 4-way vector-set fan-out, one per
        // (chunker, embedder) recipe.
        String vsBodyMinilm           = ensureVectorSetRecipe(
                "vs-sentence-10-3-minilm",                              sentence10x3, minilm,        EMBEDDING_DIM);
        // The sentences_internal chunker paired with minilm; a failure in any ensure call
        // propagates and stops the remaining registrations.
        String vsInternalMinilm       = ensureVectorSetRecipe(
                "vs-sentences_internal-minilm",                         sentencesInt, minilm,        EMBEDDING_DIM);
        // The same sentence-10-3 chunker id is reused here with the second embedder, giving the
        // third of the four recipes.
        String vsBodyParaphrase       = ensureVectorSetRecipe(
                "vs-sentence-10-3-paraphrase-minilm",                   sentence10x3, paraphraseMinilm, EMBEDDING_DIM);
        // The last pairing completes the two-by-two grid: two chunkers times two embedders gives
        // four vector sets.
        String vsInternalParaphrase   = ensureVectorSetRecipe(
                "vs-sentences_internal-paraphrase-minilm",              sentencesInt, paraphraseMinilm, EMBEDDING_DIM);

        // The returned list is immutable and its order is fixed by the order of the calls above.
        return List.of(vsBodyMinilm, vsInternalMinilm, vsBodyParaphrase, vsInternalParaphrase);
    }

    /**
     * Register one SemanticConfig per embedder config ({@code minilm},
     * {@code paraphrase-minilm}), then bind each to the given index.
     *
     * <p>Naming: {@code semantic-<embedder_config_id>}, so re-runs reuse
     * existing rows via ALREADY_EXISTS.
     */
    public void registerSemanticConfigsForIndex(String indexName, IndexingStrategy strategy) {
        // The semantic configs are keyed by the embedder config names, not by the ids the server
        // returned for those configs.
        List<String> embedderConfigIds = List.of(MINILM, PARAPHRASE_MINILM_L3);
        for (String embedderConfigId : embedderConfigIds) {
            // For example, MINILM yields "semantic-minilm", which serves as both the name and the
            // config id.
            String semanticName = "semantic-" + embedderConfigId;
            // Creation must come first because the assign call refers to the semantic config by
            // this name; a non-duplicate failure here throws before any binding is attempted.
            ensureSemanticConfig(semanticName, embedderConfigId);
            // Assignment runs on every call, even when the config already existed; its result is
            // only logged.
            assignSemanticConfigToIndex(semanticName, indexName, strategy);
        }
    }

    private void ensureSemanticConfig(String name, String embedderConfigId) {
        // Setting configId to the name makes the config reachable by that name, which the assign
        // request and the duplicate path depend on.
        CreateSemanticConfigRequest req = CreateSemanticConfigRequest.newBuilder()
                .setName(name)
                .setConfigId(name)                    // deterministic = resolvable
                .setEmbeddingModelId(embedderConfigId)
                .setStoreSentenceVectors(true)
                .setComputeCentroids(true)
                .setSourceCel(SEMANTIC_SOURCE_CEL)
                .build();
        try {
            // The create response is only used for logging; nothing from it is returned.
            CreateSemanticConfigResponse resp = GrpcRetry.call(
                    "opensearch-manager.createSemanticConfig(" + name + ")",
                    () -> semanticStub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS).createSemanticConfig(req),
                    GrpcRetry.RetryPolicy.controlPlane());
            LOG.debugf("Created SemanticConfig %s with %d vector sets",
                    name, resp.getConfig().getVectorSetIdsCount());
        } catch (StatusRuntimeException sre) {
            // Any status other than a recognised duplicate is rethrown, which aborts
            // registerSemanticConfigsForIndex at this embedder.
            if (!isAlreadyExists(sre)) throw sre;
            // No read-back is needed here, unlike the other ensure methods, because the name
            // already is the id the caller uses.
            LOG.debugf("SemanticConfig %s already exists — reusing", name);
        }
    }

    private void assignSemanticConfigToIndex(String semanticName, String indexName, IndexingStrategy strategy) {
        // Uses the longer SEMANTIC_ASSIGN_DEADLINE_SECONDS instead of the ten-second per-call
        // deadline.
        AssignSemanticConfigToIndexResponse resp = GrpcRetry.call(
                "opensearch-manager.assignSemanticConfigToIndex(" + semanticName + ")",
                () -> semanticStub.withDeadlineAfter(SEMANTIC_ASSIGN_DEADLINE_SECONDS, TimeUnit.SECONDS)
                        .assignSemanticConfigToIndex(AssignSemanticConfigToIndexRequest.newBuilder()
                                .setSemanticConfigId(semanticName)      // resolvable by name
                                .setBaseIndexName(indexName)
                                .setIndexingStrategy(strategy)
                                .build()),
                GrpcRetry.RetryPolicy.controlPlane());
        // The number of bindings provisioned is logged but never checked, so zero bindings does
        // not raise an error.
        LOG.infof("Provisioned %d centroid binding(s) for semanticConfig=%s -> index=%s: %s",
                resp.getBindingsProvisioned(), semanticName, indexName, resp.getMessage());
    }

    /** Source-field selector for every SemanticConfig we register. */
    private static final String SEMANTIC_SOURCE_CEL = "document.search_metadata.body";

    // 120s deadline. assignSemanticConfigToIndex is a synchronous
    // control-plane RPC that provisions centroid bindings, so it gets a
    // longer deadline than the other calls.
    private static final long SEMANTIC_ASSIGN_DEADLINE_SECONDS = 120;

    // ---------------------------------------------------------------- helpers

    private String ensureChunkerConfig(String name, Struct configJson) {
        // Name and configId are both set to the same value, which is what the by-name
        // GetChunkerConfig below relies on.
        CreateChunkerConfigRequest createReq = CreateChunkerConfigRequest.newBuilder()
                .setName(name)
                .setConfigId(name)
                .setConfigJson(configJson)
                .build();
        try {
            // On success the server-assigned id from the response is returned, so callers never
            // assume the id equals the name.
            CreateChunkerConfigResponse resp = GrpcRetry.call(
                    "opensearch-manager" + ".createChunkerConfig(" + name + ")",
                    () -> chunkerStub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS).createChunkerConfig(createReq),
                    GrpcRetry.RetryPolicy.controlPlane());
            LOG.debugf("Created ChunkerConfig %s id=%s", name, resp.getConfig().getId());
            return resp.getConfig().getId();
        } catch (StatusRuntimeException sre) {
            // Non-duplicate failures propagate to registerForEmbedderPipeline unchanged.
            if (!isAlreadyExists(sre)) throw sre;
            LOG.debugf("ChunkerConfig %s already exists — reusing", name);
            // Lookup by name to read back the existing id.
            GetChunkerConfigRequest getReq = GetChunkerConfigRequest.newBuilder()
                    .setId(name).setByName(true).build();
            // byName makes the server treat the id field as a name; if this lookup fails its
            // exception propagates, because chunker configs have no further fallback.
            GetChunkerConfigResponse existing = GrpcRetry.call(
                    "opensearch-manager" + ".getChunkerConfig(" + name + ")",
                    () -> chunkerStub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS).getChunkerConfig(getReq),
                    GrpcRetry.RetryPolicy.controlPlane());
            LOG.debugf("Reusing ChunkerConfig %s id=%s", name, existing.getConfig().getId());
            return existing.getConfig().getId();
        }
    }

    private String ensureEmbeddingConfig(String name, String modelId, int dimensions) {
        // Only the name is set here, with no config id, so the duplicate path also depends on a
        // by-name lookup.
        CreateEmbeddingModelConfigRequest createReq = CreateEmbeddingModelConfigRequest.newBuilder()
                .setName(name)
                .setModelIdentifier(modelId)
                .setDimensions(dimensions)
                .build();
        try {
            // The returned id is the server's, taken from the response rather than from the name
            // passed in.
            CreateEmbeddingModelConfigResponse resp = GrpcRetry.call(
                    "opensearch-manager" + ".createEmbeddingModelConfig(" + name + ")",
                    () -> embeddingStub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS).createEmbeddingModelConfig(createReq),
                    GrpcRetry.RetryPolicy.controlPlane());
            LOG.debugf("Created EmbeddingConfig %s id=%s", name, resp.getConfig().getId());
            return resp.getConfig().getId();
        } catch (StatusRuntimeException sre) {
            // Same duplicate rule as the chunker path: recognised duplicates fall through to a
            // by-name lookup, and everything else is rethrown.
            if (!isAlreadyExists(sre)) throw sre;
            LOG.debugf("EmbeddingConfig %s already exists — reusing", name);
            GetEmbeddingModelConfigRequest getReq = GetEmbeddingModelConfigRequest.newBuilder()
                    .setId(name).setByName(true).build();
            // A failure here propagates; embedding configs have no list-based fallback.
            GetEmbeddingModelConfigResponse existing = GrpcRetry.call(
                    "opensearch-manager" + ".getEmbeddingModelConfig(" + name + ")",
                    () -> embeddingStub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS).getEmbeddingModelConfig(getReq),
                    GrpcRetry.RetryPolicy.controlPlane());
            LOG.debugf("Reusing EmbeddingConfig %s id=%s", name, existing.getConfig().getId());
            return existing.getConfig().getId();
        }
    }

    /**
     * Treats {@code ALREADY_EXISTS} as already-exists, and also any
     * {@code UNKNOWN} status whose description is missing or reports a
     * postgres unique-constraint violation (code 23505 / "unique constraint"
     * / "duplicate key").
     */
    private static boolean isAlreadyExists(StatusRuntimeException sre) {
        // A genuine ALREADY_EXISTS status is accepted directly.
        if (sre.getStatus().getCode() == Status.Code.ALREADY_EXISTS) return true;
        // Any code other than ALREADY_EXISTS or UNKNOWN, for example UNAVAILABLE, is treated as a
        // real failure.
        if (sre.getStatus().getCode() != Status.Code.UNKNOWN) return false;
        String desc = sre.getStatus().getDescription();
        // An UNKNOWN with no description counts as a duplicate, so the caller goes on to a lookup,
        // and that lookup fails loudly if no row exists.
        if (desc == null) return true;  // can't disambiguate from PG unique violation; assume swallow
        // Plain substring checks, for example a description containing "duplicate key value
        // violates unique constraint" matches on two of them.
        return desc.contains("23505") || desc.contains("unique constraint") || desc.contains("duplicate key");
    }

    private String ensureVectorSetRecipe(String name, String chunkerId, String embeddingId, int dimensions) {
        // Every vector set uses the fixed field name "embeddings" and source field "body"; only
        // the name and the two config ids vary.
        CreateVectorSetRequest createReq = CreateVectorSetRequest.newBuilder()
                .setName(name)
                .setChunkerConfigId(chunkerId)
                .setEmbeddingModelConfigId(embeddingId)
                .setFieldName("embeddings")
                .setSourceField("body")
                .build();
        try {
            CreateVectorSetResponse resp = GrpcRetry.call(
                    "opensearch-manager" + ".createVectorSet(" + name + ")",
                    () -> vectorSetStub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS).createVectorSet(createReq),
                    GrpcRetry.RetryPolicy.controlPlane());
            LOG.debugf("Created VectorSet %s id=%s (chunker=%s embedder=%s)",
                    name, resp.getVectorSet().getId(), chunkerId, embeddingId);
            return resp.getVectorSet().getId();
        } catch (StatusRuntimeException sre) {
            // Duplicates lead to a two-stage recovery: first a lookup by name, then a lookup by
            // the chunker and embedder pair.
            if (!isAlreadyExists(sre)) throw sre;
            LOG.debugf("VectorSet %s already exists — reusing", name);
            // Lookup by name to read back the existing id.
            GetVectorSetRequest getReq = GetVectorSetRequest.newBuilder()
                    .setId(name).setByName(true).build();
            // This inner catch takes any StatusRuntimeException from the name lookup, not just
            // NOT_FOUND, before falling back to the list query.
            try {
                GetVectorSetResponse existing = GrpcRetry.call(
                        "opensearch-manager" + ".getVectorSet(" + name + ")",
                        () -> vectorSetStub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS).getVectorSet(getReq),
                        GrpcRetry.RetryPolicy.controlPlane());
                LOG.debugf("Reusing VectorSet %s id=%s by name", name, existing.getVectorSet().getId());
                return existing.getVectorSet().getId();
            } catch (StatusRuntimeException e) {
                // Name lookup failed: a row with this (chunker, embedding)
                // recipe tuple may exist under a different name. List by the
                // tuple and reuse the first match.
                ListVectorSetsRequest listReq = ListVectorSetsRequest.newBuilder()
                        .setChunkerConfigId(chunkerId)
                        .setEmbeddingModelConfigId(embeddingId)
                        .setPageSize(2)
                        .build();
                // A page size of 2 is enough because only the first row is used; at least one row
                // is all that has to exist.
                ListVectorSetsResponse list = GrpcRetry.call(
                        "opensearch-manager" + ".listVectorSets(chunker=" + chunkerId + ")",
                        () -> vectorSetStub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS).listVectorSets(listReq),
                        GrpcRetry.RetryPolicy.controlPlane());
                // No row for the pair means the conflict cannot be resolved, so an
                // IllegalStateException is thrown instead of a gRPC exception.
                if (list.getVectorSetsCount() == 0) {
                    throw new IllegalStateException(
                            "VectorSet recipe-tuple conflict but no matching row found by (chunker="
                            + chunkerId + ", embedding=" + embeddingId + ")");
                }
                // When several rows share the pair, the first one in server order is reused,
                // whatever its name.
                VectorSet match = list.getVectorSets(0);
                LOG.debugf("Reusing VectorSet id=%s by recipe-tuple lookup (chunker=%s embedder=%s)",
                        match.getId(), chunkerId, embeddingId);
                return match.getId();
            }
        }
    }

    // ----------------------------------------- chunker JSON shapes (Struct)

    /** {@code sentence} algorithm, chunk_size=10, overlap=3. */
    private static Struct sentence10x3Json() {
        // Keys are camelCase here, for example chunkSize and chunkOverlap, and this Struct is
        // stored as the chunker config's configJson.
        return Struct.newBuilder()
                .putFields("algorithm", str("sentence"))
                .putFields("sourceField", str("body"))
                .putFields("chunkSize", num(10))
                .putFields("chunkOverlap", num(3))
                .putFields("preserveUrls", bool(true))
                .putFields("cleanText", bool(true))
                .build();
    }

    /** {@code sentence} algorithm, chunk_size=1, overlap=0. */
    private static Struct sentencesInternalJson() {
        // Chunk size 1 with no overlap, and unlike sentence10x3Json it sets neither preserveUrls
        // nor cleanText.
        return Struct.newBuilder()
                .putFields("algorithm", str("sentence"))
                .putFields("sourceField", str("body"))
                .putFields("chunkSize", num(1))
                .putFields("chunkOverlap", num(0))
                .build();
    }

    // ---------------------------------------- protobuf-Value builders (terse)

    private static Value str(String s) {
        // Wraps a string into a protobuf Value so it can go into a Struct field.
        return Value.newBuilder().setStringValue(s).build();
    }

    private static Value num(double n) {
        // Protobuf Value numbers are doubles, so a chunk size of 10 is stored as 10.0.
        return Value.newBuilder().setNumberValue(n).build();
    }

    private static Value bool(boolean b) {
        // Wraps a boolean into a protobuf Value for a Struct field.
        return Value.newBuilder().setBoolValue(b).build();
    }

}
