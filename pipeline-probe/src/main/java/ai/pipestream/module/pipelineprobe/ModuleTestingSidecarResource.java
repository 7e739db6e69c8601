/*
 * Serves REST endpoints for the testing sidecar: it reports the last recorded error, lists and
 * deletes test graphs through TestGraphCleanupService, runs the crawl-run leak sweep either as a
 * dry run or for real through CrawlCleanupService, and lists the sample documents. Each endpoint
 * returns a map or list built from the service result, and IllegalArgumentException raised by this
 * resource is turned into a 400 response with the exception message.
 */
package ai.pipestream.module.pipelineprobe;

import ai.pipestream.module.pipelineprobe.cleanup.TestGraphCleanupService;
import ai.pipestream.module.pipelineprobe.pipelinecrawl.CrawlCleanupService;

import io.smallrye.common.annotation.RunOnVirtualThread;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;
import org.jboss.resteasy.reactive.server.ServerExceptionMapper;

/**
 * REST endpoints for the module-testing-sidecar.
 */
@Path("/test-sidecar/v1")
@Produces(MediaType.APPLICATION_JSON)
public class ModuleTestingSidecarResource {

    private static final Logger LOG = Logger.getLogger(ModuleTestingSidecarResource.class);

    @Inject
    TestGraphCleanupService testGraphCleanupService;

    @Inject
    CrawlCleanupService crawlCleanupService;

    /** Returns the most recently recorded error details, if any. */
    @GET
    @Path("/debug/last-error")
    public Map<String, Object> getLastError() {
        // LastErrorTracker.get yields null when nothing has been recorded, in which case a fixed
        // message is returned instead of error details.
        LastErrorTracker.LastError last = LastErrorTracker.get();
        if (last == null) {
            return Map.of("message", "No errors recorded");
        }
        return last.toMap();
    }

    // ───────────────── Test-graph cleanup ─────────────────
    //
    // Thin wrappers over TestGraphCleanupService.

    @GET
    @Path("/cleanup/test-graphs")
    @RunOnVirtualThread
    public Map<String, Object> listTestGraphsForCleanup() {
        List<String> graphIds = testGraphCleanupService.listTestGraphIds();
        return Map.of(
                "count", graphIds.size(),
                "graph_ids", graphIds);
    }

    @POST
    @Path("/cleanup/test-graphs")
    @RunOnVirtualThread
    public Map<String, Object> deleteAllTestGraphs() {
        // The duration is wall-clock milliseconds around the whole cleanup call.
        long startMs = System.currentTimeMillis();
        TestGraphCleanupService.CleanupSummary summary = testGraphCleanupService.deleteAllTestGraphs();
        // Failed entries are reshaped into maps of graph_id and reason; Map.of throws on null keys
        // or values, so every list and field used here must be non-null.
        return Map.of(
                "deleted_count", summary.deleted().size(),
                "deleted", summary.deleted(),
                "failed_count", summary.failed().size(),
                "failed", summary.failed().stream()
                        .map(f -> Map.of("graph_id", f.graphId(), "reason", f.reason()))
                        .toList(),
                "leases_released_clusters", summary.leasesReleased(),
                "duration_ms", System.currentTimeMillis() - startMs);
    }

    // ───────────────── Crawl-run leak sweeper ─────────────────
    //
    // GET reports what would be swept (dry run); POST performs the sweep.

    @GET
    @Path("/cleanup/crawl-runs")
    @RunOnVirtualThread
    public Map<String, Object> listLeakedCrawlRuns() {
        // Passing true asks for a dry run: the audit lists what would be swept, and the response
        // is marked dry_run true.
        List<String> audit = crawlCleanupService.sweepLeakedRuns(true);
        return Map.of("dry_run", true, "audit", audit);
    }

    @POST
    @Path("/cleanup/crawl-runs")
    @RunOnVirtualThread
    public Map<String, Object> sweepLeakedCrawlRuns() {
        long startMs = System.currentTimeMillis();
        // Passing false performs the sweep, and the audit list is returned together with the
        // elapsed time.
        List<String> audit = crawlCleanupService.sweepLeakedRuns(false);
        return Map.of(
                "dry_run", false,
                "audit", audit,
                "duration_ms", System.currentTimeMillis() - startMs);
    }

    // ───────────────── Sample documents ─────────────────

    @GET
    @Path("/samples")
    public List<Map<String, Object>> listSamples() {
        // Produces one info map per SampleDocument constant, in declaration order, since values()
        // returns constants in that order.
        return Arrays.stream(SampleDocument.values())
                .map(SampleDocument::toInfo)
                .toList();
    }

    // ───────────────── Validation error mapping ─────────────────

    /**
     * Converts {@link IllegalArgumentException} into an HTTP 400 with a descriptive
     * error body rather than a 500 with no detail.
     */
    @ServerExceptionMapper
    public Response mapValidationErrors(IllegalArgumentException e) {
        // Being declared in this resource class, the mapper handles IllegalArgumentException
        // thrown by these endpoints and answers 400 with the exception message as error.
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(Map.of("error", e.getMessage()))
                .build();
    }
}
