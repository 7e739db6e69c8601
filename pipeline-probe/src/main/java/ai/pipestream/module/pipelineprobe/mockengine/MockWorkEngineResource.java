package ai.pipestream.module.pipelineprobe.mockengine;

import jakarta.inject.Inject;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Control plane for the mock engine: start a work run, read stats, and reset.
 *
 * <ul>
 *   <li>{@code POST /mock-engine/run?count=N} — reset + serve up to {@code N} synthetic work units
 *       (omit {@code count} to use the configured {@code pipestream.module.mock-engine.doc-count}).</li>
 *   <li>{@code GET /mock-engine/stats} — served/acked counters, status and disposition breakdown, and throughput.</li>
 *   <li>{@code POST /mock-engine/reset} — set the serve limit to zero and clear the counters.</li>
 * </ul>
 */
@Path("/mock-engine")
@Produces("application/json")
public class MockWorkEngineResource {

    @Inject MockWorkCorpus corpus;
    @Inject MockWorkStats stats;

    /**
     * Kick off a work run: set how many units to serve (default: configured doc-count), then reset counters.
     */
    @POST
    @Path("/run")
    public Map<String, Object> run(@QueryParam("count") @DefaultValue("-1") int count) {
        // Omitting count passes -1, which the corpus treats as the configured doc-count (100
        // unless set). Counters are cleared only after the new limit is in place.
        corpus.reset(count);
        stats.reset();
        Map<String, Object> out = new LinkedHashMap<>();
        // Reports the effective limit, not the raw count argument.
        out.put("serving", corpus.totalCount());
        out.putAll(stats.snapshot());
        return out;
    }

    @GET
    @Path("/stats")
    public Map<String, Object> stats() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("serving", corpus.totalCount());
        out.putAll(stats.snapshot());
        return out;
    }

    @POST
    @Path("/reset")
    public Map<String, Object> reset() {
        // An explicit 0, unlike /run's -1 default: nothing is served until the next /run.
        corpus.reset(0);
        stats.reset();
        // Unlike /run and /stats, this response has no "serving" entry.
        return stats.snapshot();
    }
}
