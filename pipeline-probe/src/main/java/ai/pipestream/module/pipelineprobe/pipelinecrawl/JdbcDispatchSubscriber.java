package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.connector.jdbc.v1.JdbcConnectorControlServiceGrpc;
import ai.pipestream.connector.jdbc.v1.JdbcCrawlEventType;
import ai.pipestream.connector.jdbc.v1.StreamCrawlStatusRequest;
import ai.pipestream.connector.jdbc.v1.StreamCrawlStatusResponse;

import io.grpc.Channel;
import io.grpc.Context;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;
import io.quarkus.grpc.GrpcClient;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.jboss.logging.Logger;

/**
 * Subscribes to {@code JdbcConnectorControlService.StreamCrawlStatus} for
 * a running JDBC crawl and feeds events into a per-trigger
 * {@link RunLedger}.
 *
 * <p>Events consumed: {@code EXPECTED_COUNT_KNOWN} (sets the expected row
 * count), {@code DOC_DISPATCHED} (records one dispatched doc id) and
 * {@code DISPATCH_COMPLETE} (marks dispatch complete). Other event types
 * are ignored.
 *
 * <h3>Stream lifetime</h3>
 * Each stream is opened inside a {@link Context.CancellableContext} bound
 * to its {@link Subscription}, so {@link Subscription#cancel()} and
 * {@link #cancelAllOnShutdown()} can cancel it.
 * <ul>
 *   <li>{@link Subscription#onCompleted} — the server closed cleanly.</li>
 *   <li>{@link Subscription#onError} — classified by status code.
 *       {@code CANCELLED} from the client's own cancel is the expected
 *       shutdown signal and is not reported as a failure by
 *       {@link Subscription#terminalErrorIfReal()}. Any other status is a
 *       real error.</li>
 * </ul>
 * Multiple concurrent Subscriptions are safe; each owns its own Context and
 * ledger.
 */
@ApplicationScoped
public class JdbcDispatchSubscriber {

    private static final Logger LOG = Logger.getLogger(JdbcDispatchSubscriber.class);

    /**
     * The raw channel is injected so an async stub can be built for the server-streaming call.
     */
    @Inject
    @GrpcClient("jdbc-connector")
    Channel jdbcChannel;

    /**
     * Async stub built once and shared across every {@link #subscribe}
     * call.
     */
    private JdbcConnectorControlServiceGrpc.JdbcConnectorControlServiceStub jdbcAsyncStub;

    /**
     * Live subscription registry — populated by {@link #subscribe} and
     * cleared on {@link Subscription} terminal transitions. Used by
     * {@link #cancelAllOnShutdown()} to cancel in-flight streams when
     * the bean is destroyed.
     */
    private final Set<Subscription> liveSubscriptions = ConcurrentHashMap.newKeySet();

    @PostConstruct
    void buildStub() {
        // Built here rather than in a constructor because field injection finishes only before
        // PostConstruct.
        this.jdbcAsyncStub = JdbcConnectorControlServiceGrpc.newStub(jdbcChannel);
    }

    /**
     * Cancel every live subscription on bean destruction. Subscriptions
     * that are already terminal have been removed from the registry via
     * their {@code onError}/{@code onCompleted} callback.
     */
    @PreDestroy
    void cancelAllOnShutdown() {
        if (liveSubscriptions.isEmpty()) return;
        LOG.infof("Cancelling %d in-flight JDBC dispatch subscriptions on shutdown",
                liveSubscriptions.size());
        // The concurrent key set iterates weakly consistently. Cancels that lead to deregister
        // removing entries during this loop do not throw ConcurrentModificationException.
        for (Subscription sub : liveSubscriptions) sub.cancel();
    }

    /**
     * Open a status subscription for {@code triggerId} and return a
     * handle that records events into {@code ledger}.
     *
     * @param triggerId trigger id returned by {@code StartCrawl}
     * @param ledger    per-trigger ledger the caller polls to detect
     *                  dispatch completion
     */
    public Subscription subscribe(String triggerId, RunLedger ledger) {
        if (triggerId == null || triggerId.isEmpty()) {
            throw new IllegalArgumentException("triggerId must be non-empty");
        }
        if (ledger == null) {
            throw new IllegalArgumentException("ledger must be non-null");
        }

        StreamCrawlStatusRequest req = StreamCrawlStatusRequest.newBuilder()
                .setTriggerId(triggerId)
                .build();

        // Created first so it can be registered, then bound to the
        // CancellableContext once we have one.
        Subscription sub = new Subscription(triggerId, ledger,
                this::deregister);
        // Registered before the stream opens, so a shutdown in between still finds it. deregister
        // removes it on every terminal callback.
        liveSubscriptions.add(sub);

        // A child of the caller's context: cancelling the caller's context also ends this stream,
        // while cancelling ctx leaves the parent untouched.
        Context.CancellableContext ctx = Context.current().withCancellation();
        // Bound before the call starts. Until then cancel() has no context and does nothing.
        sub.bindContext(ctx);

        // Open the stream inside the child context so cancelling ctx
        // cancels the call.
        ctx.run(() -> jdbcAsyncStub.streamCrawlStatus(req, sub));

        LOG.infof("Subscribed to JDBC StreamCrawlStatus for trigger=%s", triggerId);
        return sub;
    }

    private void deregister(Subscription sub) {
        liveSubscriptions.remove(sub);
    }

    /**
     * Per-trigger stream observer + control handle.
     */
    public static final class Subscription implements StreamObserver<StreamCrawlStatusResponse> {

