package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import io.quarkus.redis.datasource.RedisDataSource;
import io.quarkus.redis.datasource.keys.KeyCommands;
import io.quarkus.redis.datasource.keys.KeyScanArgs;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.jboss.logging.Logger;

/**
 * Drops Redis Streams keys bound to a single run's {@code graphId}.
 *
 * <p>Key shapes swept:
 * <ul>
 *   <li>{@code pipestream:edge:{graphId}:*} — per-edge streams</li>
 *   <li>{@code pipestream:indexing:plan-{graphId}*} — indexing streams</li>
 * </ul>
 */
@ApplicationScoped
public class RunRedisStreamsCleanup {

    private static final Logger LOG = Logger.getLogger(RunRedisStreamsCleanup.class);

    @Inject
    RedisDataSource redis;

    /**
     * Drop every Redis stream key matching
     * {@code pipestream:edge:{graphId}:*} or
     * {@code pipestream:indexing:plan-{graphId}*}.
     *
     * <p>No-op (returns 0) when {@code graphId} is null/blank or no keys
     * match. Redis errors propagate as runtime exceptions.</p>
     *
     * @return count of keys actually unlinked
     */
    public int dropForGraph(String graphId) {
        // Without this guard, an empty graphId would produce "pipestream:indexing:plan-*", which
        // matches every run's indexing streams.
        if (graphId == null || graphId.isBlank()) {
            return 0;
        }
        KeyCommands<String> keys = redis.key(String.class);
        // pipestream:edge:{graphId}:{from}->{to} — per-edge streams.
        List<String> edgeKeys = scan(keys, "pipestream:edge:" + graphId + ":*");
        // Scanned rather than looked up directly so a missing key is simply
        // 0 matches.
        List<String> indexingKeys = scan(keys, "pipestream:indexing:plan-" + graphId + "*");
        // Sized to hold both result lists without growing.
        List<String> toDrop = new ArrayList<>(edgeKeys.size() + indexingKeys.size());
        toDrop.addAll(edgeKeys);
        toDrop.addAll(indexingKeys);
        if (toDrop.isEmpty()) {
            LOG.debugf("Run cleanup: no redis streams matched graphId=%s", graphId);
            return 0;
        }
        // unlink counts only keys that still exist, so a key removed between SCAN and here makes
        // the result smaller than toDrop.size().
        int dropped = keys.unlink(toDrop.toArray(new String[0]));
        LOG.infof("Run cleanup: dropped %d redis stream key(s) for graphId=%s [%s]",
                dropped, graphId, String.join(", ", toDrop));
        return dropped;
    }

    /** Collects every key matching the given pattern via SCAN. */
    private static List<String> scan(KeyCommands<String> keys, String pattern) {
        List<String> out = new ArrayList<>();
        // count(256) is a per-batch hint for SCAN, not a limit. Iteration continues until the
        // cursor completes, so all matches are collected, possibly with repeats that unlink counts
        // once.
        keys.scan(new KeyScanArgs().match(pattern).count(256))
                .toIterable()
                .forEach(out::add);
        return out;
    }
}
