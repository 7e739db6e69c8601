/*
 * Provisions an OpenSearch index for the opensearch-sink step and stamps each wrapped document
 * with stream metadata that points at it. prepare registers the embedder vector sets, passes their
 * ids to setupForSink for this instance's index, then registers semantic configs for the same
 * index and strategy. The resulting setup lives in a volatile field that wrap, info and cleanup
 * each read. wrap refuses to run until prepare has stored a setup, and cleanup tears it down and
 * clears the field.
 */
package ai.pipestream.module.pipelineprobe.moduletest.scaffold;

import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.data.v1.PipeStream;
import ai.pipestream.data.v1.StreamMetadata;
import ai.pipestream.module.pipelineprobe.opensearch.OpenSearchTestSetupService;
import ai.pipestream.module.pipelineprobe.pipelinecrawl.EmbedderFixturesRegistrar;
import ai.pipestream.opensearch.v1.IndexingStrategy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * {@link StepScaffold} for the {@code opensearch-sink} module.
 *
 * <p>Provisions a benchmark index on the {@code "opensearch"} instance and registers its
 * vector sets + semantic configs. Each wrapped {@link PipeStream} carries the plan id in
 * stream metadata as {@code context_params.plan_ids} (a JSON array).
 */
public class OpenSearchSinkScaffold implements StepScaffold {

    private static final String OPENSEARCH_INSTANCE = "opensearch";

    private final OpenSearchTestSetupService setup;
    private final EmbedderFixturesRegistrar registrar;
    private final IndexingStrategy strategy;
    private final String indexName;
    private volatile OpenSearchTestSetupService.SinkPerfSetup sinkSetup;

    public OpenSearchSinkScaffold(OpenSearchTestSetupService setup,
                                   EmbedderFixturesRegistrar registrar,
                                   IndexingStrategy strategy) {
        this.setup = setup;
        this.registrar = registrar;
        this.strategy = strategy;
        // The suffix is the first 8 characters of a random UUID, e.g.
        // "idx-perf-opensearch-sink-1a2b3c4d", so each scaffold instance gets its own index name.
        this.indexName = "idx-perf-opensearch-sink-"
                + UUID.randomUUID().toString().substring(0, 8);
    }

    @Override
    public String module() {
        return "opensearch-sink";
    }

    @Override
    public void prepare() {
        // Vector set ids are registered first because setupForSink takes them as input.
        List<String> vsIds = registrar.registerForEmbedderPipeline();
        this.sinkSetup = setup.setupForSink(indexName, strategy, vsIds);
        registrar.registerSemanticConfigsForIndex(indexName, strategy);
    }

    @Override
    public PipeStream wrap(PipeDoc doc) {
        // The volatile field is read once into a local so the null check and planId() see the same
        // setup even if cleanup clears the field meanwhile.
        OpenSearchTestSetupService.SinkPerfSetup s = this.sinkSetup;
        if (s == null) {
            throw new IllegalStateException(
                    "OpenSearchSinkScaffold.prepare() must run before wrap()");
        }
        StreamMetadata md = StreamMetadata.newBuilder()
                .putContextParams("opensearch_instance", OPENSEARCH_INSTANCE)
                .putContextParams("plan_ids", "[\"" + s.planId() + "\"]")
                .build();
        return PipeStream.newBuilder()
                .setStreamId(UUID.randomUUID().toString())
                .setCurrentNodeId("module-perf")
                .setDocument(doc)
                .setMetadata(md)
                .build();
    }

    @Override
    public void cleanup() {
        OpenSearchTestSetupService.SinkPerfSetup s = this.sinkSetup;
        if (s != null) {
            setup.teardown(s);
            // Clearing the field makes a repeated cleanup do nothing and makes later wrap calls
            // fail.
            this.sinkSetup = null;
        }
    }

    @Override
    public Map<String, Object> info() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("opensearchInstance", OPENSEARCH_INSTANCE);
        m.put("indexName", indexName);
        m.put("indexingStrategy", strategy.name());
        OpenSearchTestSetupService.SinkPerfSetup s = this.sinkSetup;
        // planId is null before prepare or after cleanup; LinkedHashMap accepts that null value
        // and keeps the keys in insertion order.
        m.put("planId", s == null ? null : s.planId());
        return m;
    }
}
