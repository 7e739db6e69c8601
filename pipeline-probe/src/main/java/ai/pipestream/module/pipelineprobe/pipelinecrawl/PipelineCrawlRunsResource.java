package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.testing.harness.v1.RunPipelineCrawlResponse;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import io.grpc.stub.StreamObserver;
import io.smallrye.common.annotation.RunOnVirtualThread;
import io.smallrye.mutiny.Multi;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;

/**
 * Re-attach to pipeline-crawl runs over HTTP. Every run's first event names
 * {@code GET /test-sidecar/v1/pipeline-crawl/runs/{runId}/events}; a run outlives its gRPC caller,
 * and these routes list it, show its status, replay and stream its events, and cancel it.
 */
@Path("/test-sidecar/v1/pipeline-crawl/runs")
@Produces(MediaType.APPLICATION_JSON)
public class PipelineCrawlRunsResource {

    private static final Logger LOG = Logger.getLogger(PipelineCrawlRunsResource.class);

    /** How long cancel waits for the run to reach terminal before answering. */
    private static final Duration CANCEL_WAIT = Duration.ofSeconds(5);

    @Inject
    RunRegistry runRegistry;

    @GET
    public List<RunRegistry.RunInfo> list() {
        return runRegistry.list();
    }

    @GET
    @Path("/{runId}")
    public RunRegistry.RunInfo status(@PathParam("runId") String runId) {
        return handle(runId).info();
    }

    /**
     * Replays the run's journal, then streams its live events until the run ends, each event as
     * JSON in a server-sent event. A client that goes away is unsubscribed; the run goes on.
     */
    @GET
    @Path("/{runId}/events")
    @Produces(MediaType.SERVER_SENT_EVENTS)
    public Multi<String> events(@PathParam("runId") String runId) {
        RunRegistry.RunHandle handle = handle(runId);
        return Multi.createFrom().emitter(emitter -> {
            StreamObserver<RunPipelineCrawlResponse> subscriber = new StreamObserver<>() {
                @Override
                public void onNext(RunPipelineCrawlResponse event) {
                    try {
                        emitter.emit(JsonFormat.printer().omittingInsignificantWhitespace().print(event));
                    } catch (InvalidProtocolBufferException e) {
                        LOG.warnf(e, "Run %s: event not printable as JSON", runId);
                    }
                }

                @Override
                public void onError(Throwable t) {
                    emitter.fail(t);
                }

                @Override
                public void onCompleted() {
                    emitter.complete();
                }
            };
            emitter.onTermination(() -> handle.unsubscribe(subscriber));
            handle.subscribe(subscriber);
        });
    }

    /** Signals the run, waits briefly for it to end, and says whether it was signalled. */
    @POST
    @Path("/{runId}/cancel")
    @RunOnVirtualThread
    public Map<String, Object> cancel(@PathParam("runId") String runId) throws InterruptedException {
        RunRegistry.RunHandle handle = handle(runId);
        boolean signalled = handle.cancel();
        boolean terminal = handle.awaitTerminal(CANCEL_WAIT);
        return Map.of("run_id", runId, "signalled", signalled, "terminal", terminal);
    }

    private RunRegistry.RunHandle handle(String runId) {
        RunRegistry.RunHandle handle = runRegistry.get(runId);
        if (handle == null) {
            throw new NotFoundException("Unknown run: " + runId);
        }
        return handle;
    }
}
