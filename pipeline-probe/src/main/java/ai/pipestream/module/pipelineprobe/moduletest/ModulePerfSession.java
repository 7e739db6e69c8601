package ai.pipestream.module.pipelineprobe.moduletest;

import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.module.pipelineprobe.moduletest.scaffold.StepScaffold;
import ai.pipestream.module.pipelineprobe.moduletest.scaffold.StepScaffolds;
import ai.pipestream.module.pipelineprobe.sampledata.SampleDataLoader;
import ai.pipestream.module.pipelineprobe.sampledata.SampleDataRegistry;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jboss.logging.Logger;

/**
 * Raw perf session against one module's test door. One session at a time.
 *
 * <p>On start(): resolves the module's {@link StepScaffold} (with the opensearch-sink
 * {@code strategy}), runs its {@code prepare()}, then cycles over the corpus &mdash; the
 * scaffold's own corpus, otherwise the {@link SampleDataLoader} corpus for the module &mdash;
 * sending each wrapped doc through {@link ModuleTestInvoker#invoke} with at most
 * {@code buffer} requests in flight. Each request runs on its own virtual thread.
 *
 * <p>pause() toggles sending off and on (in-flight requests still finish); rampUp() doubles
 * and rampDown() halves the in-flight bound (min 1). stop() ends sending, waits briefly for
 * in-flight requests, runs the scaffold's cleanup and returns the final figures, which stay
 * readable until the next start.
 */
@ApplicationScoped
public class ModulePerfSession {

    private static final Logger LOG = Logger.getLogger(ModulePerfSession.class);

    private static final long STOP_WAIT_MS = 5_000;

    @Inject ModuleTestInvoker invoker;
    @Inject ModuleTestConfig config;
    @Inject StepScaffolds scaffolds;
    @Inject SampleDataLoader loader;
    @Inject SampleDataRegistry registry;

    private enum State { RUNNING, PAUSED, STOPPED }

    /** The current (or last) session; null before the first start. */
    private volatile Run current;

    /**
     * Starts a session for {@code module}. Throws {@link IllegalArgumentException} for a bad
     * buffer, module, strategy or missing corpus, and {@link IllegalStateException} while a
     * session is active or when the scaffold cannot be prepared.
     */
    public synchronized Map<String, Object> start(String module, int buffer, String strategy) {
        Run prior = current;
        if (prior != null && prior.state != State.STOPPED) {
            throw new IllegalStateException(
                    "perf session for '" + prior.module + "' is already running — stop it first");
        }
        if (buffer < 1) {
            throw new IllegalArgumentException("buffer must be at least 1 (got " + buffer + ")");
        }
        if (module == null || !config.targets().containsKey(module)) {
            throw new IllegalArgumentException("No module-test target configured for module '" + module
                    + "' (known: " + config.targets().keySet() + ")");
        }
        // An unknown strategy throws IllegalArgumentException here, before anything is provisioned.
        StepScaffold scaffold = scaffolds.forStep(module, strategy);
        try {
            scaffold.prepare();
        } catch (RuntimeException e) {
            // A partial prepare may have provisioned something, so cleanup still runs.
            cleanup(scaffold);
            throw new IllegalStateException("Scaffold prepare failed for '" + module + "': " + e.getMessage(), e);
        }
        // Same corpus choice as engine-perf: the scaffold's own corpus wins, else the loader's.
        boolean scaffoldCorpus = scaffold.corpusSize().isPresent();
        int corpusSize = scaffoldCorpus
                ? scaffold.corpusSize().getAsInt()
                : registry.expectedDocCount(module).orElse(0);
        if (corpusSize < 1) {
            cleanup(scaffold);
            throw new IllegalArgumentException("No corpus dataset feeds module '" + module + "'");
        }

        Run run = new Run(module, strategy, scaffold, scaffoldCorpus, corpusSize, buffer);
        current = run;
        Thread.ofVirtual().name("moduleperf-send-" + module).start(() -> sendLoop(run));
        LOG.infof("module perf started: module=%s strategy=%s buffer=%d corpus=%d",
                module, strategy, buffer, corpusSize);
        return snapshot();
    }

    /** Toggles pause: a running session stops sending, a paused one resumes. */
    public synchronized Map<String, Object> pause() {
        Run run = current;
        if (run != null && run.state != State.STOPPED) {
            run.signal(() -> run.state = run.state == State.RUNNING ? State.PAUSED : State.RUNNING);
        }
        return snapshot();
    }

    /** Doubles the in-flight bound. */
    public synchronized Map<String, Object> rampUp() {
        Run run = current;
        if (run != null && run.state != State.STOPPED) {
            run.signal(() -> run.buffer = run.buffer * 2);
        }
        return snapshot();
    }

    /** Halves the in-flight bound, never below 1. */
    public synchronized Map<String, Object> rampDown() {
        Run run = current;
        if (run != null && run.state != State.STOPPED) {
            run.signal(() -> run.buffer = Math.max(1, run.buffer / 2));
        }
        return snapshot();
    }

