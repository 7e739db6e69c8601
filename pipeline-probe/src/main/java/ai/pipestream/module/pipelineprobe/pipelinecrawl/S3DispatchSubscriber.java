package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.connector.s3.v1.S3ConnectorControlServiceGrpc;
import ai.pipestream.connector.s3.v1.S3CrawlPhase;
import ai.pipestream.connector.s3.v1.StreamCrawlStatusRequest;
import ai.pipestream.connector.s3.v1.StreamCrawlStatusResponse;

import io.grpc.StatusRuntimeException;
import io.quarkus.grpc.GrpcClient;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.Iterator;

import org.jboss.logging.Logger;

/**
 * Subscribes to the s3-trigger connector's {@code StreamCrawlStatus}
 * endpoint after a crawl is started and tracks the result on a virtual
 * thread, exposing the phase ({@code COMPLETED}, {@code FAILED}) or
 * unavailability together with the dispatched/total counts from the
 * connector.
 *
 * <p>If the streaming endpoint isn't available the subscription is
 * marked unavailable so the caller can fall back to stability gating.
 */
@ApplicationScoped
public class S3DispatchSubscriber {

    private static final Logger LOG = Logger.getLogger(S3DispatchSubscriber.class);

    @GrpcClient("s3-connector")
    S3ConnectorControlServiceGrpc.S3ConnectorControlServiceBlockingStub s3Stub;

    /** Mutable state shared between the subscriber virtual thread and the
     *  caller's wait loop. The volatile fields publish updates across
     *  threads without locking. */
    public static final class S3DispatchState {
        private volatile S3CrawlPhase phase = S3CrawlPhase.S3_CRAWL_PHASE_UNSPECIFIED;
        private volatile long dispatched = 0;
        /**
         * -1 means total unknown. It is set only from a COMPLETED message.
         */
        private volatile long total = -1;
        private volatile String error;
        private volatile boolean unavailable;

        public S3CrawlPhase phase() { return phase; }
        public long dispatched() { return dispatched; }
        public long total() { return total; }
        public String error() { return error; }
        public boolean isComplete() { return phase == S3CrawlPhase.S3_CRAWL_PHASE_COMPLETED; }
        public boolean isFailed() { return phase == S3CrawlPhase.S3_CRAWL_PHASE_FAILED; }
        public boolean unavailable() { return unavailable; }
    }

    /**
     * Opens a status stream for the given crawl request and starts a
     * background thread to drain it into the returned state record. The
     * caller polls the state's {@link S3DispatchState#isComplete()} /
     * {@link S3DispatchState#isFailed()} / {@link S3DispatchState#unavailable()}
     * flags.
     *
     * <p>Stream errors surface as {@code unavailable=true} on the returned
     * state rather than as exceptions.
     */
    public S3DispatchState subscribe(String requestId) {
        S3DispatchState state = new S3DispatchState();
        // Returns at once. The stream is drained on this virtual thread while the caller polls the
        // state.
        Thread.ofVirtual()
                .name("s3-crawl-status-" + requestId)
                .start(() -> {
                    // Only StatusRuntimeException is caught. Any other exception ends the thread
                    // with the state left as last written and unavailable still false.
                    try {
                        Iterator<StreamCrawlStatusResponse> stream = s3Stub.streamCrawlStatus(
                                StreamCrawlStatusRequest.newBuilder().setRequestId(requestId).build());
                        // hasNext blocks until the next message or the end of the stream. A normal
                        // end leaves unavailable=false and the last phase seen, which need not be
                        // terminal.
                        while (stream.hasNext()) {
                            StreamCrawlStatusResponse resp = stream.next();
                            state.dispatched = resp.getDispatchedCount();
                            if (resp.getPhase() == S3CrawlPhase.S3_CRAWL_PHASE_COMPLETED) {
                                state.total = resp.getTotalCount();
                            }
                            if (resp.hasError()) {
                                state.error = resp.getError();
                            }
                            // Phase is written last. A reader that sees COMPLETED via this
                            // volatile write also sees that message's dispatched, total and error.
                            state.phase = resp.getPhase();
                        }
                        LOG.infof("S3 crawl status stream ended for %s: phase=%s dispatched=%d total=%d",
                                requestId, state.phase, state.dispatched, state.total);
                    } catch (StatusRuntimeException e) {
                        // Status stream failed or is not supported. Mark state.unavailable
                        // so the wait loop falls through to stability gating.
                        state.unavailable = true;
                        LOG.warnf("S3 crawl status stream unavailable for %s (%s: %s) — wait loop falls back to stability gating",
                                requestId, e.getStatus().getCode(), e.getStatus().getDescription());
                    }
                });
        // Returned before any message arrives, so the caller first sees UNSPECIFIED, dispatched 0,
        // total -1.
        return state;
    }
}
