package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.testing.harness.v1.E2EStepOutcome;
import ai.pipestream.testing.harness.v1.ObservationSnapshot;
import ai.pipestream.testing.harness.v1.RunPipelineCrawlResponse;

import com.google.protobuf.Struct;
import com.google.protobuf.Timestamp;

import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;

/**
 * Wraps a {@code StreamObserver<RunPipelineCrawlResponse>} so each phase of
 * the {@code RunPipelineCrawl} flow has a single canonical place to emit a
 * step event with the right wire-level metadata ({@code step_id},
 * {@code step_number}, {@code total_steps}, {@code step_name}).
 *
 * <p><b>Step ordering locks here.</b> The denominator is
 * {@value #TOTAL_STEPS} fixed steps in sequence. Adding a new phase means
 * updating the step tables in lockstep.
 *
 * <p><b>Thread safety.</b> Emissions are serialized via a lock on the
 * underlying observer so concurrent emits can't interleave onNext calls.
 *
 * <p>{@link #close} is the explicit "I'm done" signal.
 */
public final class EventEmitter {

    private static final Logger LOG = Logger.getLogger(EventEmitter.class);

    /**
     * Total step denominator. Steps in sequence: init, dispatch, running,
     * os-drain, summary, cleanup — six.
     */
    public static final int TOTAL_STEPS = 6;

    // Numbering is fixed. If you add a step, renumber here and add its
    // pretty name below.
    private static final Map<String, Integer> STEP_NUMBERS = Map.of(
            "init",     1,
            "dispatch", 2,
            "running",  3,
            "os-drain", 4,
            "summary",  5,
            "cleanup",  6);

    /** Human-friendly step names for {@code RunPipelineCrawlResponse.step_name}. */
    private static final Map<String, String> PRETTY_NAMES = Map.of(
            "init",     "Setup",
            "dispatch", "Source dispatch",
            "running",  "Pipeline running",
            "os-drain", "OpenSearch drain",
            "summary",  "Test summary",
            "cleanup",  "Cleanup");

    private final StreamObserver<RunPipelineCrawlResponse> observer;

    /**
     * The observer is also the lock for every emission and for close, so it has to be non-null.
     */
    public EventEmitter(StreamObserver<RunPipelineCrawlResponse> observer) {
        if (observer == null) {
            throw new IllegalArgumentException("observer must be non-null");
        }
        this.observer = observer;
    }

    /**
     * Emit one step event with no structured {@code details}. Equivalent
     * to {@code emit(stepId, outcome, message, durationMs, observations, null)}.
     */
    public void emit(String stepId,
                     E2EStepOutcome outcome,
                     String message,
                     long durationMs,
                     List<ObservationSnapshot> observations) {
        emit(stepId, outcome, message, durationMs, observations, null);
    }

    /**
     * Emit one step event with optional structured observations + optional
     * structured {@code details} payload.
     *
     * @param stepId step id ({@code init}, {@code dispatch}, {@code running},
     *               {@code os-drain}, {@code summary}, {@code cleanup})
     * @param outcome structured pass/fail
     * @param message short free-text message
     * @param durationMs step wallclock duration (0 if N/A)
     * @param observations may be null or empty
     * @param details optional {@code Struct} payload — may be null
     * @throws IllegalArgumentException if {@code stepId} is unknown
     */
    public void emit(String stepId,
                     E2EStepOutcome outcome,
                     String message,
                     long durationMs,
                     List<ObservationSnapshot> observations,
                     com.google.protobuf.Struct details) {
        // Both tables are checked, so a stepId present in only one of them is rejected too.
        // "output" is in neither table and goes through emitOutput instead.
        Integer stepNumber = STEP_NUMBERS.get(stepId);
        String prettyName = PRETTY_NAMES.get(stepId);
        if (stepNumber == null || prettyName == null) {
            throw new IllegalArgumentException(
                    "unknown stepId: " + stepId + " (known: " + PRETTY_NAMES.keySet() + ")");
        }
        // The instant is split into seconds and nanos; for example, 1.5 s after the epoch becomes
        // seconds 1 and nanos 500000000.
        Instant now = Instant.now();
        // message has to be non-null because protobuf setters reject null. Unlike emitOutput,
        // nothing here maps null to empty.
        RunPipelineCrawlResponse.Builder b = RunPipelineCrawlResponse.newBuilder()
                .setStepId(stepId)
                .setStepName(prettyName)
                .setStepNumber(stepNumber)
                .setTotalSteps(TOTAL_STEPS)
                .setOutcome(outcome)
                .setMessage(message)
                .setDurationMs(durationMs)
                .setTimestamp(Timestamp.newBuilder()
                        .setSeconds(now.getEpochSecond())
                        .setNanos(now.getNano())
                        .build());
        // Null and an empty list both mean no observations are attached.
        if (observations != null && !observations.isEmpty()) {
            b.addAllObservations(observations);
        }
        if (details != null) {
            b.setDetails(details);
        }
        // gRPC stream observers are not thread-safe, so locking on the observer keeps concurrent
        // emits from overlapping in onNext.
        synchronized (observer) {
            try {
                // A rejected send is logged at debug and swallowed, so emit does not throw once
                // the stream is closed or cancelled.
                observer.onNext(b.build());
            } catch (IllegalStateException | io.grpc.StatusRuntimeException e) {
                LOG.debugf("onNext rejected (stream closed?): stepId=%s class=%s",
                        stepId, e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Emit a free-form output event carrying an optional structured payload.
     *
     * <p>The {@code step_id} is fixed at {@code "output"} with step number 0
     * and a success outcome; a null {@code message} is sent as empty.
     *
     * @param message short label of the event
     * @param details optional structured payload — Struct or null
     */
    public void emitOutput(String message, com.google.protobuf.Struct details) {
        Instant now = Instant.now();
        // Step number 0 keeps output events outside the 1..6 step sequence while still reporting
        // TOTAL_STEPS.
        RunPipelineCrawlResponse.Builder b = RunPipelineCrawlResponse.newBuilder()
                .setStepId("output")
                .setStepName("Output")
                .setStepNumber(0)
                .setTotalSteps(TOTAL_STEPS)
                .setOutcome(E2EStepOutcome.E2E_STEP_OUTCOME_SUCCESS)
                .setMessage(message == null ? "" : message)
                .setTimestamp(Timestamp.newBuilder()
                        .setSeconds(now.getEpochSecond())
                        .setNanos(now.getNano())
                        .build());
        if (details != null) {
            b.setDetails(details);
        }
        synchronized (observer) {
            try {
                observer.onNext(b.build());
            } catch (IllegalStateException | io.grpc.StatusRuntimeException e) {
                LOG.debugf("onNext rejected (stream closed?): stepId=output class=%s",
                        e.getClass().getSimpleName());
            }
        }
    }

    /** Close the stream cleanly. Idempotent. */
    public void close() {
        // close takes the same lock as emit, so it cannot run in the middle of an onNext. A second
        // close is rejected and swallowed, which is what makes close idempotent; emits after close
        // are swallowed the same way.
        synchronized (observer) {
            try {
                observer.onCompleted();
            } catch (IllegalStateException | io.grpc.StatusRuntimeException e) {
                LOG.debugf("onCompleted rejected (stream already closed?): class=%s",
                        e.getClass().getSimpleName());
            }
        }
    }
}
