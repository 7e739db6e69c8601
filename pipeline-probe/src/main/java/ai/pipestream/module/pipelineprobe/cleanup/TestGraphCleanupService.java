package ai.pipestream.module.pipelineprobe.cleanup;

import ai.pipestream.engine.v1.DeleteAllGraphVersionsRequest;
import ai.pipestream.engine.v1.DeleteAllGraphVersionsResponse;
import ai.pipestream.engine.v1.PipelineGraphServiceGrpc;
import ai.pipestream.registration.consul.ConsulFutures;

import io.quarkus.grpc.GrpcClient;
import io.vertx.ext.consul.ConsulClient;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.jboss.logging.Logger;

/**
 * Deletes pipeline graphs the test harness created, found by scanning the Consul KV
 * keys under the node-topics path, and releases the Consul lease keys of test clusters.
 *
 * <p>Each graph is deleted through {@code PipelineGraphService.DeleteAllGraphVersions},
 * one call per graph id.
 *
 * <p>Test identification: the {@code test-graph-prefixes} CSV selects which graph ids
 * (and cluster ids, for lease release) qualify for cleanup.
 */
@ApplicationScoped
public class TestGraphCleanupService {

    private static final Logger LOG = Logger.getLogger(TestGraphCleanupService.class);

    @GrpcClient("engine")
    PipelineGraphServiceGrpc.PipelineGraphServiceBlockingStub pipelineGraphService;

    @Inject
    ConsulClient consulClient;

    @ConfigProperty(
            name = "pipestream.testing.cleanup.test-graph-prefixes",
            defaultValue = "jdbc-e2e-,transport-e2e-,e2e-opinions-,e2e-pl-,e2e-test-,s3-e2e-,chain-e2e-,stress-e2e-")
    String testGraphPrefixesCsv;

    @ConfigProperty(
            name = "pipestream.sidecar.node-topics-path",
            defaultValue = "pipestream/node-topics")
    String nodeTopicsPath;

    /**
     * Returns distinct matching graph ids in first-seen key order. Nothing here catches a failed
     * Consul scan, so that failure reaches the caller.
     */
    public List<String> listTestGraphIds() {
        Set<String> prefixes = parsePrefixes();
        // getKeys(prefix) returns every Consul key under that prefix; the graph id is
        // taken from the second-to-last path component and filtered on prefix.
        List<String> keys = ConsulFutures.await(consulClient.getKeys(nodeTopicsPath + "/"));
        return extractGraphIds(keys, prefixes);
    }

    /**
     * The lease sweep runs whether or not any graph matched. If the graph scan fails, both
     * deletion and the sweep are skipped.
     */
    public CleanupSummary deleteAllTestGraphs() {
        List<String> graphIds = listTestGraphIds();
        if (graphIds.isEmpty()) {
            LOG.info("No test graphs to clean up");
            // Even when no graphs match, sweep lease keys of test clusters.
            int released = releaseAllTestLeases();
            return new CleanupSummary(List.of(), List.of(), released);
        }
        LOG.infof("Cleaning up %d test graph(s): %s", graphIds.size(), graphIds);
        // Per-graph failures are collected rather than thrown, so the lease sweep below always
        // runs after deletion.
        CleanupSummary summary = deleteSequentially(graphIds);
        // Sweep per-cluster lease keys for every test cluster.
        int released = releaseAllTestLeases();
        // Rebuilds the summary because deleteSequentially always reports leasesReleased as 0.
        return new CleanupSummary(summary.deleted(), summary.failed(), released);
    }

    /**
     * Wipe every Consul lease key that belongs to a test cluster (clusterId matching
     * one of the {@code test-graph-prefixes}). Returns the number of distinct cluster
     * prefixes released. No engine round-trip is required.
     */
    public int releaseAllTestLeases() {
        Set<String> prefixes = parsePrefixes();
        if (prefixes.isEmpty()) {
            return 0;
        }
        try {
            List<String> keys = ConsulFutures.await(consulClient.getKeys(nodeTopicsPath + "/"));
            if (keys == null || keys.isEmpty()) {
                return 0;
            }
            // Collect every distinct clusterId seen: the part before the first dot
            // of the second-to-last path component.
            LinkedHashSet<String> clusters = new LinkedHashSet<>();
            for (String key : keys) {
                int lastSlash = key.lastIndexOf('/');
                if (lastSlash < 0) continue;
                String middle = key.substring(0, lastSlash);
                int prevSlash = middle.lastIndexOf('/');
                if (prevSlash < 0) continue;
                String segment = middle.substring(prevSlash + 1);
                int firstDot = segment.indexOf('.');
                // Skips a segment with no dot or a leading dot, so an empty cluster id never
                // reaches the delete.
                if (firstDot <= 0) continue;
                String cluster = segment.substring(0, firstDot);
                for (String p : prefixes) {
                    if (cluster.startsWith(p)) {
                        clusters.add(cluster);
                        break;
                    }
                }
            }
            // releaseLeasesForCluster logs and swallows its own errors, so one failing cluster
            // does not stop the rest.
            for (String cluster : clusters) {
                releaseLeasesForCluster(cluster);
            }
            // Counts clusters attempted, not confirmed deletions.
            return clusters.size();
        } catch (RuntimeException err) {
            LOG.warnf(err, "releaseAllTestLeases failed scanning %s — leases may linger", nodeTopicsPath);
            return 0;
        }
    }

