// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import ai.pipestream.repository.v1.GetCrawlIndexProgressRequest;
import ai.pipestream.repository.v1.GetCrawlIndexProgressResponse;
import ai.pipestream.repository.v1.IndexingLedgerServiceGrpc;

import io.grpc.stub.StreamObserver;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static ai.pipestream.stubs.OpenSearchStubs.answer;

/**
 * Stand-in for the repository's indexing ledger: one receipt row per (crawl, document) the
 * opensearch-sink accepted, holding the state of each plan write; a row is in flight until every
 * write settled, then success, partial success (some writes failed) or failed terminal.
 */
final class IndexingLedgerStub extends IndexingLedgerServiceGrpc.IndexingLedgerServiceImplBase {

    enum Write { IN_FLIGHT, INDEXED, FAILED }

    /** crawl id -> doc id -> plan id -> state of that write. */
    private final Map<String, Map<String, Map<String, Write>>> receipts = new ConcurrentHashMap<>();

    private Map<String, Write> row(String crawlId, String docId) {
        return receipts.computeIfAbsent(crawlId == null ? "" : crawlId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(docId == null ? "" : docId, k -> new ConcurrentHashMap<>());
    }

    /** Records that the sink queued the doc for these plans (a resend starts the row over). */
    void accept(String crawlId, String docId, Collection<String> planIds) {
        Map<String, Write> row = row(crawlId, docId);
        row.clear();
        planIds.forEach(p -> row.put(p, Write.IN_FLIGHT));
    }

    /** Settles one plan write of the doc. */
    void settle(String crawlId, String docId, String planId, boolean indexed) {
        row(crawlId, docId).put(planId == null ? "" : planId, indexed ? Write.INDEXED : Write.FAILED);
    }

    @Override
    public void getCrawlIndexProgress(GetCrawlIndexProgressRequest req, StreamObserver<GetCrawlIndexProgressResponse> obs) {
        answer(obs, () -> {
            int success = 0, partial = 0, failed = 0, inFlight = 0;
            Map<String, Map<String, Write>> rows = receipts.getOrDefault(req.getCrawlId(), Map.of());
            for (Map<String, Write> row : rows.values()) {
                Collection<Write> writes = row.values();
                long ok = writes.stream().filter(w -> w == Write.INDEXED).count();
                long bad = writes.stream().filter(w -> w == Write.FAILED).count();
                if (writes.contains(Write.IN_FLIGHT) || writes.isEmpty()) {
                    inFlight++;
                } else if (bad == 0) {
                    success++;
                } else if (ok == 0) {
                    failed++;
                } else {
                    partial++;
                }
            }
            return GetCrawlIndexProgressResponse.newBuilder().setTotalRows(rows.size()).setSuccessCount(success)
                    .setPartialSuccessCount(partial).setFailedTerminalCount(failed).setFailedRetryingCount(0)
                    .setSkippedCount(0).setInFlightCount(inFlight).build();
        });
    }
}
