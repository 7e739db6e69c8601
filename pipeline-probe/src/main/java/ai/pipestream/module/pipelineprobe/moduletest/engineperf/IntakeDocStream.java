package ai.pipestream.module.pipelineprobe.moduletest.engineperf;

import ai.pipestream.connector.intake.v1.ConnectorIntakeServiceGrpc;
import ai.pipestream.connector.intake.v1.PipeDocItem;
import ai.pipestream.connector.intake.v1.StreamContext;
import ai.pipestream.connector.intake.v1.UploadPipeDocStreamRequest;
import ai.pipestream.connector.intake.v1.UploadPipeDocStreamResponse;
import ai.pipestream.data.v1.PipeDoc;

import io.grpc.Metadata;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.StreamObserver;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.jboss.logging.Logger;

/**
 * Per-session ingestion-stream wrapper: open a bidi call to
 * {@code ConnectorIntakeService.UploadPipeDocStream}, run a register-context
 * handshake, and let each subsequent {@link #upload} send one {@code PipeDocItem}
 * and return a future the responding {@code DocAck} completes.
 *
 * <p>Acks are matched to in-flight uploads by {@code source_doc_id}.
 */
public final class IntakeDocStream implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(IntakeDocStream.class);

    /** Stable client_id the stream context announces. */
    private static final String CLIENT_ID = "module-testing-sidecar";

    /** Per-doc ack — the server either accepted or refused. */
    public record DocAck(boolean success, boolean retryable, String message) {}

    private final StreamObserver<UploadPipeDocStreamRequest> requestObserver;
    /**
     * One pending future per in-flight source_doc_id. Ids must be unique while in flight: a second
     * put with the same id replaces the first future, which then no ack or stream error reaches.
     */
    private final Map<String, CompletableFuture<DocAck>> docFutures = new ConcurrentHashMap<>();
    private final CompletableFuture<Void> streamCompleted = new CompletableFuture<>();
    private final AtomicReference<Throwable> streamError = new AtomicReference<>();
    private final CompletableFuture<Boolean> contextAccepted = new CompletableFuture<>();
    private final Duration closeTimeout;

    /**
     * Open the stream + register context, waiting up to {@code contextAckTimeout}
     * for the server to accept the context. Throws when context is rejected.
     */
    public IntakeDocStream(ConnectorIntakeServiceGrpc.ConnectorIntakeServiceStub stub,
                           String datasourceId,
                           String apiKey,
                           String crawlId,
                           Duration contextAckTimeout,
                           Duration closeTimeout) {
        this.closeTimeout = closeTimeout;

        // The API key travels as an x-api-key header on the stream.
        Metadata headers = new Metadata();
        headers.put(Metadata.Key.of("x-api-key", Metadata.ASCII_STRING_MARSHALLER), apiKey);
        ConnectorIntakeServiceGrpc.ConnectorIntakeServiceStub authed =
                stub.withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers));

        this.requestObserver = authed.uploadPipeDocStream(new StreamObserver<>() {
            @Override
            public void onNext(UploadPipeDocStreamResponse resp) {
                String sourceDocId = resp.getRef().getSourceDocId();
                // The context-registration ack is the only response with an empty source_doc_id;
                // every doc ack carries its id.
                if (sourceDocId.isEmpty()) {
                    // Context-registration ack — empty source_doc_id signals it.
                    if (resp.getSuccess()) {
                        contextAccepted.complete(true);
                    } else {
                        contextAccepted.completeExceptionally(
                                new IllegalStateException("Stream context rejected: " + resp.getMessage()));
                    }
                    return;
                }
                // The future is removed before completing, so a repeated or late ack for the same
                // id takes the warn branch.
                CompletableFuture<DocAck> f = docFutures.remove(sourceDocId);
                if (f == null) {
                    LOG.warnf("ack for unknown source_doc_id=%s — ignoring", sourceDocId);
                    return;
                }
                f.complete(new DocAck(resp.getSuccess(), resp.getRetryable(), resp.getMessage()));
            }

            @Override
            public void onError(Throwable t) {
                streamError.set(t);
                // A stream error during the handshake fails the constructor's wait; after
                // acceptance it only affects pending docs.
                if (!contextAccepted.isDone()) {
                    contextAccepted.completeExceptionally(t);
                }
                // Completed before pending docs are drained, so upload() either sees it done or
                // puts its future where the drain finds it. Once this completes, upload() returns
                // failed acks immediately and close() does not wait out its timeout.
                streamCompleted.completeExceptionally(t);
                // Pending uploads are resolved as retryable failures instead of being left waiting
                // forever.
                docFutures.values().forEach(f ->
                        f.complete(new DocAck(false, true, "stream error: " + t.getMessage())));
                docFutures.clear();
            }

            @Override
            public void onCompleted() {
                streamCompleted.complete(null);
            }
        });

        try {
            requestObserver.onNext(UploadPipeDocStreamRequest.newBuilder()
                    .setContext(StreamContext.newBuilder()
                            .setDatasourceId(datasourceId)
                            .setClientId(CLIENT_ID)
                            .setCrawlId(crawlId)
                            .build())
                    .build());
            contextAccepted.get(contextAckTimeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            // Cancels the call so the server is not left holding a half-registered stream.
            requestObserver.onError(ie);
            throw new IllegalStateException("intake stream context wait interrupted", ie);
        } catch (TimeoutException te) {
            requestObserver.onError(te);
            throw new IllegalStateException("intake stream context not accepted within " + contextAckTimeout, te);
        } catch (ExecutionException ee) {
            Throwable cause = ee.getCause() != null ? ee.getCause() : ee;
            throw new IllegalStateException("intake stream context rejected: " + cause.getMessage(), cause);
        }
    }

    /**
     * Send one PipeDoc. Returns a future the per-doc {@link DocAck} fills in;
     * an immediately-completed future with a failure ack when the stream is
     * already done.
     */
    public CompletableFuture<DocAck> upload(PipeDoc doc, String sourceDocId) {
        if (streamCompleted.isDone()) {
            Throwable err = streamError.get();
            return CompletableFuture.completedFuture(new DocAck(false, true,
                    err != null ? "stream closed: " + err.getMessage() : "stream closed"));
        }
        CompletableFuture<DocAck> future = new CompletableFuture<>();
        // The future is registered before sending so an ack arriving on another thread always
        // finds it in the map.
        docFutures.put(sourceDocId, future);
        // A stream error that drained the map before the put never reaches this future.
        if (streamCompleted.isDone() && docFutures.remove(sourceDocId, future)) {
            return upload(doc, sourceDocId);
        }
        requestObserver.onNext(UploadPipeDocStreamRequest.newBuilder()
                .setItem(PipeDocItem.newBuilder()
                        .setPipeDoc(doc)
                        .setSourceDocId(sourceDocId)
                        .build())
                .build());
        return future;
    }

    /**
     * Half-close the request stream and wait (bounded) for the server to
     * complete the stream.
     */
    @Override
    public void close() {
        try {
            // Half-close; onCompleted can throw if the call was already cancelled or failed.
            requestObserver.onCompleted();
        } catch (RuntimeException ignored) {
            // Already terminating — proceed to bounded wait.
        }
        try {
            // A stream that ended in error returns at once through ExecutionException.
            streamCompleted.get(closeTimeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            // The interrupt flag is restored; close() still returns normally.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
            LOG.warnf("intake stream close: %s", e.getMessage());
        }
    }
}
