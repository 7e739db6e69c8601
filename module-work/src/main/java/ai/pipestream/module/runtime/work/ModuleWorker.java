package ai.pipestream.module.runtime.work;

import ai.pipestream.module.work.v1.Heartbeat;
import ai.pipestream.module.work.v1.Hello;
import ai.pipestream.module.work.v1.ProcessingStatus;
import ai.pipestream.module.work.v1.WorkAck;
import ai.pipestream.module.work.v1.WorkRequest;
import ai.pipestream.module.work.v1.WorkResponse;
import ai.pipestream.module.work.v1.WorkUnit;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.jboss.logging.Logger;

/**
 * Pull-based worker loop: keeps {@link #effectiveConcurrency()} Work streams open to the engine and
 * runs each leased work unit through a {@link ModuleWorkProcessor}.
 *
 * <p>Per stream (one virtual thread each):
 * <pre>
 *   → HELLO(module_id, instance_id)
 *   ← WORK_UNIT     process on a separate virtual thread, then → ACK(status, payload or error)
 *   ← ACK_CONFIRMED the engine then completes the stream; a new one is opened at once
 *   ← NO_WORK       wait retry_after_ms (noWorkRetryAfter when 0), then → HELLO on the same stream
 *   → HEARTBEAT every heartbeatInterval while the stream is open
 * </pre>
 *
 * <p>A stream error, or no answer to a HELLO within firstResponseTimeout, counts as a broken
 * connection: the client is asked to {@link ModuleWorkEngineClient#reconnect() reconnect} (once per
 * breakage, however many streams saw it) and the stream is reopened after an exponential backoff
 * from reconnectInitialDelay up to reconnectMaxDelay. Any engine response resets the backoff. A
 * stream completed before its ack was confirmed is reopened after the backoff without reconnecting.
 */
public final class ModuleWorker {

    private static final Logger LOG = Logger.getLogger(ModuleWorker.class);
    private static final Object COMPLETED = new Object();

    private enum Outcome { NEXT, RETRY, BROKEN }

    private final WorkerLoopConfig config;
    private final ModuleWorkEngineClient client;
    private final ModuleWorkProcessor processor;
    private final String instanceId;
    /** Bumped on each reconnect, so streams broken by the same outage reconnect only once. */
    private final AtomicLong connection = new AtomicLong();
    private final List<Thread> slots = new ArrayList<>();
    private volatile boolean running;

    public ModuleWorker(WorkerLoopConfig config, ModuleWorkEngineClient client, ModuleWorkProcessor processor) {
        this.config = config;
        this.client = client;
        this.processor = processor;
        this.instanceId = config.moduleId() + "-" + UUID.randomUUID();
    }

    /** Number of streams kept open: concurrency, but never below minConcurrency (nor 1). */
    public int effectiveConcurrency() {
        return Math.max(1, Math.max(config.minConcurrency(), config.concurrency()));
    }

    /** Opens the streams. Does nothing when the loop is disabled or already running. */
    public synchronized void start() {
        if (running || !config.enabled()) {
            LOG.debugf("Module worker not started (running=%s, enabled=%s)", running, config.enabled());
            return;
        }
        running = true;
        int n = effectiveConcurrency();
        for (int i = 0; i < n; i++) {
            slots.add(Thread.ofVirtual().name("module-worker-" + i).start(this::runSlot));
        }
        LOG.infof("Module worker %s started: %d streams via gRPC client '%s'", instanceId, n, config.grpcClientName());
    }

