package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * In-memory tracking of a single pipelinecrawl run: which docs were
 * dispatched at the source, and which have been observed at each registered
 * {@link StageLedger}.
 *
 * <p><b>Lifecycle.</b> Stages are added via {@link #registerStage(StageLedger)}.
 * Dispatched doc-ids are appended with {@link #recordDispatched(String)};
 * {@link #markDispatchComplete()} flips once dispatch is done. Consumers call
 * {@link #stage(String)}{@code .recordX(...)} for each event; closure happens
 * when {@link #isClosedSuccessfully()} returns true.</p>
 */
public final class RunLedger {

    private final String triggerId;
    private final long startEpochMs;
    /**
     * Dispatched ids and the completion flag may be written from other threads; the stages map
     * below is not synchronized, so all stages should be registered before events arrive.
     */
    private final Set<String> dispatchedIds = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean dispatchComplete = new AtomicBoolean(false);
    /**
     * -1 means unset; closure is impossible until a count of 0 or more is set.
     */
    private volatile int expectedRowCount = -1;  // -1 = unknown; set via setExpectedRowCount()
    private final Map<String, StageLedger> stages = new LinkedHashMap<>();

    public RunLedger(String triggerId) {
        if (triggerId == null || triggerId.isEmpty()) {
            throw new IllegalArgumentException("triggerId must be non-empty");
        }
        this.triggerId = triggerId;
        this.startEpochMs = System.currentTimeMillis();
    }

    /**
     * Factory for runs that already know their dispatched doc-ids at
     * construction time. Sets the expected row count to the number of ids,
     * records them all as dispatched and marks dispatch complete.
     *
     * @param triggerId unique run identifier
     * @param dispatchedDocIds full dispatch set (non-empty)
     */
    public static RunLedger forKnownDocs(String triggerId, Collection<String> dispatchedDocIds) {
        if (dispatchedDocIds == null || dispatchedDocIds.isEmpty()) {
            throw new IllegalArgumentException(
                    "dispatchedDocIds must be non-empty — RunLedger.forKnownDocs is for runs "
                            + "with at least one dispatched doc");
        }
        RunLedger ledger = new RunLedger(triggerId);
        // The expected count is the collection size, while the dispatched set ignores duplicates.
        // Ids must therefore be distinct: ["a","a","b"] gives expected 3 but dispatched 2, and the
        // run never closes.
        ledger.setExpectedRowCount(dispatchedDocIds.size());
        for (String id : dispatchedDocIds) {
            ledger.recordDispatched(id);
        }
        ledger.markDispatchComplete();
        return ledger;
    }

    public String triggerId() {
        return triggerId;
    }

    public long startEpochMs() {
        return startEpochMs;
    }

    /**
     * Register a stage for this run. Stage ids must be unique per run.
     */
    public void registerStage(StageLedger stage) {
        if (stage == null) {
            throw new IllegalArgumentException("stage must be non-null");
        }
        // A second stage with the same id is rejected rather than replacing the first and losing
        // its observations.
        if (stages.containsKey(stage.stageId())) {
            throw new IllegalStateException("stage already registered: " + stage.stageId());
        }
        stages.put(stage.stageId(), stage);
    }

    /** Look up a stage by id. Throws on miss so typos surface at the call site. */
    public StageLedger stage(String stageId) {
        StageLedger s = stages.get(stageId);
        if (s == null) {
            throw new IllegalStateException("unknown stage: " + stageId
                    + " (registered: " + stages.keySet() + ")");
        }
        return s;
    }

    /** Immutable copy of all registered stages, keyed by id. */
    public Map<String, StageLedger> stages() {
        // Map.copyOf does not keep the registration order of the LinkedHashMap.
        return Map.copyOf(stages);
    }

    /**
     * Set the expected outcome row count. Once set, it may only be set
     * again to the same value.
     */
    public void setExpectedRowCount(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("expectedRowCount must be >= 0, got " + count);
        }
        // Setting the same value again is a no-op: set(5) then set(5) succeeds, set(6) throws.
        int prev = this.expectedRowCount;
        if (prev != -1 && prev != count) {
            throw new IllegalStateException(
                    "expectedRowCount already set to " + prev + ", refusing to overwrite with " + count);
        }
        this.expectedRowCount = count;
    }

    /** -1 if unset; otherwise the count set via {@link #setExpectedRowCount(int)}. */
    public int expectedRowCountOrNegative() {
        return expectedRowCount;
    }

    /** Append a doc-id the dispatch loop sent. Idempotent on duplicate ids. */
    public void recordDispatched(String docId) {
        if (docId == null || docId.isEmpty()) {
            throw new IllegalArgumentException("docId must be non-empty");
        }
        // A duplicate id is absorbed by the set and does not raise dispatchedCount.
        dispatchedIds.add(docId);
    }

    /** Mark dispatch complete. No further {@link #recordDispatched} expected. */
    public void markDispatchComplete() {
        // One-way: nothing here sets the flag back to false.
        dispatchComplete.set(true);
    }

    /** Snapshot of the dispatched doc-ids. Safe to call from any thread. */
    public Set<String> dispatchedIdsSnapshot() {
        return Set.copyOf(dispatchedIds);
    }

    public int dispatchedCount() {
        return dispatchedIds.size();
    }

    public boolean isDispatchComplete() {
        return dispatchComplete.get();
    }

    /**
     * Doc-ids dispatched but NOT yet observed at the named stage. Returns
     * an empty set if no docs were dispatched.
     */
    public Set<String> missingAt(String stageId) {
        Set<String> dispatched = dispatchedIdsSnapshot();
        // With no dispatched docs this returns before the stage lookup, so an unknown stageId does
        // not throw in that case.
        if (dispatched.isEmpty()) {
            return Set.of();
        }
        Set<String> received = stage(stageId).receivedSnapshot();
        var out = new HashSet<>(dispatched);
        out.removeAll(received);
        return Collections.unmodifiableSet(out);
    }

    /**
     * Closure check. All of:
     * <ol>
     *   <li>Dispatch loop completed.</li>
     *   <li>{@code expectedRowCount} has been set.</li>
     *   <li>{@code dispatchedCount} equals the expected count.</li>
     *   <li>Every registered stage reports {@code missingAt = empty}.</li>
     * </ol>
     */
    public boolean isClosedSuccessfully() {
        // Cheap checks run first; the per-stage set difference runs only once dispatch is complete
        // and the counts agree.
        if (!dispatchComplete.get()) {
            return false;
        }
        if (expectedRowCount < 0) {
            return false;
        }
        // Compares distinct ids against the expected count. With expected 0 and nothing
        // dispatched, every stage reports nothing missing, so the run closes.
        if (dispatchedIds.size() != expectedRowCount) {
            return false;
        }
        for (StageLedger s : stages.values()) {
            if (!missingAt(s.stageId()).isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
