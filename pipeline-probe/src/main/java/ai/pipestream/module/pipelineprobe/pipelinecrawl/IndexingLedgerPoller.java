package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.repository.v1.GetCrawlIndexProgressRequest;
import ai.pipestream.repository.v1.GetCrawlIndexProgressResponse;
import ai.pipestream.repository.v1.IndexingLedgerServiceGrpc;

import io.quarkus.grpc.GrpcClient;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

/**
 * Polls the repository's indexing ledger for per-crawl progress via the
 * {@code getCrawlIndexProgress} RPC.
 *
 * <p>Terminal rows:
 * <pre>
 *   terminal = success + partial_success + failed_terminal + skipped
 * </pre>
 */
@ApplicationScoped
public class IndexingLedgerPoller {

    /**
     * No deadline or GrpcRetry here. The call waits as long as the channel allows, and any
     * StatusRuntimeException reaches the caller unchanged.
     */
    @Inject
    @GrpcClient("repository")
    IndexingLedgerServiceGrpc.IndexingLedgerServiceBlockingStub ledgerStub;

    /** Snapshot of a crawl's current indexing state. */
    public record CrawlProgress(int total,
                                int success,
                                int partialSuccess,
                                int failedTerminal,
                                int failedRetrying,
                                int skipped,
                                int inFlight) {

        /** terminal-state rows (success + partial_success + failed_terminal + skipped). */
        public int terminal() { return success + partialSuccess + failedTerminal + skipped; }
        /** alias for failed_terminal. */
        public int failed() { return failedTerminal; }
    }

    /**
     * Fetch the current progress snapshot for {@code crawlId}.
     */
    public CrawlProgress progress(String crawlId) {
        GetCrawlIndexProgressResponse resp = ledgerStub.getCrawlIndexProgress(
                GetCrawlIndexProgressRequest.newBuilder()
                        .setCrawlId(crawlId)
                        .build());
        // Arguments follow the record's component order, and a swap would still compile because
        // all are int. failedRetrying and inFlight are left out of terminal(). Example: success 6,
        // partial 1, failedTerminal 1, skipped 1 gives terminal 9, even with 1 retrying.
        return new CrawlProgress(
                resp.getTotalRows(),
                resp.getSuccessCount(),
                resp.getPartialSuccessCount(),
                resp.getFailedTerminalCount(),
                resp.getFailedRetryingCount(),
                resp.getSkippedCount(),
                resp.getInFlightCount());
    }
}
