package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.data.v1.PipeDoc;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-account, process-local cache of the last captured {@link PipeDoc}.
 */
@ApplicationScoped
public class TerminalDocCapture {

    /**
     * ConcurrentHashMap rejects null keys and values, which is why every method guards against
     * null.
     */
    private final Map<String, PipeDoc> lastByAccount = new ConcurrentHashMap<>();

    /**
     * Stores {@code doc} as the latest capture for {@code accountId}, replacing
     * any prior capture. Blank account ids and null docs are ignored.
     */
    public void capture(String accountId, PipeDoc doc) {
        // Calls with a blank account id or a null doc are dropped silently and leave any earlier
        // capture in place.
        if (accountId == null || accountId.isBlank() || doc == null) return;
        lastByAccount.put(accountId, doc);
    }

    /** Returns the most-recently captured doc for {@code accountId}, or null. */
    public PipeDoc last(String accountId) {
        // The null guard is needed because get(null) throws on a ConcurrentHashMap.
        return accountId == null ? null : lastByAccount.get(accountId);
    }

    /** Drops the cached capture for {@code accountId}. Safe to call when none exists. */
    public void clear(String accountId) {
        if (accountId != null) lastByAccount.remove(accountId);
    }
}
