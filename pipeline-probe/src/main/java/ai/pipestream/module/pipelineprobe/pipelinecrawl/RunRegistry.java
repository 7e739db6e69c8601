package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.testing.harness.v1.E2EStepOutcome;
import ai.pipestream.testing.harness.v1.RunPipelineCrawlRequest;
import ai.pipestream.testing.harness.v1.RunPipelineCrawlResponse;

import com.google.protobuf.Timestamp;

import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import jakarta.inject.Singleton;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.jboss.logging.Logger;

/**
 * Fire-and-reattach registry for pipelinecrawl runs.
 *
 * <p>A run starts on a VIRTUAL thread and broadcasts every event from the
 * FIRST one. Consequences, all by design:</p>
 * <ul>
 *   <li>A caller's stream failing (client deadline, disconnect, dead
 *       connection) does not cancel the run; the subscriber is detached.</li>
 *   <li>Subscribers replay the event journal (the synthetic
 *       {@code E2E_STEP_OUTCOME_STARTED} init event first, in order) and
 *       then receive live events.</li>
 *   <li>The journal caps at {@link #JOURNAL_CAP} events; overflow drops the
 *       oldest event and is counted, never blocks.</li>
 * </ul>
 *
 * <p>Terminal runs age out after {@link #TERMINAL_RETENTION}.</p>
 */
@Singleton
public class RunRegistry {

    private static final Logger LOG = Logger.getLogger(RunRegistry.class);

    /** Max journaled events per run before oldest are dropped. */
    static final int JOURNAL_CAP = 10_000;

    /** Terminal runs linger this long for replay/status, then are evicted. */
    static final Duration TERMINAL_RETENTION = Duration.ofMinutes(30);

    private final ConcurrentHashMap<String, RunHandle> runs = new ConcurrentHashMap<>();

    /**
     * Start a run on a virtual thread and return its handle. The handle's
     * {@link RunHandle#subscribe} replays + attaches the caller. The
     * runner receives the broadcast sink as its observer.
     */
    public RunHandle start(RunPipelineCrawlRequest request,
                           BiConsumer<RunPipelineCrawlRequest, StreamObserver<RunPipelineCrawlResponse>> runner) {
        evictExpired();
        // The id keeps the first 8 hex characters of a UUID, for example "run-3f2a9c1e".
        String runId = "run-" + UUID.randomUUID().toString().substring(0, 8);
        RunHandle handle = new RunHandle(runId, request.getSource().name());
        // Registered before the thread starts, so get(runId) finds the run as soon as this method
        // returns.
        runs.put(runId, handle);

        // The run_id is the first event; it tells the caller how to re-attach.
        handle.broadcast.onNext(syntheticInit(runId));

        // Created unstarted so the thread field is assigned before the runner can run, and
        // cancel() can reach it from the start.
        Thread thread = Thread.ofVirtual()
                .name("pipeline-crawl-" + runId)
                .unstarted(() -> {
                    try {
                        runner.accept(request, handle.broadcast);
                    } finally {
                        // End the subscribers' streams and mark terminal even if the runner never
                        // ended its stream; after the runner's own end this only marks terminal.
                        handle.broadcast.onCompleted();
                    }
                });
        handle.thread = thread;
        thread.start();
        LOG.infof("Run %s started (source=%s) — survives subscriber disconnects; "
                        + "re-attach: GET /test-sidecar/v1/pipeline-crawl/runs/%s/events",
                runId, request.getSource().name(), runId);
        return handle;
    }

    /** Lookup by run id; null if unknown (never existed or evicted). */
    public RunHandle get(String runId) {
        evictExpired();
        return runs.get(runId);
    }

    /** Summaries of all live + recently-terminal runs, newest first. */
    public List<RunInfo> list() {
        evictExpired();
        List<RunInfo> out = new ArrayList<>();
        for (RunHandle h : runs.values()) {
            out.add(h.info());
        }
        // Newest first by startedAt; ties keep no defined order.
        out.sort((a, b) -> b.startedAt().compareTo(a.startedAt()));
        return out;
    }

