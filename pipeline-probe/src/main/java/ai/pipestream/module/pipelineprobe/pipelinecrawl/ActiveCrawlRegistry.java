package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks crawls the sidecar is presently executing.
 *
 * <p>The leaked-run sweep in {@link CrawlCleanupService} consults this
 * registry and refuses to run while any crawl is registered here.</p>
 *
 * <p>A {@link ConcurrentHashMap}-backed set held per process.</p>
 */
@ApplicationScoped
public class ActiveCrawlRegistry {

    /**
     * Only this process can see it, so the registry does not reflect crawls running in other
     * sidecars.
     */
    private final Set<String> active = ConcurrentHashMap.newKeySet();

    /** Mark {@code crawlId} as actively running on this sidecar. */
    public void register(String crawlId) {
        // A null or empty id is ignored, so it never counts toward hasActiveCrawls.
        if (crawlId != null && !crawlId.isEmpty()) {
            active.add(crawlId);
        }
    }

    /** Drop {@code crawlId} from the registry. */
    public void unregister(String crawlId) {
        // Removing an id that was never registered does nothing.
        if (crawlId != null) {
            active.remove(crawlId);
        }
    }

    /** @return true if {@code crawlId} is currently executing on this sidecar. */
    public boolean isActive(String crawlId) {
        return crawlId != null && !crawlId.isEmpty() && active.contains(crawlId);
    }

    /** @return true if any crawl is executing on this sidecar. Used by the bulk sweep to refuse outright. */
    public boolean hasActiveCrawls() {
        // The sweep's only guard. One registered id blocks every sweep until that id is
        // unregistered.
        return !active.isEmpty();
    }
}
