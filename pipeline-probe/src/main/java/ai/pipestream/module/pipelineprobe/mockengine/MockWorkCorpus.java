package ai.pipestream.module.pipelineprobe.mockengine;

import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.data.v1.PipeStream;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.microprofile.config.inject.ConfigProperty;

/**
 * Synthetic work source for the mock engine. Serves a bounded, resettable number of PipeStream work
 * units (placeholders — no document bytes) and tracks how many have been handed out.
 *
 * <p>The default corpus size is config-driven; the number actually served is set at runtime via
 * {@code POST /mock-engine/run} (defaulting to the configured {@code doc-count}).
 */
@ApplicationScoped
public class MockWorkCorpus {

    /** Default number of synthetic documents to serve (also seeds a manual {@code /run} call). */
    @ConfigProperty(name = "pipestream.module.mock-engine.doc-count", defaultValue = "100")
    int defaultCount;

    /**
     * Counts claims in the current run. It is the index source for synthetic ids and is cleared by
     * reset.
     */
    private final AtomicInteger served = new AtomicInteger(0);

    /** Runtime-chosen serve limit for the current run; {@code -1} means "use {@link #defaultCount}". */
    private volatile int limit = -1;

    /**
     * Any negative limit falls back to defaultCount, while 0 means serve nothing.
     */
    private int effectiveLimit() {
        return limit >= 0 ? limit : defaultCount;
    }

    /**
     * @return the next synthetic PipeStream work unit, or empty when the active run's limit is exhausted
     */
    public Optional<PipeStream> next() {
        int cur;
        // Increment only while below the limit, so concurrent callers get distinct indexes and
        // never go past it. With a limit of 3, the indexes are 0, 1 and 2, then empty.
        do {
            cur = served.get();
            if (cur >= effectiveLimit()) {
                return Optional.empty();
            }
        } while (!served.compareAndSet(cur, cur + 1));
        return Optional.of(synthetic(cur));
    }

    private static PipeStream synthetic(int n) {
        return PipeStream.newBuilder()
                .setStreamId("mock-stream-" + n)
                .setDocument(PipeDoc.newBuilder().setDocId("mock-doc-" + n).build())
                .build();
    }

    /** Sets the serve limit for the next run and clears the served counter. */
    public void reset(int count) {
        // The limit is written before the counter is cleared, so a concurrent next() may briefly
        // compare the old count against the new limit.
        this.limit = count;
        served.set(0);
    }

    /** Number of work units issued as part of the current run. */
    public int servedCount() {
        // Clamped so that a read between reset's two writes never reports more than the limit.
        return Math.min(served.get(), effectiveLimit());
    }

    /** Size of the current run's corpus (how many units this run will serve). */
    public int totalCount() {
        return effectiveLimit();
    }
}
