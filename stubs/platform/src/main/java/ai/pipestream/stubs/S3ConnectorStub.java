// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import ai.pipestream.connector.s3.v1.S3ConnectorControlServiceGrpc;
import ai.pipestream.connector.s3.v1.S3CrawlPhase;
import ai.pipestream.connector.s3.v1.StartCrawlRequest;
import ai.pipestream.connector.s3.v1.StartCrawlResponse;
import ai.pipestream.connector.s3.v1.StreamCrawlStatusRequest;
import ai.pipestream.connector.s3.v1.StreamCrawlStatusResponse;
import ai.pipestream.connector.s3.v1.UploadTestFileRequest;
import ai.pipestream.connector.s3.v1.UploadTestFileResponse;
import ai.pipestream.data.v1.Blob;
import ai.pipestream.data.v1.BlobBag;
import ai.pipestream.data.v1.PipeDoc;

import com.google.protobuf.ByteString;

import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.jboss.logging.Logger;

/**
 * Stand-in for the s3-connector's S3ConnectorControlService, over an in-memory object store:
 * UploadTestFile stores an object by bucket and key; StartCrawl lists the bucket under the prefix
 * (a plain key prefix, as S3 does) and, on a virtual thread, uploads each object through the intake
 * as a blob document (data, content type, file name) with the request id as crawl id.
 *
 * <p>StreamCrawlStatus replays the crawl's status to late subscribers: the object total once
 * listed, the dispatched count after each upload, then phase COMPLETED, or FAILED with the error
 * (an unknown bucket, a rejected upload). The connection config is accepted and ignored.
 */
public class S3ConnectorStub extends S3ConnectorControlServiceGrpc.S3ConnectorControlServiceImplBase {

    private static final Logger LOG = Logger.getLogger(S3ConnectorStub.class);

    private record StoredObject(ByteString data, String contentType) {
    }

    private final IntakeStub intake;
    private final Map<String, NavigableMap<String, StoredObject>> buckets = new ConcurrentHashMap<>();
    private final Map<String, ConnectorSupport.StatusLog<StreamCrawlStatusResponse>> crawls =
            new ConcurrentHashMap<>();

    public S3ConnectorStub(IntakeStub intake) {
        this.intake = intake;
    }

    @Override
    public ServerServiceDefinition bindService() {
        return ConnectorSupport.withApiKey(super.bindService());
    }

    @Override
    public void uploadTestFile(UploadTestFileRequest req, StreamObserver<UploadTestFileResponse> out) {
        UploadTestFileResponse.Builder resp = UploadTestFileResponse.newBuilder();
        // Any non-blank bucket name and key are accepted here, whereas S3 requires bucket names of
        // 3 to 63 characters (lowercase letters, digits, dots and hyphens) and limits keys to 1024
        // bytes of UTF-8.
        if (req.getBucket().isBlank() || req.getKey().isBlank()) {
            resp.setErrorMessage("bucket and key are required");
        } else {
            // In this stub the first upload to a bucket name creates the bucket. In S3 a bucket
            // must exist before objects are put into it, and a PutObject into a missing bucket
            // fails with NoSuchBucket. Here NoSuchBucket comes up only when a crawl names a bucket
            // that has never received an upload.
            buckets.computeIfAbsent(req.getBucket(), b -> new ConcurrentSkipListMap<>())
                    .put(req.getKey(), new StoredObject(req.getContent(), req.getContentType()));
            resp.setSuccess(true);
            LOG.debugf("Stored s3://%s/%s (%d bytes)", req.getBucket(), req.getKey(), req.getContent().size());
        }
        out.onNext(resp.build());
        out.onCompleted();
    }

