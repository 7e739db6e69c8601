package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import java.util.Set;

/**
 * Per-stage ledger: the expected doc count and the set of doc_ids received
 * at the stage.
 * <p>
 * Thread-safety: {@code received} is a volatile reference to an immutable
 * Set copy. Writers replace it via {@link #replaceReceived(Set)}; readers
 * see a consistent snapshot. There is no incremental add.
 * <p>
 * {@code expectedCount} is an int that is set once; {@code -1} means unset.
 */
public final class StageLedger {

    private final String stageId;

    private volatile Set<String> received = Set.of();

    private volatile int expectedCount = -1;

    public StageLedger(String stageId) {
        if (stageId == null || stageId.isEmpty()) {
            throw new IllegalArgumentException("stageId must be non-empty");
        }
        this.stageId = stageId;
    }

    public String stageId() {
        return stageId;
    }

    /**
     * Sets the expected doc count. Setting the same value again is allowed;
     * a different value is rejected.
     */
    public void setExpectedCount(int count) {
        // Negatives are rejected so that -1 stays reserved as the "unset" marker.
        if (count < 0) {
            throw new IllegalArgumentException(
                    "expectedCount must be >= 0, got " + count);
        }
        // expectedCount is set-once: a second, different value would mask a bug.
        int prev = expectedCount;
        // Setting the value it already has passes and rewrites the same value.
        if (prev != -1 && prev != count) {
            throw new IllegalStateException(
                    "expectedCount already set to " + prev
                            + ", refusing to overwrite with " + count);
        }
        this.expectedCount = count;
    }

    /**
     * Returns -1 until setExpectedCount is called, so callers must check for a negative value.
     */
    public int expectedCountOrNegative() {
        return expectedCount;
    }

    /**
     * Replaces the entire received set in one volatile write. Inputs must be
     * non-null; the set is defensively copied to keep the storage immutable.
     */
    public void replaceReceived(Set<String> ids) {
        if (ids == null) {
            throw new IllegalArgumentException("ids must be non-null");
        }
        // Set.copyOf throws on null elements and collapses duplicates. Later changes to the
        // caller's set are not seen here.
        this.received = Set.copyOf(ids);
    }

    /**
     * The returned set is immutable. A later replaceReceived swaps the reference and never alters
     * a snapshot already handed out.
     */
    public Set<String> receivedSnapshot() {
        return received;
    }

    public int receivedCount() {
        return received.size();
    }
}