    /**
     * Release every Consul lease row written for a single cluster id: all keys under
     * {@code <node-topics>/<clusterId>.} are deleted. Best-effort: failures are logged
     * at WARN and dropped.
     *
     * @param clusterPrefix the clusterId portion of leased keys to remove
     */
    public void releaseLeasesForCluster(String clusterPrefix) {
        if (clusterPrefix == null || clusterPrefix.isBlank()) return;
        // The trailing dot limits the delete to this exact cluster id, so "e2e-test-1" does not
        // also remove "e2e-test-10.*" keys.
        String prefix = nodeTopicsPath + "/" + clusterPrefix + ".";
        try {
            ConsulFutures.await(consulClient.deleteValues(prefix));
            LOG.infof("Released Consul lease keys under prefix %s", prefix);
        } catch (RuntimeException err) {
            LOG.warnf(err,
                    "Failed to release Consul lease keys under prefix %s — leftover entries may "
                            + "eventually saturate pipestream.sidecar.max-leases", prefix);
        }
    }

    /**
     * Deletes one graph at a time in list order. The returned lists are immutable copies.
     */
    private CleanupSummary deleteSequentially(List<String> graphIds) {
        List<String> successes = new ArrayList<>();
        List<CleanupFailure> failures = new ArrayList<>();
        for (String graphId : graphIds) {
            try {
                boolean deleted = deleteOne(graphId);
                if (deleted) {
                    successes.add(graphId);
                } else {
                    failures.add(new CleanupFailure(graphId, "deletedCount=0"));
                }
            } catch (RuntimeException err) {
                // getMessage() may be null, which leaves the failure reason null.
                failures.add(new CleanupFailure(graphId, err.getMessage()));
            }
        }
        return new CleanupSummary(List.copyOf(successes), List.copyOf(failures));
    }

    private boolean deleteOne(String graphId) {
        DeleteAllGraphVersionsResponse resp = pipelineGraphService.deleteAllGraphVersions(
                DeleteAllGraphVersionsRequest.newBuilder().setGraphId(graphId).build());
        // Both conditions must hold. A graph that no longer exists (count 0) is reported as a
        // failure, not a success.
        return resp.getSuccess() && resp.getDeletedCount() > 0;
    }

    /**
     * Example: " jdbc-e2e-, ,s3-e2e- " gives {jdbc-e2e-, s3-e2e-}. Duplicates collapse. A blank
     * CSV yields no prefixes, which disables both graph listing and lease release.
     */
    private Set<String> parsePrefixes() {
        if (testGraphPrefixesCsv == null || testGraphPrefixesCsv.isBlank()) return Collections.emptySet();
        Set<String> out = new LinkedHashSet<>();
        for (String raw : testGraphPrefixesCsv.split(",")) {
            String p = raw.trim();
            if (!p.isEmpty()) out.add(p);
        }
        return out;
    }

    private static List<String> extractGraphIds(List<String> keys, Set<String> prefixes) {
        if (keys == null || keys.isEmpty() || prefixes.isEmpty()) return List.of();
        Set<String> out = new LinkedHashSet<>();
        for (String key : keys) {
            // The second-to-last path component splits on '.'; its second part is
            // the graph id.
            int lastSlash = key.lastIndexOf('/');
            if (lastSlash < 0) continue;
            String parentPath = key.substring(0, lastSlash); // drop the last path component
            int prevSlash = parentPath.lastIndexOf('/');
            if (prevSlash < 0) continue;
            String middle = parentPath.substring(prevSlash + 1);
            // Example: middle "e2e-test-7.e2e-pl-g.x" gives graph id "e2e-pl-g"; parts after the
            // second are ignored. Graph ids are matched here, whereas the lease scan matches the
            // part before the dot.
            String[] parts = middle.split("\\.");
            if (parts.length < 2) continue;
            String graphId = parts[1];
            for (String p : prefixes) {
                if (graphId.startsWith(p)) {
                    out.add(graphId);
                    break;
                }
            }
        }
        // Repeated graph ids from several keys appear once, in first-seen order.
        return List.copyOf(out);
    }

    public record CleanupSummary(
            List<String> deleted,
            List<CleanupFailure> failed,
            int leasesReleased
    ) {
        /**
         * Used by deleteSequentially, before any leases have been released.
         */
        public CleanupSummary(List<String> deleted, List<CleanupFailure> failed) {
            this(deleted, failed, 0);
        }
    }

    public record CleanupFailure(String graphId, String reason) {}
}
