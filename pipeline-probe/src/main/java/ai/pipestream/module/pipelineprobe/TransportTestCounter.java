package ai.pipestream.module.pipelineprobe;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.logging.Logger;

/**
 * Multi-step aware observation counter.
 *
 * <p>State is sharded by {@code accountId}, and further sharded by {@code stepName}
 * so observations from each step can be tracked independently.
 *
 * <p>The two-argument {@link #increment(String, String)} files observations under the
 * synthetic {@code _default} step; the per-account getters ({@link #getCount(String)},
 * etc.) aggregate across all steps of the account.
 */
@ApplicationScoped
public class TransportTestCounter {

    private static final Logger LOG = Logger.getLogger(TransportTestCounter.class);

    /**
     * Fields are updated one after another without a lock, so a concurrent reader can see total
     * ahead of the id sets.
     */
    private static final class Bucket {
        final AtomicInteger total = new AtomicInteger(0);
        final Set<String> uniqueIds = ConcurrentHashMap.newKeySet();
        final Set<String> duplicateIds = ConcurrentHashMap.newKeySet();
    }

    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Bucket>> byAccount = new ConcurrentHashMap<>();

    private Bucket bucket(String accountId, String stepName) {
        return byAccount.computeIfAbsent(accountId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(stepName, k -> new Bucket());
    }

    /** Increment for a specific step. */
    public void increment(String accountId, String stepName, String docId) {
        Bucket b = bucket(accountId, stepName);
        // total counts every call, repeats included. Example: ids a, a, b give total 3, unique 2
        // and duplicates 1.
        int newTotal = b.total.incrementAndGet();
        boolean firstSighting = b.uniqueIds.add(docId);
        if (!firstSighting) {
            b.duplicateIds.add(docId);
        }
        // Logs on every 100th call per bucket. The set sizes are read afterwards and may already
        // include concurrent calls.
        if (newTotal % 100 == 0) {
            LOG.infof("Counter [account=%s step=%s] total=%d unique=%d dup=%d",
                    accountId, stepName, newTotal, b.uniqueIds.size(), b.duplicateIds.size());
        }
    }

    /** Single-step increment — buckets under {@code _default}. */
    public void increment(String accountId, String docId) {
        increment(accountId, "_default", docId);
    }

    public int getCount(String accountId, String stepName) {
        // Reads go through peek, so querying an unknown account or step creates no bucket and
        // returns 0 or empty.
        Bucket b = peek(accountId, stepName);
        return b == null ? 0 : b.total.get();
    }

    public int getUniqueCount(String accountId, String stepName) {
        Bucket b = peek(accountId, stepName);
        return b == null ? 0 : b.uniqueIds.size();
    }

    public int getDuplicateCount(String accountId, String stepName) {
        Bucket b = peek(accountId, stepName);
        return b == null ? 0 : b.duplicateIds.size();
    }

    public List<String> getDuplicateDocIds(String accountId, String stepName) {
        Bucket b = peek(accountId, stepName);
        return b == null ? Collections.emptyList() : new ArrayList<>(b.duplicateIds);
    }

    /**
     * Set of unique docIds observed at this (account, step).
     */
    public Set<String> getReceivedDocIds(String accountId, String stepName) {
        Bucket b = peek(accountId, stepName);
        return b == null ? Set.of() : Set.copyOf(b.uniqueIds);
    }

    /** Sums across all steps for the account. */
    public int getCount(String accountId) {
        ConcurrentHashMap<String, Bucket> steps = byAccount.get(accountId);
        if (steps == null) return 0;
        int sum = 0;
        // A doc seen at two steps counts twice here, but only once in getUniqueCount(accountId).
        for (Bucket b : steps.values()) sum += b.total.get();
        return sum;
    }

    /** Unique docIds across all steps for the account (union). */
    public int getUniqueCount(String accountId) {
        ConcurrentHashMap<String, Bucket> steps = byAccount.get(accountId);
        if (steps == null) return 0;
        Set<String> union = new HashSet<>();
        for (Bucket b : steps.values()) union.addAll(b.uniqueIds);
        return union.size();
    }

    /** Duplicate-flagged docIds across all steps for the account (union). */
    public int getDuplicateCount(String accountId) {
        ConcurrentHashMap<String, Bucket> steps = byAccount.get(accountId);
        if (steps == null) return 0;
        Set<String> union = new HashSet<>();
        // Any id that repeated within at least one step. An id seen once at each of two steps is
        // not included.
        for (Bucket b : steps.values()) union.addAll(b.duplicateIds);
        return union.size();
    }

    public List<String> getDuplicateDocIds(String accountId) {
        ConcurrentHashMap<String, Bucket> steps = byAccount.get(accountId);
        if (steps == null) return Collections.emptyList();
        Set<String> union = new HashSet<>();
        for (Bucket b : steps.values()) union.addAll(b.duplicateIds);
        return new ArrayList<>(union);
    }

    /** Steps with at least one observation for this account. */
    public Set<String> getStepNames(String accountId) {
        ConcurrentHashMap<String, Bucket> steps = byAccount.get(accountId);
        return steps == null ? Set.of() : Set.copyOf(steps.keySet());
    }

    public void reset(String accountId) {
        // A concurrent increment can recreate the account right after removal.
        byAccount.remove(accountId);
    }

    public void resetAll() {
        byAccount.clear();
    }

    /**
     * Per-step observer totals. {@code total} is the raw per-step doc-observation count;
     * {@code unique} is the number of distinct doc ids observed; {@code duplicates} is the
     * number of distinct doc ids observed more than once.
     */
    public record StepCounts(int total, int unique, int duplicates) { }

    /**
     * Snapshot of per-(account, step) observation counts — total, unique, and duplicate.
     */
    public Map<String, Map<String, StepCounts>> snapshotByAccount() {
        Map<String, Map<String, StepCounts>> out = new LinkedHashMap<>();
        // Iteration is weakly consistent, and the LinkedHashMaps keep that traversal order, not
        // insertion order. Each StepCounts reads its three values separately.
        for (Map.Entry<String, ConcurrentHashMap<String, Bucket>> accountEntry : byAccount.entrySet()) {
            Map<String, StepCounts> steps = new LinkedHashMap<>();
            for (Map.Entry<String, Bucket> stepEntry : accountEntry.getValue().entrySet()) {
                Bucket b = stepEntry.getValue();
                steps.put(stepEntry.getKey(),
                        new StepCounts(b.total.get(), b.uniqueIds.size(), b.duplicateIds.size()));
            }
            out.put(accountEntry.getKey(), steps);
        }
        return out;
    }

    private Bucket peek(String accountId, String stepName) {
        Map<String, Bucket> steps = byAccount.get(accountId);
        return steps == null ? null : steps.get(stepName);
    }
}
