package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.module.pipelineprobe.RichObservationCollector;
import ai.pipestream.module.pipelineprobe.TransportTestCounter;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

/**
 * Reads the testing sidecar's tap counters per account and tap node.
 * <p>
 * {@link #uniqueCount} and {@link #richSnapshot} are the de-duplicated views;
 * {@link #totalCount} counts every delivery to the tap.
 */
@ApplicationScoped
public class SidecarTapPoller {

    @Inject
    TransportTestCounter transportTestCounter;

    @Inject
    RichObservationCollector richCollector;

    /** Unique document count observed at the tap for the account. */
    public int uniqueCount(String accountId, String tapNodeId) {
        // De-duplicated count, scoped to one account and one tap node.
        return transportTestCounter.getUniqueCount(accountId, tapNodeId);
    }

    /** Total delivery count observed at the tap for the account, duplicates included. */
    public int totalCount(String accountId, String tapNodeId) {
        // Counts duplicates too. Compared with uniqueCount, 12 total against 10 unique means 2
        // repeat deliveries.
        return transportTestCounter.getCount(accountId, tapNodeId);
    }

    /** Rich observation snapshot for the account's tap node. */
    public RichObservationCollector.Snapshot richSnapshot(String accountId, String tapNodeId) {
        return richCollector.snapshot(accountId, tapNodeId);
    }

    /** Clears both the transport counter and the rich collector for an account. */
    public void resetAccount(String accountId) {
        // Both stores are reset together so unique, total and rich views start from the same
        // baseline. The reset is keyed by account, not by tap node.
        transportTestCounter.reset(accountId);
        richCollector.reset(accountId);
    }
}
