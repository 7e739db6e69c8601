/*
 * Runs background jobs that read up to 1000 fixture documents from a CourtFixtureSource and send
 * each one through a blocking gRPC stub to a remote processing step, then tally how each call
 * ended. start validates its input, clamps the limit and the concurrency, registers a PushJob in
 * the shared jobs map and hands runJob to a virtual-thread executor. runJob submits one task per
 * document to the same executor, gated by a per-job semaphore. Each task updates the job's atomic
 * counters and first-error slots. snapshot, listJobs, toJson and elapsed read those counters into
 * PushSnapshot records and response maps without pausing the job.
 */
package ai.pipestream.module.pipelineprobe.opensearch;

import ai.pipestream.data.module.v1.PipeStepProcessorServiceGrpc;
import ai.pipestream.data.module.v1.ProcessDataRequest;
import ai.pipestream.data.module.v1.ProcessDataResponse;
import ai.pipestream.data.module.v1.ProcessingOutcome;
import ai.pipestream.data.module.v1.ServiceMetadata;
import ai.pipestream.data.v1.LogEntry;
import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.data.v1.ProcessConfiguration;

import com.google.protobuf.ListValue;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import io.grpc.StatusRuntimeException;
import io.quarkus.grpc.GrpcClient;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.jboss.logging.Logger;

/**
 * Drives the sink side of the OpenSearch path.
 * A push job streams documents from {@link CourtFixtureSource}'s court-1000
 * corpus into the {@code opensearch-sink} module via gRPC, at a bounded
 * in-flight concurrency, and reports the sink's per-document outcome acks.
 *
 * Backpressure is a bounded in-flight semaphore. Each gRPC call is issued on
 * a virtual thread with the permit held until the blocking reply returns, so
 * completion order is not guaranteed, but the job only marks COMPLETED after
 * every submitted call has finished and returned its permit.
 */
@ApplicationScoped
public class IndexPushDriver {

    private static final Logger LOG = Logger.getLogger(IndexPushDriver.class);

    /**
     * Blocking stub: each processData call holds the calling virtual thread until a reply or a
     * StatusRuntimeException arrives, which is why a permit held for the whole task measures one
     * in-flight call.
     */
    @GrpcClient("opensearch-sink")
    PipeStepProcessorServiceGrpc.PipeStepProcessorServiceBlockingStub ossStub;

    @Inject CourtFixtureSource fixtures;

    /**
     * Caps only jobs whose state is RUNNING; completed and failed jobs stay in the map but do not
     * count toward this limit.
     */
    @ConfigProperty(name = "module.testing.sidecar.opensearch.push.max-jobs", defaultValue = "8")
    int maxJobs;

    @ConfigProperty(name = "module.testing.sidecar.opensearch.push.default-concurrency", defaultValue = "16")
    int defaultConcurrency;

    /**
     * Upper clamp for the caller's concurrency; it sizes the per-job semaphore, so it also bounds
     * how many calls one job has outstanding.
     */
    @ConfigProperty(name = "module.testing.sidecar.opensearch.push.max-concurrency", defaultValue = "256")
    int maxConcurrency;

    /**
     * Sent in the ServiceMetadata of every request, together with pipeStepName, the job's stream
     * id and the hop number.
     */
    @ConfigProperty(name = "module.testing.sidecar.opensearch.push.pipeline-name", defaultValue = "module-testing-sidecar")
    String pipelineName;

    @ConfigProperty(name = "module.testing.sidecar.opensearch.push.pipe-step-name", defaultValue = "opensearch-sink")
    String pipeStepName;

    /**
     * Keyed by job id; nothing in this class removes entries, so finished jobs remain visible to
     * snapshot and listJobs.
     */
    private final Map<String, PushJob> jobs = new ConcurrentHashMap<>();
    /**
     * Shared by the job pumps and every per-document call; a virtual-thread-per-task executor
     * starts a thread per task with no queue limit, so the semaphore is what bounds concurrency.
     */
    private final ExecutorService pumpExecutor = Executors.newVirtualThreadPerTaskExecutor();