    private void evictExpired() {
        Instant cutoff = Instant.now().minus(TERMINAL_RETENTION);
        // Eviction is lazy and runs only inside start, get and list. A run that turns terminal at
        // T stays visible until the first such call after T+30 min.
        runs.values().removeIf(h -> {
            Instant t = h.terminalAt;
            boolean evict = t != null && t.isBefore(cutoff);
            if (evict) {
                LOG.debugf("Evicting terminal run %s (terminal at %s)", h.runId, t);
            }
            return evict;
        });
    }

    private static RunPipelineCrawlResponse syntheticInit(String runId) {
        Instant now = Instant.now();
        // Fixed as step 1 of 6 for the Setup step.
        return RunPipelineCrawlResponse.newBuilder()
                .setStepId("init")
                .setStepName("Setup")
                .setStepNumber(1)
                .setTotalSteps(EventEmitter.TOTAL_STEPS)
                .setOutcome(E2EStepOutcome.E2E_STEP_OUTCOME_STARTED)
                .setMessage("run accepted: run_id=" + runId
                        + " — re-attach with GET /test-sidecar/v1/pipeline-crawl/runs/"
                        + runId + "/events")
                .setTimestamp(Timestamp.newBuilder()
                        .setSeconds(now.getEpochSecond())
                        .setNanos(now.getNano())
                        .build())
                .build();
    }

    /** Lifecycle state of a run, for status responses. */
    public enum RunState { RUNNING, TERMINAL }

    /** Point-in-time summary of a run, for status + list responses. */
    public record RunInfo(String runId, String source, RunState state,
                          Instant startedAt, Instant terminalAt,
                          int journalSize, long journalDropped,
                          String lastMessage) {}

    /**
     * A live or completed run. Broadcasts every event to the journal and
     * to currently-attached subscribers. A subscriber whose stream dies is
     * detached (never completed/errored) — the run does not care.
     */
    public static final class RunHandle {

        final String runId;
        final String source;
        final Instant startedAt = Instant.now();
        volatile Instant terminalAt;
        volatile Thread thread;

        /**
         * A single lock serialises journal writes, fan-out and subscribe. A new subscriber
         * therefore sees each event exactly once, either in replay or live, never both and never
         * neither.
         */
        private final Object lock = new Object();
        private final ArrayDeque<RunPipelineCrawlResponse> journal = new ArrayDeque<>();
        /**
         * Total of events evicted by the cap; read under the lock by info().
         */
        private long journalDropped;
        /**
         * Copy-on-write lets sendOrDetach remove a dead subscriber while onNext is iterating; the
         * loop keeps walking its snapshot.
         */
        private final CopyOnWriteArrayList<StreamObserver<RunPipelineCrawlResponse>> subscribers =
                new CopyOnWriteArrayList<>();
        /**
         * Counted down by markTerminal; later countdowns have no effect once it reaches zero.
         */
        private final CountDownLatch terminal = new CountDownLatch(1);

