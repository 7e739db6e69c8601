package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.opensearch.v1.CrawlIndexCount;
import ai.pipestream.opensearch.v1.GetCrawlIndexStatsRequest;
import ai.pipestream.opensearch.v1.GetCrawlIndexStatsResponse;
import ai.pipestream.opensearch.v1.OpenSearchManagerServiceGrpc;

import io.quarkus.grpc.GrpcClient;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jboss.logging.Logger;

/**
 * Asks opensearch-manager for per-index document counts of a crawl via
 * {@code GetCrawlIndexStats}, for the indexes belonging to a base index
 * name.
 *
 * <h3>Failure handling</h3>
 * <ul>
 *   <li>If the whole call reports failure, an
 *       {@link IllegalStateException} is thrown.</li>
 *   <li>If a single per-index count failed, that index is counted as
 *       zero.</li>
 * </ul>
 */
@ApplicationScoped
public class OpenSearchPoller {

    private static final Logger LOG = Logger.getLogger(OpenSearchPoller.class);

    /**
     * No deadline or retry on this stub; failures reach the caller as StatusRuntimeException.
     */
    @Inject
    @GrpcClient("opensearch-manager")
    OpenSearchManagerServiceGrpc.OpenSearchManagerServiceBlockingStub osmStub;

    /**
     * Per-crawl {@code (index_name → doc_count)} map.
     *
     * <p>Use {@link #baseCount(String)} for the count in a single named
     * index and {@link #familyTotal()} for the sum across all indexes.
     */
    public record FamilySnapshot(Map<String, Long> counts) {
        /** Sum docs across every index in the snapshot. */
        public long familyTotal() {
            // Failed per-index counts are stored as 0, so this sum never exceeds the real total.
            // Example: {base=10, other=5, failed=0} sums to 15.
            return counts.values().stream().mapToLong(Long::longValue).sum();
        }

        /**
         * Docs in the index named exactly {@code baseIndexName}, or 0 if it
         * isn't in the snapshot.
         */
        public long baseCount(String baseIndexName) {
            // Exact key match only. An index that failed to count and one absent from the response
            // both give 0.
            return counts.getOrDefault(baseIndexName, 0L);
        }
    }

    /**
     * Snapshot of the indexes holding the crawl's docs, with a count per
     * index.
     *
     * @param crawlId        the crawl id to count documents for
     * @param baseIndexName  the base index name passed to
     *                       {@code GetCrawlIndexStats}
     */
    public FamilySnapshot familyCounts(String crawlId, String baseIndexName) {
        GetCrawlIndexStatsResponse resp = osmStub.getCrawlIndexStats(
                GetCrawlIndexStatsRequest.newBuilder()
                        .setCrawlId(crawlId)
                        .setBaseIndexName(baseIndexName)
                        .build());
        if (!resp.getSuccess()) {
            throw new IllegalStateException(
                    "GetCrawlIndexStats failed for crawl_id=" + crawlId
                            + " base=" + baseIndexName + ": " + resp.getMessage());
        }
        // LinkedHashMap keeps the response's order. If an index name repeats, the later entry
        // overwrites the earlier one.
        Map<String, Long> counts = new LinkedHashMap<>();
        for (CrawlIndexCount entry : resp.getIndexCountsList()) {
            if (entry.getSuccess()) {
                counts.put(entry.getIndexName(), entry.getDocumentCount());
            } else {
                // Per-index count failed — log + treat as zero contribution.
                LOG.debugf("Per-index count failed for %s — treating as zero: %s",
                        entry.getIndexName(), entry.getMessage());
                // The failed index stays in the map as a key with 0, so the key set still lists
                // every index the response named.
                counts.put(entry.getIndexName(), 0L);
            }
        }
        return new FamilySnapshot(counts);
    }

    /**
     * Convenience: docs in the base index itself.
     * Equivalent to {@code familyCounts(...).baseCount(baseIndexName)}.
     */
    public long countForCrawl(String crawlId, String baseIndexName) {
        // Issues the full stats call and discards every count except the base index's.
        return familyCounts(crawlId, baseIndexName).baseCount(baseIndexName);
    }
}