        private final String triggerId;
        private final RunLedger ledger;
        private final Consumer<Subscription> onTerminate;
        /**
         * volatile because cancel() may run on a different thread (for example shutdown) from the
         * one that bound the context.
         */
        private volatile Context.CancellableContext cancellableContext;
        /**
         * Captured exception from the ledger-mutation path inside
         * {@link #onNext}, so a contract violation is reported instead of
         * silently dropped.
         */
        private volatile Throwable processingError;

        /**
         * Transport-layer status surfaced via {@link #onError} — stored
         * separately so a processing error (always terminal) can be told
         * apart from a stream error (terminal only when not the expected
         * CANCELLED shutdown signal).
         */
        private volatile Throwable streamError;

        private Subscription(String triggerId, RunLedger ledger,
                             Consumer<Subscription> onTerminate) {
            this.triggerId = triggerId;
            this.ledger = ledger;
            this.onTerminate = onTerminate;
        }

        void bindContext(Context.CancellableContext ctx) {
            this.cancellableContext = ctx;
        }

        /**
         * The rethrow ends the call. The onError that follows is typically CANCELLED, which is why
         * terminalErrorIfReal checks processingError first and onError logs it.
         */
        @Override
        public void onNext(StreamCrawlStatusResponse evt) {
            try {
                handleEvent(evt);
            } catch (IllegalStateException | IllegalArgumentException e) {
                // Connector violated a contract (e.g. a missing doc id or an
                // out-of-range expected_row_count). Capture it so
                // terminalErrorIfReal reports it, then re-throw.
                processingError = e;
                throw e;
            }
        }

        private void handleEvent(StreamCrawlStatusResponse evt) {
            JdbcCrawlEventType type = evt.getEventType();
            switch (type) {
                case JDBC_CRAWL_EVENT_TYPE_EXPECTED_COUNT_KNOWN -> {
                    long expected = evt.getExpectedRowCount();
                    // The proto field is a long, so the int cast is applied only to
                    // 0..Integer.MAX_VALUE. Example: 3000000000 or -1 throws instead of wrapping.
                    if (expected >= 0 && expected <= Integer.MAX_VALUE) {
                        ledger.setExpectedRowCount((int) expected);
                        LOG.infof("EXPECTED_COUNT_KNOWN trigger=%s expected=%d",
                                triggerId, expected);
                    } else {
                        throw new IllegalStateException(
                                "expected_row_count out of range on EXPECTED_COUNT_KNOWN event: "
                                        + expected + " (trigger=" + triggerId + ")");
                    }
                }
                case JDBC_CRAWL_EVENT_TYPE_DOC_DISPATCHED -> {
                    String docId = evt.getEmittedDocId();
                    // An unset proto string reads as "", so the empty check is what catches a
                    // missing id.
                    if (docId == null || docId.isEmpty()) {
                        throw new IllegalStateException(
                                "emitted_doc_id missing on DOC_DISPATCHED event for trigger="
                                        + triggerId);
                    }
                    ledger.recordDispatched(docId);
                }
                case JDBC_CRAWL_EVENT_TYPE_DISPATCH_COMPLETE -> {
                    ledger.markDispatchComplete();
                    LOG.infof("DISPATCH_COMPLETE trigger=%s dispatched=%d expected=%d",
                            triggerId, ledger.dispatchedCount(),
                            ledger.expectedRowCountOrNegative());
                }
                default -> {
                    // Event types the probe doesn't consume are ignored.
                }
            }
        }

        @Override
        public void onError(Throwable t) {
            // Stored before onTerminate, so the error is already visible once the subscription
            // leaves the registry.
            streamError = t;
            // CANCELLED is the expected shutdown signal; log it at debug
            // level so it doesn't mask real failures.
            if (t instanceof StatusRuntimeException sre
                    && sre.getStatus().getCode() == Status.Code.CANCELLED) {
                LOG.debugf("StreamCrawlStatus stream CANCELLED for trigger=%s (processingError=%s)",
                        triggerId, processingError == null
                                ? "none" : processingError.getClass().getSimpleName());
            } else {
                LOG.errorf(t, "StreamCrawlStatus failed for trigger=%s", triggerId);
            }
            // Every terminal path deregisters, so the registry holds only streams that have not
            // yet ended.
            onTerminate.accept(this);
        }

        @Override
        public void onCompleted() {
            LOG.infof("StreamCrawlStatus closed by server for trigger=%s", triggerId);
            onTerminate.accept(this);
        }

        /** Cancel the underlying stream. Safe to call more than once. */
        public void cancel() {
            Context.CancellableContext ctx = cancellableContext;
            if (ctx != null) {
                // Cancelling with no cause makes the call end as CANCELLED, which
                // terminalErrorIfReal treats as a clean end.
                ctx.cancel(null);
            }
        }

        /**
         * Returns the terminal exception to consider when the stream ends,
         * or {@code null} for a clean termination. A processing error takes
         * precedence; a CANCELLED stream error is not a failure.
         */
        public Throwable terminalErrorIfReal() {
            // A processing error outranks any stream status, including the CANCELLED that follows
            // it.
            Throwable proc = processingError;
            if (proc != null) return proc;
            Throwable stream = streamError;
            if (stream instanceof StatusRuntimeException sre
                    && sre.getStatus().getCode() == Status.Code.CANCELLED) {
                return null; // normal shutdown path
            }
            return stream;
        }
    }
}