        /** The sink handed to the runner. Its onCompleted/onError end the
         *  event stream for all subscribers and mark the run terminal. */
        final StreamObserver<RunPipelineCrawlResponse> broadcast =
                new StreamObserver<>() {
                    @Override
                    public void onNext(RunPipelineCrawlResponse event) {
                        synchronized (lock) {
                            // Example: the 10,001st event evicts the oldest, which is the init
                            // event, so later subscribers no longer replay the run_id line.
                            if (journal.size() >= JOURNAL_CAP) {
                                journal.pollFirst();
                                journalDropped++;
                            }
                            journal.addLast(event);
                            for (StreamObserver<RunPipelineCrawlResponse> sub : subscribers) {
                                sendOrDetach(sub, event);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        synchronized (lock) {
                            for (StreamObserver<RunPipelineCrawlResponse> sub : subscribers) {
                                try {
                                    // Each subscriber gets the runner's error as is, then is
                                    // dropped.
                                    sub.onError(t);
                                } catch (IllegalStateException | StatusRuntimeException ignored) {
                                    // already detached/terminated — fine
                                }
                            }
                            // Cleared so any later onNext only journals and does not write to
                            // streams that have already ended.
                            subscribers.clear();
                            // Marked under the lock, so a subscribe after the clear sees the run
                            // terminal and is completed instead of attached.
                            markTerminal();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        synchronized (lock) {
                            for (StreamObserver<RunPipelineCrawlResponse> sub : subscribers) {
                                try {
                                    // A subscriber that already failed throws here; that is
                                    // ignored so the others still get completed.
                                    sub.onCompleted();
                                } catch (IllegalStateException | StatusRuntimeException ignored) {
                                    // already detached/terminated — fine
                                }
                            }
                            subscribers.clear();
                            markTerminal();
                        }
                    }
                };

        RunHandle(String runId, String source) {
            this.runId = runId;
            this.source = source;
        }

        /**
         * Replay the retained journal to {@code subscriber}, then either
         * register it for live events or, for an already-terminal run,
         * complete it.
         */
        public void subscribe(StreamObserver<RunPipelineCrawlResponse> subscriber) {
            synchronized (lock) {
                for (RunPipelineCrawlResponse event : journal) {
                    // A subscriber that fails during replay is simply not attached; the journal is
                    // untouched.
                    if (!sendOrDetachReplay(subscriber, event)) {
                        return; // subscriber already dead on arrival
                    }
                }
                // A terminal run gets its replay and then completion; it is not added to
                // subscribers, because no further broadcast would ever end its stream.
                if (terminalAt != null) {
                    // The run already ended; close the replay stream ourselves.
                    try {
                        subscriber.onCompleted();
                    } catch (IllegalStateException | StatusRuntimeException ignored) {
                        // dead client; nothing to do
                    }
                } else {
                    subscribers.add(subscriber);
                }
            }
        }

        /** Detach a subscriber without affecting the run. */
        public void unsubscribe(StreamObserver<RunPipelineCrawlResponse> subscriber) {
            // Needs no lock; the copy-on-write list handles concurrent removal, and the run is
            // unaffected.
            subscribers.remove(subscriber);
        }

        /** Interrupt the run's thread. Best-effort.
         *  @return true if a live thread was signalled. */
        public boolean cancel() {
            Thread t = thread;
            // Returns false once the run is terminal or the thread has exited. Interrupting only
            // signals; the runner decides whether to stop.
            if (t != null && t.isAlive() && terminalAt == null) {
                t.interrupt();
                return true;
            }
            return false;
        }

        /** Block until the run reaches terminal or the wait elapses. */
        public boolean awaitTerminal(Duration wait) throws InterruptedException {
            // Returns true at once for a terminal run and false if the wait elapses first.
            return terminal.await(wait.toMillis(), TimeUnit.MILLISECONDS);
        }

        public boolean isTerminal() {
            return terminalAt != null;
        }

        public String runId() {
            return runId;
        }

        public RunInfo info() {
            synchronized (lock) {
                // An empty journal reports "" as the last message rather than null.
                String last = journal.isEmpty() ? "" : journal.peekLast().getMessage();
                return new RunInfo(runId, source,
                        terminalAt == null ? RunState.RUNNING : RunState.TERMINAL,
                        startedAt, terminalAt, journal.size(), journalDropped, last);
            }
        }

        void markTerminal() {
            // The first terminal time wins, so the later markTerminal from the thread's finally
            // does not extend retention.
            if (terminalAt == null) {
                terminalAt = Instant.now();
            }
            terminal.countDown();
        }

        private void sendOrDetach(StreamObserver<RunPipelineCrawlResponse> sub,
                                  RunPipelineCrawlResponse event) {
            try {
                // Any other runtime exception from a subscriber propagates into broadcast and on
                // to the runner.
                sub.onNext(event);
            } catch (IllegalStateException | StatusRuntimeException ignored) {
                // Subscriber death is the caller's problem; the run continues.
                subscribers.remove(sub);
            }
        }

        /**
         * Unlike sendOrDetach, this leaves the subscriber list alone, since the subscriber is not
         * registered yet; the result tells subscribe whether to stop.
         */
        private boolean sendOrDetachReplay(StreamObserver<RunPipelineCrawlResponse> sub,
                                           RunPipelineCrawlResponse event) {
            try {
                sub.onNext(event);
                return true;
            } catch (IllegalStateException | StatusRuntimeException ignored) {
                return false;
            }
        }
    }

    /** Test visibility: the live map of registered runs. */
    Map<String, RunHandle> runsForTesting() {
        return runs;
    }
}
