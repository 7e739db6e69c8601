/*
 * Serves the module work protocol in-process as a mock engine. Each bidirectional stream handles
 * one exchange: a HELLO draws the next synthetic PipeStream from MockWorkCorpus, and an ACK is
 * counted in MockWorkStats, confirmed, and ends the stream. The enabled flag and the corpus limit
 * together decide whether a HELLO gets a work unit or a NO_WORK reply carrying the configured
 * retry delay. Corpus and stats are shared application-scoped beans, so every concurrent stream
 * draws from and reports to the same run.
 */
package ai.pipestream.module.pipelineprobe.mockengine;

import ai.pipestream.data.v1.PipeStream;
import ai.pipestream.module.work.v1.AckConfirmed;
import ai.pipestream.module.work.v1.ModuleWorkServiceGrpc;
import ai.pipestream.module.work.v1.NoWorkAvailable;
import ai.pipestream.module.work.v1.WorkAck;
import ai.pipestream.module.work.v1.WorkRequest;
import ai.pipestream.module.work.v1.WorkResponse;
import ai.pipestream.module.work.v1.WorkUnit;

import com.google.protobuf.Any;

import io.grpc.stub.StreamObserver;
import io.quarkus.grpc.GrpcService;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.UUID;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.jboss.logging.Logger;

/**
 * In-process mock engine: an implementation of {@link ModuleWorkServiceGrpc} that serves synthetic
 * work units from {@link MockWorkCorpus} and records acks in {@link MockWorkStats}.
 *
 * <p>Protocol (per bidi stream):
 * <pre>
 *   client → HELLO
 *            ← WORK_UNIT(pack(PipeStream{...}))
 *            → ACK(work_unit_id, status, result)
 *            ← ACK_CONFIRMED, then the server completes the stream
 *   when corpus exhausted or disabled:
 *            ← NO_WORK(retry_after_ms)
 * </pre>
 *
 * <p>With {@code pipestream.module.mock-engine.enabled} off, every HELLO gets NO_WORK.
 */
@GrpcService
public class MockWorkEngineService extends ModuleWorkServiceGrpc.ModuleWorkServiceImplBase {

    private static final Logger LOG = Logger.getLogger(MockWorkEngineService.class);

    @ConfigProperty(name = "pipestream.module.mock-engine.enabled", defaultValue = "false")
    boolean enabled;

    /**
     * Back-off hint in milliseconds sent with every NO_WORK reply; defaults to 1000.
     */
    @ConfigProperty(name = "pipestream.module.mock-engine.no-work-retry-after-ms", defaultValue = "1000")
    int noWorkRetryAfterMs;

    @Inject MockWorkCorpus corpus;
    @Inject MockWorkStats stats;

    @Override
    public StreamObserver<WorkRequest> work(StreamObserver<WorkResponse> responseObserver) {
        // A new observer is created per stream and holds no state of its own, so nothing links an
        // ACK to the HELLO that came before it.
        return new StreamObserver<WorkRequest>() {
            @Override
            public void onNext(WorkRequest request) {
                switch (request.getPayloadCase()) {
                    case HELLO -> onHello(responseObserver);
                    case ACK -> onAck(request.getAck(), responseObserver);
                    // Requests with no payload, or with any other payload type, get no reply, and
                    // the stream stays open.
                    default -> {
                        // PAYLOAD_NOT_SET / unknown: ignore.
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                // The error is only logged; the response side is not completed here.
                LOG.debugf(t, "mock-engine work stream error");
            }

            @Override
            public void onCompleted() {
                // Client closed its side of the stream; nothing to do.
            }
        };
    }

    private void onHello(StreamObserver<WorkResponse> responseObserver) {
        // When disabled, the corpus is never touched, so a disabled engine consumes none of the
        // run's limit.
        Optional<PipeStream> next = enabled ? corpus.next() : Optional.empty();
        if (next.isEmpty()) {
            responseObserver.onNext(WorkResponse.newBuilder()
                    .setNoWork(NoWorkAvailable.newBuilder().setRetryAfterMs(noWorkRetryAfterMs))
                    .build());
            return;
        }
        // Counted only once a unit is actually issued, so NO_WORK replies never raise the served
        // total.
        stats.served();
        // The id is random and not stored, so incoming acks are not checked against issued units.
        String workUnitId = UUID.randomUUID().toString();
        responseObserver.onNext(WorkResponse.newBuilder()
                .setWorkUnit(WorkUnit.newBuilder()
                        .setWorkUnitId(workUnitId)
                        .setPayload(Any.pack(next.get())))
                .build());
    }

    private void onAck(WorkAck ack, StreamObserver<WorkResponse> responseObserver) {
        // The ack is recorded before it is confirmed. The confirmation echoes the ack's own id and
        // always reports accepted.
        stats.ack(ack);
        responseObserver.onNext(WorkResponse.newBuilder()
                .setAckConfirmed(AckConfirmed.newBuilder()
                        .setWorkUnitId(ack.getWorkUnitId())
                        .setAccepted(true))
                .build());
        // Completing here closes the stream after a single unit, so a client that wants more work
        // must open a new stream and send HELLO again.
        responseObserver.onCompleted();
    }
}