    /**
     * Point-in-time copy of a job's counters; startedAt and finishedAt are epoch millis or null,
     * and inFlight is derived as sent minus both ack counts, floored at zero.
     */
    public record PushSnapshot(
            String jobId,
            List<String> planIds,
            String opensearchInstance,
            String stage,
            int concurrency,
            int totalRequested,
            long sent,
            long ackedOk,
            long ackedFail,
            long inFlight,
            Long startedAt,
            Long finishedAt,
            String state, // RUNNING, COMPLETED, FAILED
            String error,
            String firstNackReason,
            String firstGrpcError,
            double throughputDocsPerSec) {}

    /**
     * Returns the new job id at once while the documents are sent asynchronously; limit is clamped
     * to 1..1000 and then to the number of fixtures available, so limit 5000 with 300 fixtures
     * gives totalRequested 300.
     */
    public String start(List<String> planIds, String opensearchInstance,
                        CourtFixtureSource.Stage stage, int limit, Integer concurrency) {
        if (planIds == null || planIds.isEmpty()) {
            throw new IllegalArgumentException(
                    "planIds is required — OSS rejects requests without a plan_ids JSON config "
                            + "(OpenSearchSinkOptions.plan_ids).");
        }
        if (opensearchInstance == null || opensearchInstance.isBlank()) {
            throw new IllegalArgumentException(
                    "opensearchInstance is required — sink config needs a Consul service name "
                            + "for the OpenSearch cluster.");
        }
        // Counts only RUNNING jobs; COMPLETED and FAILED entries do not use up a slot.
        long active = jobs.values().stream().filter(j -> "RUNNING".equals(j.state.get())).count();
        if (active >= maxJobs) {
            throw new IllegalStateException("Too many active push jobs (" + active + "/" + maxJobs + ")");
        }

        // Worked clamp: limit 0 or a negative limit becomes 1, and limit 2500 becomes 1000.
        int requested = Math.max(1, Math.min(1000, limit));
        // count reports how many fixtures can be supplied up to requested; zero means the stage
        // has none, which rejects the request.
        int available = fixtures.count(stage, requested);
        if (available == 0) {
            throw new IllegalArgumentException(
                    "No court-1000 " + stage + " fixtures on the classpath — is the corpus jar a runtime dependency?");
        }
        int effective = Math.min(requested, available);

        // null, zero or negative falls back to defaultConcurrency; the result is then clamped to
        // 1..maxConcurrency, so 1000 with the default max becomes 256.
        int conc = concurrency == null || concurrency <= 0 ? defaultConcurrency : concurrency;
        conc = Math.max(1, Math.min(maxConcurrency, conc));

        String jobId = UUID.randomUUID().toString();
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // reach the job, and it throws NullPointerException on a null id.
        PushJob job = new PushJob(jobId, List.copyOf(planIds), opensearchInstance,
                stage, effective, conc);
        jobs.put(jobId, job);
        // The pump runs on its own virtual thread so start does not wait for any send.
        pumpExecutor.submit(() -> runJob(job));
        return jobId;
    }

    public PushSnapshot snapshot(String jobId) {
        PushJob job = jobs.get(jobId);
        return job == null ? null : job.snapshot();
    }