    @Override
    public void startCrawl(StartCrawlRequest req, StreamObserver<StartCrawlResponse> out) {
        String requestId = req.getRequestId().isBlank() ? "s3-crawl-" + UUID.randomUUID() : req.getRequestId();
        StartCrawlResponse.Builder resp = StartCrawlResponse.newBuilder().setRequestId(requestId);
        ConnectorSupport.StatusLog<StreamCrawlStatusResponse> log = new ConnectorSupport.StatusLog<>();
        if (req.getDatasourceId().isBlank() || req.getBucket().isBlank()) {
            resp.setMessage("datasource_id and bucket are required");
        } else if (crawls.putIfAbsent(requestId, log) != null) {
            resp.setMessage("A crawl with request_id " + requestId + " already exists");
        } else {
            String apiKey = ConnectorSupport.apiKey();
            Thread.ofVirtual().name("s3-crawl-" + requestId).start(() -> crawl(req, requestId, apiKey, log));
            resp.setAccepted(true).setMessage("Crawl started");
        }
        out.onNext(resp.build());
        out.onCompleted();
    }

    @Override
    public void streamCrawlStatus(StreamCrawlStatusRequest req, StreamObserver<StreamCrawlStatusResponse> out) {
        ConnectorSupport.StatusLog<StreamCrawlStatusResponse> log = crawls.get(req.getRequestId());
        if (log == null) {
            out.onError(Status.NOT_FOUND.withDescription("No crawl with request_id " + req.getRequestId())
                    .asRuntimeException());
        } else {
            log.subscribe(out);
        }
    }

    private void crawl(StartCrawlRequest req, String requestId, String apiKey,
                       ConnectorSupport.StatusLog<StreamCrawlStatusResponse> log) {
        String bucket = req.getBucket();
        String prefix = req.getPrefix();
        long dispatched = 0;
        long total = 0;
        try {
            NavigableMap<String, StoredObject> objects = buckets.get(bucket);
            if (objects == null) {
                throw new IllegalStateException("NoSuchBucket: the bucket " + bucket + " does not exist");
            }
            List<Map.Entry<String, StoredObject>> listed = objects.tailMap(prefix, true).entrySet().stream()
                    .takeWhile(e -> e.getKey().startsWith(prefix)).toList();
            total = listed.size();
            LOG.infof("S3 crawl %s: %d object(s) under s3://%s/%s", requestId, total, bucket, prefix);
            log.add(status(S3CrawlPhase.S3_CRAWL_PHASE_UNSPECIFIED, 0, total).build());
            for (Map.Entry<String, StoredObject> entry : listed) {
                String key = entry.getKey();
                StoredObject object = entry.getValue();
                PipeDoc doc = PipeDoc.newBuilder()
                        .setDocId(ConnectorSupport.docId(req.getDatasourceId(), "s3://" + bucket + "/" + key))
                        .setBlobBag(BlobBag.newBuilder().setBlob(Blob.newBuilder()
                                .setData(object.data())
                                .setMimeType(object.contentType().isBlank()
                                        ? "application/octet-stream" : object.contentType())
                                .setFilename(key.substring(key.lastIndexOf('/') + 1))
                                .setSizeBytes(object.data().size())))
                        .build();
                intake.upload(req.getDatasourceId(), apiKey, doc, requestId);
                log.add(status(S3CrawlPhase.S3_CRAWL_PHASE_UNSPECIFIED, ++dispatched, total).build());
            }
            log.add(status(S3CrawlPhase.S3_CRAWL_PHASE_COMPLETED, dispatched, total).build());
        } catch (RuntimeException e) {
            LOG.errorf(e, "S3 crawl %s of s3://%s/%s failed after %d object(s)", requestId, bucket, prefix, dispatched);
            log.add(status(S3CrawlPhase.S3_CRAWL_PHASE_FAILED, dispatched, total)
                    .setError(String.valueOf(e.getMessage())).build());
        }
        log.end(null);
    }

    private static StreamCrawlStatusResponse.Builder status(S3CrawlPhase phase, long dispatched, long total) {
        return StreamCrawlStatusResponse.newBuilder().setPhase(phase).setDispatchedCount(dispatched)
                .setTotalCount(total);
    }
}
