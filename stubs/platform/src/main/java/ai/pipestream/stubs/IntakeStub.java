// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import ai.pipestream.connector.intake.v1.ConnectorIntakeServiceGrpc;
import ai.pipestream.connector.intake.v1.DocRef;
import ai.pipestream.connector.intake.v1.StreamContext;
import ai.pipestream.connector.intake.v1.UploadPipeDocRequest;
import ai.pipestream.connector.intake.v1.UploadPipeDocResponse;
import ai.pipestream.connector.intake.v1.UploadPipeDocStreamRequest;
import ai.pipestream.connector.intake.v1.UploadPipeDocStreamResponse;
import ai.pipestream.data.v1.Blob;
import ai.pipestream.data.v1.BlobBag;
import ai.pipestream.data.v1.PipeDoc;

import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.jboss.logging.Logger;

/**
 * Stand-in for the platform's connector intake: takes documents for a datasource, checks the
 * {@code x-api-key} against the datasource's key, gives each a doc id, stores it in the
 * datasource's drive and hands it to the engine stand-in for routing.
 *
 * <p>Three ways in: gRPC {@code UploadPipeDoc}, the bidi {@code UploadPipeDocStream} (a
 * {@link StreamContext} first, acknowledged with an empty {@code source_doc_id}, then one ack per
 * doc), and HTTP {@code POST /uploads/raw} with the document bytes as the body. The doc id is the
 * PipeDoc's own when it has one, otherwise {@code <datasource_id>:<name-based UUID of the
 * source_doc_id>} — the id the sidecar computes for its raw uploads.
 */
public final class IntakeStub extends ConnectorIntakeServiceGrpc.ConnectorIntakeServiceImplBase {

    private static final Logger LOG = Logger.getLogger(IntakeStub.class);

    private final ConnectorAdminStub admin;
    private final EngineStub engine;

    public IntakeStub(ConnectorAdminStub admin, EngineStub engine) {
        this.admin = admin;
        this.engine = engine;
    }

    /** Binds the service so that each call reads its {@code x-api-key} header. */
    @Override
    public ServerServiceDefinition bindService() {
        return ConnectorSupport.withApiKey(super.bindService());
    }

    /**
     * Uploads {@code doc} to {@code datasourceId} (in process, as a connector would) and returns
     * its doc id. Throws StatusRuntimeException: NOT_FOUND (datasource), UNAUTHENTICATED /
     * PERMISSION_DENIED (key), INVALID_ARGUMENT (empty doc).
     */
    public String upload(String datasourceId, String apiKey, PipeDoc doc, String crawlId) {
        return upload(datasourceId, apiKey, doc.getDocId(), doc, crawlId);
    }

    /** As {@link #upload(String, String, PipeDoc, String)}, naming the document's id at its source. */
    public String upload(String datasourceId, String apiKey, String sourceDocId, PipeDoc doc, String crawlId) {
        ConnectorAdminStub.Source ds = admin.authorize(datasourceId, apiKey);
        if (!doc.hasBlobBag() && !doc.hasSearchMetadata()) {
            throw Status.INVALID_ARGUMENT.withDescription("pipe_doc carries neither a blob nor search metadata").asRuntimeException();
        }
        String docId = !doc.getDocId().isEmpty() ? doc.getDocId() : ConnectorSupport.docId(datasourceId,
                sourceDocId == null || sourceDocId.isEmpty() ? UUID.randomUUID().toString() : sourceDocId);
        PipeDoc stored = doc.toBuilder().setDocId(docId).build();
        admin.filesystem().addNode(ds.accountId(), ds.driveName());
        engine.route(datasourceId, ds.accountId(), crawlId, stored);
        LOG.debugf("Doc %s taken for datasource %s (crawl %s)", docId, datasourceId, crawlId);
        return docId;
    }

    @Override
    public void uploadPipeDoc(UploadPipeDocRequest req, StreamObserver<UploadPipeDocResponse> out) {
        try {
            String docId = upload(req.getDatasourceId(), ConnectorSupport.apiKey(), req.getSourceDocId(), req.getPipeDoc(), req.getCrawlId());
            out.onNext(UploadPipeDocResponse.newBuilder().setSuccess(true).setDocId(docId).setMessage("accepted").build());
            out.onCompleted();
        } catch (StatusRuntimeException e) {
            out.onError(e);
        }
    }