    /**
     * Cancels the streams and interrupts work in progress; units not yet acked are left to the
     * engine to lease again.
     */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        slots.forEach(Thread::interrupt);
        for (Thread t : slots) {
            try {
                t.join(Duration.ofSeconds(5));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        slots.clear();
        LOG.infof("Module worker %s stopped", instanceId);
    }

    private void runSlot() {
        long backoff = config.reconnectInitialDelay().toNanos();
        while (running) {
            long seen = connection.get();
            Outcome outcome;
            try {
                outcome = runStream();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                LOG.debugf(e, "Work stream failed");
                outcome = Outcome.BROKEN;
            }
            if (outcome == Outcome.NEXT) {
                backoff = config.reconnectInitialDelay().toNanos();
                continue;
            }
            if (outcome == Outcome.BROKEN && running && connection.compareAndSet(seen, seen + 1)) {
                LOG.warnf("Engine connection broken; reconnecting (retry in %d ms)", backoff / 1_000_000);
                try {
                    client.reconnect();
                } catch (RuntimeException e) {
                    LOG.warnf(e, "Engine reconnect failed");
                }
            }
            try {
                TimeUnit.NANOSECONDS.sleep(backoff);
            } catch (InterruptedException e) {
                return;
            }
            backoff = Math.min(backoff * 2, config.reconnectMaxDelay().toNanos());
        }
    }

    /** Runs one Work stream until the engine ends it, it breaks, or the worker stops. */
    private Outcome runStream() throws InterruptedException {
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        StreamObserver<WorkRequest> out = client.stub().work(new StreamObserver<>() {
            @Override public void onNext(WorkResponse value) { events.add(value); }
            @Override public void onError(Throwable t) { events.add(t); }
            @Override public void onCompleted() { events.add(COMPLETED); }
        });
        long heartbeat = config.heartbeatInterval().toNanos();
        long firstResponse = config.firstResponseTimeout().toNanos();
        long now = System.nanoTime();
        long heartbeatAt = now + heartbeat;
        long answerDeadline = now + firstResponse;
        long helloAt = Long.MAX_VALUE;
        boolean ended = false;
        boolean confirmed = false;
        Thread work = null;
        out.onNext(hello());
        try {
            while (running) {
                long next = Math.min(heartbeatAt, Math.min(answerDeadline, helloAt));
                Object event = events.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
                now = System.nanoTime();
                if (event == null) {
                    if (now - answerDeadline >= 0) {
                        LOG.warnf("No engine response within %s", config.firstResponseTimeout());
                        return Outcome.BROKEN;
                    }
                    if (now - helloAt >= 0) {
                        out.onNext(hello());
                        helloAt = Long.MAX_VALUE;
                        answerDeadline = now + firstResponse;
                    }
                    if (now - heartbeatAt >= 0) {
                        out.onNext(WorkRequest.newBuilder().setHeartbeat(Heartbeat.getDefaultInstance()).build());
                        heartbeatAt = now + heartbeat;
                    }
                } else if (event instanceof WorkAck ack) {
                    out.onNext(WorkRequest.newBuilder().setAck(ack).build());
                } else if (event instanceof Throwable t) {
                    ended = true;
                    LOG.debugf(t, "Work stream error");
                    return Outcome.BROKEN;
                } else if (event == COMPLETED) {
                    ended = true;
                    return confirmed ? Outcome.NEXT : Outcome.RETRY;
                } else if (event instanceof WorkResponse response) {
                    answerDeadline = Long.MAX_VALUE;
                    switch (response.getPayloadCase()) {
                        case WORK_UNIT -> work = startProcessing(response.getWorkUnit(), events);
                        case NO_WORK -> {
                            long retryMs = response.getNoWork().getRetryAfterMs();
                            helloAt = now + (retryMs > 0 ? TimeUnit.MILLISECONDS.toNanos(retryMs)
                                    : config.noWorkRetryAfter().toNanos());
                        }
                        case ACK_CONFIRMED -> {
                            confirmed = true;
                            if (!response.getAckConfirmed().getAccepted()) {
                                LOG.warnf("Engine rejected ack for %s", response.getAckConfirmed().getWorkUnitId());
                            }
                        }
                        default -> { }
                    }
                }
            }
            return Outcome.NEXT;
        } finally {
            if (work != null) {
                work.interrupt();
            }
            if (!ended) {
                out.onError(Status.CANCELLED.withDescription("module worker closed stream").asRuntimeException());
            }
        }
    }

    private Thread startProcessing(WorkUnit unit, BlockingQueue<Object> events) {
        return Thread.ofVirtual().name("module-work-" + unit.getWorkUnitId()).start(() -> {
            WorkAck.Builder ack = WorkAck.newBuilder().setWorkUnitId(unit.getWorkUnitId());
            try {
                Any result = processor.process(unit.getPayload());
                ack.setStatus(ProcessingStatus.PROCESSING_STATUS_SUCCESS);
                if (result != null) {
                    ack.setUpdatedPayload(result);
                }
            } catch (Exception e) {
                boolean permanent = e instanceof IllegalArgumentException || e instanceof InvalidProtocolBufferException;
                LOG.debugf(e, "Work unit %s failed", unit.getWorkUnitId());
                ack.setStatus(permanent ? ProcessingStatus.PROCESSING_STATUS_PERMANENT_FAILURE
                        : ProcessingStatus.PROCESSING_STATUS_RETRYABLE_FAILURE)
                        .setErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
            }
            events.add(ack.build());
        });
    }

    private WorkRequest hello() {
        return WorkRequest.newBuilder()
                .setHello(Hello.newBuilder().setModuleId(config.moduleId()).setInstanceId(instanceId))
                .build();
    }
}
