package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.testing.harness.v1.E2EStepOutcome;
import ai.pipestream.testing.harness.v1.PipelineCrawlerServiceGrpc;
import ai.pipestream.testing.harness.v1.RunPipelineCrawlRequest;
import ai.pipestream.testing.harness.v1.RunPipelineCrawlResponse;

import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;
import io.quarkus.grpc.GrpcService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;

import org.eclipse.microprofile.faulttolerance.exceptions.TimeoutException;
import org.jboss.logging.Logger;

/**
 * Thin gRPC transport shell for the PipelineCrawlerService. Owns no business
 * logic — it only turns the transport call into a background run (via
 * {@link RunRegistry}) and bridges exceptions to a FAILED summary terminal
 * step. Orchestration lives in {@link OrchestrationDriver}.
 *
 * <p>Runs are DETACHED: {@link #runPipelineCrawl} starts a run and merely
 * SUBSCRIBES the caller, so a slow or disconnecting reader does not fail
 * the run.</p>
 */
@Singleton
@GrpcService
public class PipelineCrawlerImpl extends PipelineCrawlerServiceGrpc.PipelineCrawlerServiceImplBase {

    private static final Logger LOG = Logger.getLogger(PipelineCrawlerImpl.class);

    @Inject
    OrchestrationDriver driver;

    @Inject
    RunRegistry runRegistry;

    /**
     * Start a run and subscribe the caller.
     *
     * <p>The caller first receives a synthetic {@code run_id=…} init event,
     * then the run's events. The caller is only a subscriber: its stream
     * completing (gRPC deadline, client disconnect) does not fail or
     * cancel the run.</p>
     */
    @Override
    public void runPipelineCrawl(RunPipelineCrawlRequest request,
                                 StreamObserver<RunPipelineCrawlResponse> responseObserver) {
        // start registers the run and journals the run_id init event before returning, so this
        // subscribe replays that event first.
        RunRegistry.RunHandle handle = runRegistry.start(request, this::runOrchestration);
        handle.subscribe(responseObserver);
    }

    /**
     * The actual transport-framed crawl, executed on the run's background
     * thread. Every error path is logged then emitted as a terminal FAILED
     * summary.
     */
    public void runOrchestration(RunPipelineCrawlRequest req, StreamObserver<RunPipelineCrawlResponse> obs) {
        // Taken on the run's background thread, so a failure's elapsed time counts from
        // orchestration start, not from the gRPC call.
        long t0 = System.currentTimeMillis();
        EventEmitter emitter = new EventEmitter(obs);
        try {
            // The specific catches must stay above the RuntimeException catch, which would
            // otherwise absorb them and lose their message prefixes.
            driver.run(req, emitter);
        } catch (UnsupportedOperationException e) {
            // Source-not-implemented: surface the concrete reason.
            failSummary(emitter, t0, "Source not supported: " + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            failSummary(emitter, t0, "Request invalid: " + e.getMessage(), e);
        } catch (IllegalStateException e) {
            failSummary(emitter, t0, "Pipeline crawl failed: " + e.getMessage(), e);
        } catch (StatusRuntimeException e) {
            failSummary(emitter, t0, "gRPC failure: " + e.getStatus() + " — " + e.getMessage(), e);
        } catch (TimeoutException e) {
            failSummary(emitter, t0, "Setup timed out (engine or dependency unreachable): " + e.getMessage(), e);
        } catch (OrchestrationDriver.RunDeadlineExceeded
                 | OrchestrationDriver.RunSubscriptionFailed
                 | OrchestrationDriver.RunInterrupted e) {
            // These carry their own operator-facing message.
            failSummary(emitter, t0, e.getMessage(), e);
        } catch (RuntimeException e) {
            failSummary(emitter, t0, "Pipeline crawl failed: " + e.getMessage(), e);
        } finally {
            // Closing in finally ends the stream on every path, both after a normal run and after
            // a FAILED summary.
            emitter.close();
        }
    }

    /** Log the full cause server-side; stream a FAILED summary with the message. */
    private static void failSummary(EventEmitter emitter, long t0, String message, Throwable cause) {
        // Example: a failure 1500 ms after t0 reports elapsed 1500.
        long elapsed = System.currentTimeMillis() - t0;
        // The full stack trace goes to the server log only; the stream gets just the message.
        LOG.errorf(cause, "Pipeline crawl failed: %s", message);
        ai.pipestream.module.pipelineprobe.LastErrorTracker.record("pipeline-crawl", message, cause);
        emitter.emit("summary", E2EStepOutcome.E2E_STEP_OUTCOME_FAILED,
                message, elapsed, List.of());
    }
}
