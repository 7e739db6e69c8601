package ai.pipestream.module.pipelineprobe;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jboss.logging.Logger;

/**
 * Per-step observation buffer — counts, unique vs duplicate doc IDs, recent doc
 * IDs (for display), and a ring buffer of dispatch→observe latencies (for
 * percentile computation).
 *
 * <p>State is keyed by an arbitrary key (for example a run key) and then by step name.
 * The {@code record*} methods only push observations; {@link #snapshot(String, String)}
 * and the other getters read them back.
 */
@ApplicationScoped
public class RichObservationCollector {

    private static final Logger LOG = Logger.getLogger(RichObservationCollector.class);

    private static final int DEFAULT_LATENCY_WINDOW = 1024;
    private static final int DEFAULT_RECENT_DOC_IDS = 5;
    private static final long RECENT_RATE_WINDOW_MS = 10_000L;

    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Bucket>> byKey = new ConcurrentHashMap<>();

    /**
     * Both levels use computeIfAbsent, so concurrent first calls for the same key and step end up
     * sharing one Bucket.
     */
    private Bucket bucket(String key, String stepName) {
        return byKey.computeIfAbsent(key, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(stepName, k -> new Bucket());
    }

    /**
     * The observe time is taken here. A dispatch time of zero or less records the doc but adds no
     * latency sample.
     */
    public void record(String key, String stepName, String docId, long dispatchedAtEpochMs) {
        bucket(key, stepName).record(docId, dispatchedAtEpochMs, System.currentTimeMillis());
    }

    public void recordError(String key, String stepName, String docId, String errorMessage) {
        bucket(key, stepName).recordError(docId, errorMessage);
    }

    /** Records a no-op outcome for the doc. */
    public void recordNoOp(String key, String stepName, String docId) {
        bucket(key, stepName).recordNoOp(docId);
    }

    /** Records a rejected doc; a null or empty reason is counted as {@code UNSPECIFIED}. */
    public void recordReject(String key, String stepName, String docId, String reason) {
        bucket(key, stepName).recordReject(docId, reason);
    }

    /** Records a soft error; it is counted separately from hard errors. */
    public void recordSoftError(String key, String stepName, String docId, String errorMessage) {
        bucket(key, stepName).recordSoftError(docId, errorMessage);
    }

    /**
     * Returns null rather than an empty Snapshot when the key or step has never been recorded.
     */
    public Snapshot snapshot(String key, String stepName) {
        ConcurrentHashMap<String, Bucket> steps = byKey.get(key);
        if (steps == null) return null;
        Bucket b = steps.get(stepName);
        return b == null ? null : b.snapshot(stepName);
    }

    public Set<String> getStepNames(String key) {
        ConcurrentHashMap<String, Bucket> steps = byKey.get(key);
        return steps == null ? Set.of() : Set.copyOf(steps.keySet());
    }

    /**
     * Number of distinct docs that any step rejected for this key.
     */
    public long totalRejectedDocs(String key) { return rejectedDocIds(key).size(); }

    /**
     * Set of docIds that any step rejected for this key.
     */
    public Set<String> rejectedDocIds(String key) {
        ConcurrentHashMap<String, Bucket> steps = byKey.get(key);
        if (steps == null) return Set.of();
        Set<String> rejected = new HashSet<>();
        for (Bucket b : steps.values()) b.collectRejectedDocIds(rejected);
        return rejected;
    }

    public void reset(String key) {
        byKey.remove(key);
    }

    public void resetAll() {
        byKey.clear();
    }

    public record Snapshot(
            String stepName,
            long totalCount,
            long uniqueCount,
            long duplicateCount,
            double rateRecent,
            double rateOverall,
            long latencyP50Ms,
            long latencyP95Ms,
            long latencyP99Ms,
            long latencyMaxMs,
            List<String> recentDocIds,
            long errorCount,
            String lastErrorMessage,
            // Outcome counters, kept apart from the processed total.
            long noOpCount,           // docs classified as no-op
            long rejectCount,         // docs classified as rejected
            long softErrorCount,      // soft errors recorded
            Map<String, Long> rejectReasons // reject reason -> count
    ) {}

    /**
     * Every method that touches the plain long counters, the latency ring or the deques is
     * synchronized on the bucket, so those fields need no other guard.
     */
    private static final class Bucket {
        // Per-docId processing outcome — deduplicates repeat observations for the
        // processed COUNT and classifies docs by outcome: rank 0 = processed (pass),
        // rank 1 = no-op, rank 2 = rejected. Counters below are derived from this
        // map's entries so uniqueCount == size() == sum(outcome counters) always.
        private final ConcurrentHashMap<String, Byte> docRank = new ConcurrentHashMap<>();
        private long processedCount = 0;
        private long noOpCount = 0;
        private long rejectCount = 0;
        private final Set<String> duplicateIds = ConcurrentHashMap.newKeySet();
        private final AtomicLong errorCount = new AtomicLong();
        private final AtomicLong softErrorCount = new AtomicLong();
        private volatile String lastErrorMessage = "";
        /**
         * Zero means no processed observation yet. Only record() sets these, so no-op, reject and
         * error calls leave the overall rate at 0.
         */
        private long firstObservationMs = 0;
        private long lastObservationMs = 0;

        private final ConcurrentHashMap<String, AtomicLong> rejectReasons = new ConcurrentHashMap<>();

        /**
         * Ring of the last 1024 samples. latencyIdx is the next slot to write, and latencyCount is
         * the number of filled slots, capped at the array length.
         */
        private final long[] latencies = new long[DEFAULT_LATENCY_WINDOW];
        private int latencyIdx = 0;
        private int latencyCount = 0;

        private final Deque<String> recentDocIds = new ArrayDeque<>(DEFAULT_RECENT_DOC_IDS);
        private final Deque<Long> recentTimestamps = new ArrayDeque<>();

        synchronized void collectRejectedDocIds(Set<String> into) {
            docRank.forEach((docId, rank) -> { if (rank == 2) into.add(docId); });
        }

        /**
         * Classify a doc into a per-doc outcome rank and keep the counters consistent
         * (each unique doc counts in exactly one bucket). A higher rank replaces a lower
         * one, a lower rank is ignored, and a repeat of the same rank marks the doc as
         * a duplicate.
         */
        private void classify(String docId, byte newRank) {
            // The get-then-put on docRank is not atomic by itself. It depends on every caller
            // holding the bucket lock.
            Byte cur = docRank.get(docId);
            if (cur == null) {
                docRank.put(docId, newRank);
                incrCounter(newRank);
            } else if (newRank == cur) {
                duplicateIds.add(docId);
            } else if (newRank > cur) {
                decrCounter(cur);
                docRank.put(docId, newRank);
                incrCounter(newRank);
            } else {
                // newRank < cur: keep the higher-ranked (more severe) classification.
            }
        }

        /**
         * Any rank other than 1 or 2 counts as processed.
         */
        private void incrCounter(byte rank) {
            if (rank == 2) rejectCount++;
            else if (rank == 1) noOpCount++;
            else processedCount++;
        }

        private void decrCounter(byte rank) {
            if (rank == 2) rejectCount--;
            else if (rank == 1) noOpCount--;
            else processedCount--;
        }

        synchronized void record(String docId, long dispatchedAtEpochMs, long nowMs) {
            if (firstObservationMs == 0) firstObservationMs = nowMs;
            lastObservationMs = nowMs;
            classify(docId, (byte) 0);

            recentTimestamps.addLast(nowMs);
            // Pruning runs only here. After a pause, snapshot still holds the old timestamps and
            // divides them by a span that keeps growing.
            while (!recentTimestamps.isEmpty()
                    && nowMs - recentTimestamps.peekFirst() > RECENT_RATE_WINDOW_MS) {
                recentTimestamps.pollFirst();
            }

            if (dispatchedAtEpochMs > 0) {
                // A dispatch time later than now yields 0 rather than a negative latency.
                long latency = Math.max(0, nowMs - dispatchedAtEpochMs);
                latencies[latencyIdx] = latency;
                latencyIdx = (latencyIdx + 1) % latencies.length;
                if (latencyCount < latencies.length) latencyCount++;
            }

            addRecent(docId, "");
        }

        synchronized void recordError(String docId, String errorMessage) {
            // Hard and soft errors never classify the doc, so a doc seen only through errors is
            // absent from uniqueCount.
            errorCount.incrementAndGet();
            if (errorMessage != null && !errorMessage.isEmpty()) {
                lastErrorMessage = errorMessage;
            }
            // Errors do NOT count as processed — the doc never completed successfully.
            addRecent(docId, " (err)");
        }

        synchronized void recordNoOp(String docId) {
            classify(docId, (byte) 1);
            addRecent(docId, " (no-op)");
        }

        synchronized void recordReject(String docId, String reason) {
            classify(docId, (byte) 2);
            String r = (reason == null || reason.isEmpty()) ? "UNSPECIFIED" : reason;
            // Reasons are counted per call, but rejectCount counts each doc once. Two rejects of
            // one doc give reasons total 2 and rejectCount 1.
            rejectReasons.computeIfAbsent(r, k -> new AtomicLong()).incrementAndGet();
            addRecent(docId, " (reject:" + r + ")");
        }

        synchronized void recordSoftError(String docId, String errorMessage) {
            softErrorCount.incrementAndGet();
            if (errorMessage != null && !errorMessage.isEmpty()) {
                lastErrorMessage = errorMessage;
            }
            addRecent(docId, " (soft-err)");
        }

        private void addRecent(String docId, String suffix) {
            // Error calls don't classify, so they can reach here with a null or empty id. Such ids
            // are left out of the display list.
            if (docId == null || docId.isEmpty()) return;
            // Keeps only the last 5 entries and evicts the oldest first.
            if (recentDocIds.size() == DEFAULT_RECENT_DOC_IDS) recentDocIds.pollFirst();
            recentDocIds.addLast(docId + suffix);
        }

        synchronized Snapshot snapshot(String stepName) {
            // Only docs whose current rank is processed. A doc later upgraded to no-op or rejected
            // no longer counts here.
            long total = processedCount;
            long unique = docRank.size(); // every classified doc (processed + no-op + rejected)
            // duplicateIds is never pruned, so it can include docs that were later reclassified.
            long duplicate = duplicateIds.size();
            long errors = errorCount.get();

            long now = System.currentTimeMillis();
            double rateRecent = 0;
            if (!recentTimestamps.isEmpty()) {
                long oldestRecent = recentTimestamps.peekFirst();
                // The span is at least 1 ms, which avoids division by zero. Example: 50 timestamps
                // with the oldest 5000 ms ago give 10 per second.
                long span = Math.max(1, now - oldestRecent);
                rateRecent = (recentTimestamps.size() * 1000.0) / span;
            }

            double rateOverall = 0;
            if (firstObservationMs > 0 && total > 0) {
                // Example: 200 processed between first and last record 4000 ms apart gives 50 per
                // second. A single record clamps the span to 1 ms.
                long span = Math.max(1, lastObservationMs - firstObservationMs);
                rateOverall = (total * 1000.0) / span;
            }

            long p50 = 0, p95 = 0, p99 = 0, max = 0;
            if (latencyCount > 0) {
                long[] copy = new long[latencyCount];
                // Writes start at slot 0, so before the ring wraps the first latencyCount slots
                // are exactly the filled ones.
                System.arraycopy(latencies, 0, copy, 0, latencyCount);
                Arrays.sort(copy);
                // The index is floor(n*p)-1, clamped at 0. With n=10, p50 is the 5th smallest and
                // p95 and p99 are both the 9th. With n=1, all three are the only sample.
                p50 = copy[Math.max(0, (int) Math.floor(copy.length * 0.50) - 1)];
                p95 = copy[Math.max(0, (int) Math.floor(copy.length * 0.95) - 1)];
                p99 = copy[Math.max(0, (int) Math.floor(copy.length * 0.99) - 1)];
                max = copy[copy.length - 1];
            }

            // Copies are taken under the lock so the Snapshot shares no mutable state with the
            // bucket.
            List<String> recentSnapshot = new ArrayList<>(recentDocIds);
            Map<String, Long> reasons = new HashMap<>();
            rejectReasons.forEach((k, v) -> reasons.put(k, v.get()));

            return new Snapshot(stepName, total, unique, duplicate,
                    rateRecent, rateOverall, p50, p95, p99, max,
                    Collections.unmodifiableList(recentSnapshot), errors, lastErrorMessage,
                    noOpCount, rejectCount, softErrorCount.get(),
                    Collections.unmodifiableMap(reasons));
        }
    }
}
