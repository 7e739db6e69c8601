/*
 * Counts work units handed out and acks received for the mock engine, grouping acks by status and
 * by what they carried. It also times the run from the first served unit to the latest ack.
 * MockWorkEngineService feeds served and ack, snapshot builds the JSON-ready map, and reset clears
 * everything for a new run.
 */
package ai.pipestream.module.pipelineprobe.mockengine;

import ai.pipestream.module.work.v1.WorkAck;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Accounting for the mock engine. Tracks how many work units were handed out, how many acks came
 * back, and how many are still pending, broken down by ack status and by what the ack carried
 * (updated payload, error message or neither). Reported by {@code GET /mock-engine/stats}.
 */
@ApplicationScoped
public class MockWorkStats {

    private final AtomicLong served = new AtomicLong();
    private final AtomicLong acked = new AtomicLong();
    private final Map<String, AtomicLong> byStatus = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> byDisposition = new ConcurrentHashMap<>();

    private volatile long firstServedNanos = 0;
    private volatile long lastAckNanos = 0;

    void served() {
        served.incrementAndGet();
        // Zero marks "not started", so only the first served unit after a reset sets the start
        // time.
        if (firstServedNanos == 0) {
            firstServedNanos = System.nanoTime();
        }
    }

    void ack(WorkAck ack) {
        acked.incrementAndGet();
        byStatus.computeIfAbsent(ack.getStatus().name(), k -> new AtomicLong()).incrementAndGet();
        // An updated payload takes precedence. The error message is checked only when there is no
        // payload, and an ack with neither counts as RESULT_NOT_SET.
        String disposition = ack.hasUpdatedPayload() ? "UPDATED_PAYLOAD"
                : ack.getErrorMessage().isEmpty() ? "RESULT_NOT_SET" : "ERROR_MESSAGE";
        byDisposition.computeIfAbsent(disposition, k -> new AtomicLong()).incrementAndGet();
        lastAckNanos = System.nanoTime();
    }

    public Map<String, Object> snapshot() {
        long servedN = served.get();
        long ackedN = acked.get();
        // Elapsed stays 0 until a unit has been served and an ack received. For example, first
        // served at t and last ack at t+4s with 100 acks gives 4.0 seconds and 25 acks per second.
        double elapsedSec = (firstServedNanos == 0 || lastAckNanos == 0)
                ? 0.0
                : (lastAckNanos - firstServedNanos) / 1_000_000_000.0;
        double throughput = elapsedSec > 0 ? ackedN / elapsedSec : 0.0;

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("served", servedN);
        out.put("acked", ackedN);
        // Clamped because acked can exceed served, for example when an ack for a unit issued
        // before a reset arrives after the counters were cleared.
        out.put("pending", Math.max(0, servedN - ackedN));
        out.put("byStatus", flatten(byStatus));
        out.put("byDisposition", flatten(byDisposition));
        out.put("elapsedSeconds", elapsedSec);
        out.put("acksPerSecond", throughput);
        return out;
    }

    void reset() {
        served.set(0);
        acked.set(0);
        byStatus.clear();
        byDisposition.clear();
        firstServedNanos = 0;
        lastAckNanos = 0;
    }

    /**
     * Copies the current counts into plain Longs, so a returned snapshot does not change as more
     * acks arrive.
     */
    private static Map<String, Long> flatten(Map<String, AtomicLong> counts) {
        Map<String, Long> out = new LinkedHashMap<>();
        counts.forEach((k, v) -> out.put(k, v.get()));
        return out;
    }
}
