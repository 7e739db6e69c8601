package ai.pipestream.module.pipelineprobe.moduletest.scaffold;

import ai.pipestream.module.pipelineprobe.opensearch.OpenSearchTestSetupService;
import ai.pipestream.module.pipelineprobe.pipelinecrawl.DefaultChunkerConfig;
import ai.pipestream.module.pipelineprobe.pipelinecrawl.EmbedderFixturesRegistrar;
import ai.pipestream.module.pipelineprobe.pipelinecrawl.S3SampleDocLoader;
import ai.pipestream.opensearch.v1.IndexingStrategy;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

/**
 * Resolves the per-module {@link StepScaffold}: parser, chunker and opensearch-sink have
 * purpose-built scaffolds; every other module falls through to {@link PassthroughScaffold}.
 */
@ApplicationScoped
public class StepScaffolds {

    @Inject OpenSearchTestSetupService openSearchSetup;
    @Inject DefaultChunkerConfig defaultChunkerConfig;
    @Inject S3SampleDocLoader sampleDocLoader;
    @Inject EmbedderFixturesRegistrar embedderFixtures;

    /**
     * The scaffold for a step, defaulting to {@code chunk_combined}. Equivalent to
     * {@code forStep(module, null)}.
     */
    public StepScaffold forStep(String module) {
        // The null strategy falls to parseStrategy's default, INDEXING_STRATEGY_CHUNK_COMBINED.
        return forStep(module, null);
    }

    /**
     * The scaffold for a step. Seeds opensearch-sink with the requested {@link
     * IndexingStrategy} (e.g. {@code "nested"} / {@code "separate-indices"} /
     * {@code "chunk-combined"}); the other steps ignore it. A null/blank {@code strategy}
     * defaults to {@code chunk_combined}.
     */
    public StepScaffold forStep(String module, String strategy) {
        // Every call builds a new scaffold, so each opensearch-sink scaffold gets its own index
        // name. A null module throws NullPointerException in the switch.
        return switch (module) {
            case "parser" -> new ParserScaffold(sampleDocLoader);
            case "chunker" -> new ChunkerScaffold(defaultChunkerConfig);
            // parseStrategy runs only for this case, so an invalid strategy string fails only for
            // opensearch-sink.
            case "opensearch-sink" -> new OpenSearchSinkScaffold(openSearchSetup, embedderFixtures,
                    parseStrategy(strategy));
            default -> new PassthroughScaffold(module);
        };
    }

    /** Maps a strategy string to the enum; null/blank → {@code chunk_combined}. */
    static IndexingStrategy parseStrategy(String raw) {
        if (raw == null || raw.isBlank()) {
            return IndexingStrategy.INDEXING_STRATEGY_CHUNK_COMBINED;
        }
        // Example: " separate-indices " becomes "SEPARATE_INDICES". Full enum constant names are
        // accepted too.
        var norm = raw.trim().toUpperCase().replace('-', '_');
        return switch (norm) {
            case "NESTED", "INDEXING_STRATEGY_NESTED" -> IndexingStrategy.INDEXING_STRATEGY_NESTED;
            case "SEPARATE_INDICES", "SEPARATE", "INDEXING_STRATEGY_SEPARATE_INDICES" ->
                    IndexingStrategy.INDEXING_STRATEGY_SEPARATE_INDICES;
            case "CHUNK_COMBINED", "INDEXING_STRATEGY_CHUNK_COMBINED" -> IndexingStrategy.INDEXING_STRATEGY_CHUNK_COMBINED;
            // The message quotes the raw input, not the normalised form.
            default -> throw new IllegalArgumentException(
                    "Unknown indexing strategy '" + raw + "' (expected nested | separate_indices | chunk_combined)");
        };
    }
}