    /**
     * Pump loop: a permit is acquired before each submit and released in the task's finally block,
     * so at most job.concurrency calls are outstanding at any moment.
     */
    private void runJob(PushJob job) {
        job.startedAt.set(System.currentTimeMillis());
        Semaphore permits = new Semaphore(job.concurrency);
        // One stream id per job, shared by all of its requests; the hop number tells them apart.
        String streamId = UUID.randomUUID().toString();

        // The same JSON config is sent on every request.
        Struct sinkConfig = buildSinkConfigStruct(job.planIds, job.opensearchInstance);
        // ProcessConfiguration is immutable — build once, reuse across every
        // request in this job.
        ProcessConfiguration processConfig =
                ProcessConfiguration.newBuilder().setJsonConfig(sinkConfig).build();

        // The iterator is asked for totalRequested documents; the loop runs until it has none
        // left.
        Iterator<PipeDoc> iter = fixtures.open(job.stage, job.totalRequested);
        try {
            long hop = 0;
            while (iter.hasNext()) {
                PipeDoc doc = iter.next();
                // Blocks once concurrency calls are outstanding; with concurrency 16 the 17th
                // document waits here until some earlier call returns.
                permits.acquire();
                // Hops start at 1; the value is copied into the final h so the lambda captures
                // this document's number.
                hop++;
                final long h = hop;
                pumpExecutor.submit(() -> {
                    try {
                        ProcessDataRequest req = ProcessDataRequest.newBuilder()
                                .setDocument(doc)
                                .setConfig(processConfig)
                                .setMetadata(ServiceMetadata.newBuilder()
                                        .setPipelineName(pipelineName)
                                        .setPipeStepName(pipeStepName)
                                        .setStreamId(streamId)
                                        .setCurrentHopNumber(h)
                                        .build())
                                .build();
                        // Counted before the call, so sent minus the two ack counters shows calls
                        // still waiting for a reply.
                        job.sent.incrementAndGet();
                        ProcessDataResponse resp;
                        try {
                            resp = ossStub.processData(req);
                        } catch (StatusRuntimeException grpcErr) {
                            job.ackedFail.incrementAndGet();
                            // Formatted as CODE: description, falling back to the exception
                            // message when the status has no description, for example UNAVAILABLE:
                            // connection refused.
                            String msg = grpcErr.getStatus().getCode()
                                    + ": " + (grpcErr.getStatus().getDescription() != null
                                    ? grpcErr.getStatus().getDescription() : grpcErr.getMessage());
                            job.firstGrpcError.compareAndSet(null, msg);
                            LOG.warnf("Push job %s: doc %s gRPC error: %s", job.jobId, doc.getDocId(), msg);
                            // Returning here still runs the finally block, so the permit is
                            // released.
                            return;
                        }
                        ProcessingOutcome outcome = resp.getOutcome();
                        // Only SUCCESS counts as ok; every other outcome value counts as a
                        // failure.
                        if (outcome == ProcessingOutcome.PROCESSING_OUTCOME_SUCCESS) {
                            job.ackedOk.incrementAndGet();
                        } else {
                            job.ackedFail.incrementAndGet();
                            // The outcome is only a category; the cause lives in
                            // log_entries, partial_failure_details, or error_details.
                            String why = extractNackReason(resp);
                            // Stored with the outcome name in brackets so the first nack shows
                            // both its category and its cause.
                            job.firstNackReason.compareAndSet(null, "[" + outcome.name() + "] " + why);
                            LOG.warnf("Push job %s: doc %s outcome=%s reason=%s",
                                    job.jobId, doc.getDocId(), outcome.name(), why);
                        }
                    } catch (RuntimeException unexpected) {
                        // Any other runtime exception, such as one thrown while building the
                        // request, also counts as a failure and shares the first-error slot with
                        // gRPC errors; if it occurs before sent is incremented, the inFlight floor
                        // in snapshot keeps the derived value from going negative.
                        job.ackedFail.incrementAndGet();
                        String msg = unexpected.getClass().getSimpleName() + ": " + unexpected.getMessage();
                        job.firstGrpcError.compareAndSet(null, msg);
                        LOG.warnf(unexpected, "Push job %s: doc %s unexpected error", job.jobId, doc.getDocId());
                    } finally {
                        // Releasing in finally matters: a lost permit would make the drain acquire
                        // below wait forever.
                        permits.release();
                    }
                });
            }
            // Wait for every in-flight call to finish, queue drained.
            permits.acquire(job.concurrency);
            // The acquire of every permit just before this line succeeds only after each submitted
            // task has released its own, meaning all calls have finished; they are handed straight
            // back because the semaphore has no further use.
            permits.release(job.concurrency);
            // Reached only after the drain, so COMPLETED implies every ack counter is final.
            job.complete();
        } catch (InterruptedException ie) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            job.fail("interrupted");
        } catch (RuntimeException re) {
            // A runtime failure in the iterator or the submit ends the job as FAILED without
            // waiting; tasks already submitted keep running and still update the counters.
            job.fail("pump error: " + re.getMessage());
        }
    }

    /**
     * Pull a human-readable reason out of a non-SUCCESS
     * {@link ProcessDataResponse}: the non-blank log_entries messages joined,
     * else partial_failure_details joined, else error_details, falling back
     * to the outcome enum name.
     */
    private static String extractNackReason(ProcessDataResponse resp) {
        // Log entries take priority, but if every message in them is blank the code falls through
        // to partial failure details.
        if (resp.getLogEntriesCount() > 0) {
            List<String> parts = new ArrayList<>();
            for (LogEntry e : resp.getLogEntriesList()) {
                String msg = e.getMessage();
                if (msg != null && !msg.isBlank()) parts.add(msg);
            }
            if (!parts.isEmpty()) return String.join(" | ", parts);
        }
        if (!resp.getPartialFailureDetailsList().isEmpty()) {
            return String.join(" | ", resp.getPartialFailureDetailsList());
        }
        if (resp.hasErrorDetails()) {
            // Error details are rendered in protobuf's text format via toString.
            return resp.getErrorDetails().toString();
        }
        // Last resort, so the reason is never empty even when the response carries no detail.
        return resp.getOutcome().name();
    }

    /**
     * Builds the JSON config as a Struct with two keys: opensearch_instance as a string and
     * plan_ids as a list of strings in the given order, so plans a and b become plan_ids
     * ["a","b"].
     */
    private static Struct buildSinkConfigStruct(List<String> planIds, String opensearchInstance) {
        ListValue.Builder planList = ListValue.newBuilder();
        for (String id : planIds) {
            planList.addValues(Value.newBuilder().setStringValue(id).build());
        }
        return Struct.newBuilder()
                .putFields("opensearch_instance",
                        Value.newBuilder().setStringValue(opensearchInstance).build())
                .putFields("plan_ids",
                        Value.newBuilder().setListValue(planList.build()).build())
                .build();
    }

    /**
     * Per-job state. All counters are atomic because the pump thread and
     * every in-flight gRPC call thread update them concurrently.
     */
    static final class PushJob {
        final String jobId;
        final List<String> planIds;
        final String opensearchInstance;
        final CourtFixtureSource.Stage stage;
        final int totalRequested;
        final int concurrency;
        /**
         * Zero means the pump has not started yet; snapshot turns that into a null startedAt and
         * zero throughput.
         */
        final AtomicLong startedAt = new AtomicLong();
        /**
         * Stays zero until complete or fail sets it, and only the first of those calls sets it.
         */
        final AtomicLong finishedAt = new AtomicLong();
        final AtomicLong sent = new AtomicLong();
        final AtomicLong ackedOk = new AtomicLong();
        final AtomicLong ackedFail = new AtomicLong();
        /**
         * Leaves RUNNING at most once, to COMPLETED or FAILED; compareAndSet keeps whichever
         * transition came first.
         */
        final AtomicReference<String> state = new AtomicReference<>("RUNNING");
        final AtomicReference<String> error = new AtomicReference<>();
        final AtomicReference<String> firstNackReason = new AtomicReference<>();
        final AtomicReference<String> firstGrpcError = new AtomicReference<>();

        PushJob(String jobId, List<String> planIds, String opensearchInstance,
                CourtFixtureSource.Stage stage, int totalRequested, int concurrency) {
            this.jobId = jobId;
            this.planIds = planIds;
            this.opensearchInstance = opensearchInstance;
            this.stage = stage;
            this.totalRequested = totalRequested;
            this.concurrency = concurrency;
        }

        /**
         * Idempotent: only the first call sets finishedAt, and state is left alone if the job has
         * already failed.
         */
        void complete() {
            finishedAt.compareAndSet(0L, System.currentTimeMillis());
            state.compareAndSet("RUNNING", "COMPLETED");
        }

        /**
         * Like complete, it keeps the first finish time and the first error message, and it cannot
         * overwrite COMPLETED.
         */
        void fail(String msg) {
            finishedAt.compareAndSet(0L, System.currentTimeMillis());
            error.compareAndSet(null, msg);
            state.compareAndSet("RUNNING", "FAILED");
        }

        /**
         * Each counter is read separately, so under load the values can be a few increments apart.
         * Throughput is (ok + fail) divided by elapsed seconds, with elapsed floored at 1 ms; 500
         * acks over 2500 ms give 200.0 docs/s.
         */
        PushSnapshot snapshot() {
            long sentN = sent.get();
            long okN = ackedOk.get();
            long failN = ackedFail.get();
            long started = startedAt.get();
            long finished = finishedAt.get();
            // A running job measures up to the current time, so throughput changes between reads.
            long endTs = finished > 0 ? finished : System.currentTimeMillis();
            double elapsedSec = started > 0
                    ? Math.max(0.001, (endTs - started) / 1000.0) : 0;
            double thr = started > 0 && elapsedSec > 0
                    ? (okN + failN) / elapsedSec : 0;
            return new PushSnapshot(
                    jobId,
                    planIds,
                    opensearchInstance,
                    stage.name(),
                    concurrency,
                    totalRequested,
                    sentN,
                    okN,
                    failN,
                    Math.max(0, sentN - okN - failN),
                    started > 0 ? started : null,
                    finished > 0 ? finished : null,
                    state.get(),
                    error.get(),
                    firstNackReason.get(),
                    firstGrpcError.get(),
                    thr);
        }
    }

    /**
     * Snapshot → JSON body map.
     */
    public static Map<String, Object> toJson(PushSnapshot snap) {
        // LinkedHashMap keeps the insertion order below as the key order of the body; error,
        // firstNackReason and firstGrpcError appear only when set, and elapsedMs only once the job
        // has started.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("jobId", snap.jobId());
        body.put("planIds", snap.planIds());
        body.put("opensearchInstance", snap.opensearchInstance());
        body.put("stage", snap.stage());
        body.put("concurrency", snap.concurrency());
        body.put("totalRequested", snap.totalRequested());
        body.put("sent", snap.sent());
        body.put("ackedOk", snap.ackedOk());
        body.put("ackedFail", snap.ackedFail());
        body.put("inFlight", snap.inFlight());
        body.put("state", snap.state());
        body.put("startedAt", snap.startedAt());
        body.put("finishedAt", snap.finishedAt());
        if (snap.error() != null) body.put("error", snap.error());
        if (snap.firstNackReason() != null) body.put("firstNackReason", snap.firstNackReason());
        if (snap.firstGrpcError() != null) body.put("firstGrpcError", snap.firstGrpcError());
        body.put("throughputDocsPerSec", snap.throughputDocsPerSec());
        if (snap.startedAt() != null) {
            // Same end-time rule as snapshot and elapsed: the finish time if known, otherwise now.
            long end = snap.finishedAt() != null ? snap.finishedAt() : System.currentTimeMillis();
            body.put("elapsedMs", end - snap.startedAt());
        }
        return body;
    }

    /** Same body as {@link #toJson(PushSnapshot)}. */
    public static Map<String, Object> toStartResponse(PushSnapshot snap) {
        // Delegates so that the start reply and later status replies share one shape.
        return toJson(snap);
    }

    /**
     * Newest first by startedAt; jobs whose pump has not started sort as 0 and come last.
     */
    public List<PushSnapshot> listJobs() {
        return jobs.values().stream()
                .map(PushJob::snapshot)
                .sorted((a, b) -> Long.compare(
                        b.startedAt() == null ? 0 : b.startedAt(),
                        a.startedAt() == null ? 0 : a.startedAt()))
                .toList();
    }

    /**
     * Zero before start; for a running job it measures up to now, so repeated calls return growing
     * durations.
     */
    public static Duration elapsed(PushSnapshot snap) {
        if (snap.startedAt() == null) return Duration.ZERO;
        long end = snap.finishedAt() != null ? snap.finishedAt() : System.currentTimeMillis();
        return Duration.between(Instant.ofEpochMilli(snap.startedAt()), Instant.ofEpochMilli(end));
    }
}