    @Override
    public StreamObserver<UploadPipeDocStreamRequest> uploadPipeDocStream(StreamObserver<UploadPipeDocStreamResponse> out) {
        String apiKey = ConnectorSupport.apiKey();
        return new StreamObserver<>() {
            private StreamContext context;
            private boolean closed;

            @Override
            public synchronized void onNext(UploadPipeDocStreamRequest req) {
                if (closed) {
                    return;
                }
                if (req.hasContext()) {
                    try {
                        admin.authorize(req.getContext().getDatasourceId(), apiKey);
                        context = req.getContext();
                        LOG.infof("Intake stream open: datasource %s client %s crawl %s", context.getDatasourceId(),
                                context.getClientId(), context.getCrawlId());
                        out.onNext(ack("", true, false, "context accepted"));
                    } catch (StatusRuntimeException e) {
                        // A refused context ends the stream: nothing sent on it could be taken.
                        out.onNext(ack("", false, false, e.getStatus().getCode() + ": " + e.getStatus().getDescription()));
                        closed = true;
                        out.onCompleted();
                    }
                    return;
                }
                String sourceDocId = req.getItem().getSourceDocId();
                if (context == null) {
                    out.onNext(ack(sourceDocId, false, true, "no accepted stream context yet"));
                    return;
                }
                try {
                    String docId = upload(context.getDatasourceId(), apiKey, sourceDocId, req.getItem().getPipeDoc(),
                            context.getCrawlId());
                    out.onNext(ack(sourceDocId, true, false, docId));
                } catch (StatusRuntimeException e) {
                    out.onNext(ack(sourceDocId, false, false, e.getStatus().getCode() + ": " + e.getStatus().getDescription()));
                }
            }

            @Override
            public void onError(Throwable t) {
                LOG.debugf("Intake stream aborted by client: %s", t.getMessage());
            }

            @Override
            public synchronized void onCompleted() {
                if (!closed) {
                    closed = true;
                    out.onCompleted();
                }
            }
        };
    }

    private static UploadPipeDocStreamResponse ack(String sourceDocId, boolean ok, boolean retryable, String message) {
        return UploadPipeDocStreamResponse.newBuilder().setRef(DocRef.newBuilder().setSourceDocId(sourceDocId))
                .setSuccess(ok).setRetryable(retryable).setMessage(message).build();
    }

    /**
     * {@code POST /uploads/raw}: the body is the document's bytes; headers {@code x-datasource-id},
     * {@code x-api-key}, {@code x-source-doc-id}, {@code x-filename}, {@code x-crawl-id} and
     * {@code content-type}. Answers JSON with the doc id (401/403/404/400 on a bad request).
     */
    public HttpHandler rawUploadHandler() {
        return this::rawUpload;
    }

    private void rawUpload(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) {
                ConsulKvStub.send(ex, 405, ModuleDoors.toJson(Map.of("error", "POST only")));
                return;
            }
            var h = ex.getRequestHeaders();
            String datasourceId = h.getFirst("x-datasource-id");
            String sourceDocId = h.getFirst("x-source-doc-id");
            String filename = h.getFirst("x-filename");
            String mime = h.getFirst("content-type");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (sourceDocId == null || sourceDocId.isBlank() || body.length == 0) {
                ConsulKvStub.send(ex, 400, ModuleDoors.toJson(Map.of("error", "x-source-doc-id and a non-empty body are required")));
                return;
            }
            Blob.Builder blob = Blob.newBuilder().setData(ByteString.copyFrom(body)).setSizeBytes(body.length)
                    .setMimeType(mime == null ? "application/octet-stream" : mime.split(";")[0].trim());
            if (filename != null) {
                blob.setFilename(filename);
            }
            PipeDoc doc = PipeDoc.newBuilder().setBlobBag(BlobBag.newBuilder().setBlob(blob)).build();
            try {
                String docId = upload(datasourceId, h.getFirst("x-api-key"), sourceDocId, doc, h.getFirst("x-crawl-id"));
                Map<String, Object> resp = new LinkedHashMap<>();
                resp.put("success", true);
                resp.put("doc_id", docId);
                resp.put("datasource_id", datasourceId);
                resp.put("source_doc_id", sourceDocId);
                resp.put("size_bytes", body.length);
                ConsulKvStub.send(ex, 200, ModuleDoors.toJson(resp));
            } catch (StatusRuntimeException e) {
                int status = switch (e.getStatus().getCode()) {
                    case UNAUTHENTICATED -> 401;
                    case PERMISSION_DENIED -> 403;
                    case NOT_FOUND -> 404;
                    default -> 400;
                };
                ConsulKvStub.send(ex, status, ModuleDoors.toJson(Map.of("success", false,
                        "error", String.valueOf(e.getStatus().getDescription()))));
            }
        }
    }
}