    /** Live figures; {@code state=idle} before the first start. */
    public Map<String, Object> snapshot() {
        Run run = current;
        Map<String, Object> m = new LinkedHashMap<>();
        if (run == null) {
            m.put("state", "idle");
            return m;
        }
        long end = run.state == State.STOPPED ? run.endMs : System.currentTimeMillis();
        long elapsedMs = Math.max(0, end - run.startMs);
        long ok = run.succeeded.get();
        m.put("module", run.module);
        m.put("strategy", run.strategy);
        m.put("state", run.state.name().toLowerCase());
        m.put("buffer", run.buffer);
        m.put("corpusSize", run.corpusSize);
        m.put("sent", run.sent.get());
        m.put("succeeded", ok);
        m.put("failed", run.failed.get());
        m.put("inFlight", run.inFlight.get());
        // Succeeded per second since start, to 2 decimals; paused time counts too.
        m.put("rate", elapsedMs == 0 ? 0.0 : Math.round(ok * 100_000.0 / elapsedMs) / 100.0);
        m.put("elapsedMs", elapsedMs);
        m.put("lastError", run.lastError);
        m.put("info", run.scaffold.info());
        return m;
    }

    /** Stops sending, waits briefly for in-flight requests, cleans up. Idempotent. */
    public synchronized Map<String, Object> stop() {
        Run run = current;
        if (run == null || run.state == State.STOPPED) {
            return snapshot();
        }
        run.signal(() -> {
            run.state = State.STOPPED;
            run.endMs = System.currentTimeMillis();
        });
        // Requests still running after the wait finish on their own and keep updating this run's
        // counters.
        run.lock.lock();
        try {
            long waitNs = TimeUnit.MILLISECONDS.toNanos(STOP_WAIT_MS);
            while (run.inFlight.get() > 0 && waitNs > 0) {
                waitNs = run.changed.awaitNanos(waitNs);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            run.lock.unlock();
        }
        cleanup(run.scaffold);
        Map<String, Object> last = snapshot();
        LOG.infof("module perf stopped: module=%s sent=%s succeeded=%s failed=%s inFlight=%s",
                run.module, last.get("sent"), last.get("succeeded"), last.get("failed"), last.get("inFlight"));
        return last;
    }

    /** Holds a send slot per request; cycles the 1-based corpus index. */
    private void sendLoop(Run run) {
        long i = 0;
        while (true) {
            run.lock.lock();
            try {
                while (run.state == State.PAUSED
                        || (run.state == State.RUNNING && run.inFlight.get() >= run.buffer)) {
                    run.changed.await();
                }
                if (run.state == State.STOPPED) {
                    return;
                }
                run.inFlight.incrementAndGet();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } finally {
                run.lock.unlock();
            }
            // With a corpus of 100 the indices run 1..100, then 1..100 again.
            int index = (int) (i++ % run.corpusSize) + 1;
            Thread.ofVirtual().start(() -> sendOne(run, index));
        }
    }

    /** One request: fetch, wrap, invoke; a 2xx door status counts as success. */
    private void sendOne(Run run, int index) {
        try {
            // A request that starts after stop() is dropped uncounted: the scaffold may already
            // be cleaned up.
            if (run.state == State.STOPPED) {
                return;
            }
            run.sent.incrementAndGet();
            Optional<PipeDoc> doc = run.scaffoldCorpus
                    ? run.scaffold.corpusDoc(index)
                    : loader.loadDoc(run.module, index);
            if (doc.isEmpty()) {
                run.failed.incrementAndGet();
                run.lastError = "No corpus doc at index " + index;
                return;
            }
            ModuleTestInvoker.DoorResponse resp =
                    invoker.invoke(run.module, run.scaffold.wrap(doc.get()).toByteArray());
            if (resp.httpStatus() >= 200 && resp.httpStatus() < 300) {
                run.succeeded.incrementAndGet();
            } else {
                run.failed.incrementAndGet();
                String body = resp.body() == null ? "" : resp.body();
                run.lastError = "HTTP " + resp.httpStatus() + ": "
                        + (body.length() > 300 ? body.substring(0, 300) + "…" : body);
            }
        } catch (RuntimeException e) {
            run.failed.incrementAndGet();
            run.lastError = e.getMessage();
        } finally {
            run.signal(run.inFlight::decrementAndGet);
        }
    }

    private static void cleanup(StepScaffold scaffold) {
        try {
            scaffold.cleanup();
        } catch (RuntimeException e) {
            LOG.warnf(e, "module perf scaffold cleanup failed for %s", scaffold.module());
        }
    }

    /** One session's settings, counters and send gate. */
    private static final class Run {
        final String module;
        final String strategy;
        final StepScaffold scaffold;
        final boolean scaffoldCorpus;
        final int corpusSize;
        final long startMs = System.currentTimeMillis();
        final AtomicLong sent = new AtomicLong();
        final AtomicLong succeeded = new AtomicLong();
        final AtomicLong failed = new AtomicLong();
        final AtomicInteger inFlight = new AtomicInteger();
        // A lock rather than a monitor so waiting virtual threads don't pin their carriers.
        final ReentrantLock lock = new ReentrantLock();
        final Condition changed = lock.newCondition();
        volatile State state = State.RUNNING;
        volatile int buffer;
        volatile long endMs;
        volatile String lastError;

        Run(String module, String strategy, StepScaffold scaffold, boolean scaffoldCorpus,
            int corpusSize, int buffer) {
            this.module = module;
            this.strategy = strategy;
            this.scaffold = scaffold;
            this.scaffoldCorpus = scaffoldCorpus;
            this.corpusSize = corpusSize;
            this.buffer = buffer;
        }

        /** Applies a change under the lock and wakes every waiter. */
        void signal(Runnable change) {
            lock.lock();
            try {
                change.run();
                changed.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }
}
