package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.connector.s3.v1.S3ConnectionConfig;
import ai.pipestream.connector.s3.v1.S3ConnectorControlServiceGrpc;
import ai.pipestream.connector.s3.v1.StartCrawlRequest;
import ai.pipestream.connector.s3.v1.StartCrawlResponse;
import ai.pipestream.connector.s3.v1.UploadTestFileRequest;
import ai.pipestream.connector.s3.v1.UploadTestFileResponse;
import ai.pipestream.testing.harness.v1.S3SourceConfig;

import com.google.protobuf.ByteString;

import io.grpc.Metadata;
import io.grpc.stub.MetadataUtils;
import io.quarkus.grpc.GrpcClient;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jboss.logging.Logger;

/**
 * s3-trigger-dispatch mechanics: hydrate sample docs into the operator-supplied
 * bucket via {@code UploadTestFile} (optional), then start the crawl via
 * {@code StartCrawl}.
 * <p>
 * When {@code hydrate_sample_data=true}, the resolved sample corpus is uploaded
 * under the job-supplied {@code bucket}/{@code prefix}; otherwise the crawl runs
 * over the data already in the bucket.
 * <p>
 * The upload uses the SAME {@link S3ConnectionConfig} the crawl uses.
 * <p>
 * Hydrated objects are not cleaned up by this class.
 * <p>
 * Timeouts are wall-clock: {@code CALL_DEADLINE_SECONDS} on StartCrawl,
 * {@code UPLOAD_DEADLINE_SECONDS} per hydrate upload.
 */
@ApplicationScoped
public class S3CrawlManager {
    private static final Logger LOG = Logger.getLogger(S3CrawlManager.class);

    /**
     * StartCrawl deadline only. Each hydrate upload gets its own 120 s deadline, so a whole
     * hydrate of many docs has no overall bound.
     */
    private static final long CALL_DEADLINE_SECONDS = 30;
    private static final long UPLOAD_DEADLINE_SECONDS = 120;

    /** Hydrate concurrency cap — up to N uploads in flight, not serial. */
    private static final int HYDRATE_CONCURRENCY = 16;

    @Inject
    @GrpcClient("s3-connector")
    S3ConnectorControlServiceGrpc.S3ConnectorControlServiceBlockingStub s3Stub;

    /** Loads sample docs from the override dir, the sample-doc-types jar, or the bundled fallback. */
    @Inject
    S3SampleDocLoader sampleDocLoader;

    /**
     * @param requestId     the request_id the connector accepted for the crawl
     * @param hydratedCount sample docs uploaded (0 when hydration was skipped — crawl ran over existing data)
     */
    public record S3Dispatch(String requestId, int hydratedCount) {}

    /**
     * Hydrates sample docs into {@code bucket}/{@code prefix} via
     * {@code UploadTestFile} (when {@code source.hydrate_sample_data}) and then
     * starts the crawl via {@code StartCrawl}.
     * <ul>
     *   <li>{@code S3SourceConfig.hydrate_sample_data} guards the hydrate step so
     *       the operator can skip it ("just crawl existing data").</li>
     *   <li>{@code source.prefix} is forwarded to {@code StartCrawlRequest.prefix}.</li>
     *   <li>The crawl request_id is returned so the caller can subscribe
     *       to the streaming status endpoint.</li>
     * </ul>
     */
    public S3Dispatch hydrateAndTrigger(String accountId, String datasourceId, String apiKey, S3SourceConfig source) {
        S3ConnectionConfig connConfig = source.getConnectionConfig();
        String bucket = source.getBucket();
        String prefix = source.getPrefix();

        // 1. Hydrate sample docs via UploadTestFile (optional).
        int hydrated = 0;
        // If any upload fails, hydrateData throws, so StartCrawl is never reached and no crawl
        // runs over a partial corpus.
        if (source.getHydrateSampleData()) {
            hydrated = hydrateData(connConfig, bucket, prefix);
        } else {
            LOG.infof("S3 hydrate skipped (hydrate_sample_data=false) — crawling existing bucket data s3://%s/%s",
                    bucket, prefix);
        }

        // 2. Start the crawl; the returned request_id is the handle for the status stream.
        String requestId = startCrawl(datasourceId, apiKey, connConfig, bucket, prefix);

        // hydratedCount is 0 both when hydration is skipped and when the loader resolves no
        // samples.
        return new S3Dispatch(requestId, hydrated);
    }

    private int hydrateData(S3ConnectionConfig connConfig, String bucket, String prefix) {
        List<S3SampleDocLoader.Sample> samples = sampleDocLoader.resolveSamples();
        // Returning early here also keeps the pool size above zero. min(16, 0) would ask
        // newFixedThreadPool for 0 threads, which it rejects.
        if (samples.isEmpty()) {
            return 0;
        }
        // Bounded-concurrency hydrate: up to N UploadTestFile calls in flight (a fixed
        // thread pool), not serial. Every upload targets a distinct key under the single
        // `prefix`. Fail-loud: any upload failure fails the whole hydrate — collect all
        // futures, surface the first error once everything settles, so a partial hydrate
        // never silently proceeds to the crawl.
        int concurrency = Math.min(HYDRATE_CONCURRENCY, samples.size());
        // Sized to min(16, samples). 5 samples get 5 threads; 250 samples get 16 threads with the
        // rest queued.
        ExecutorService pool = Executors.newFixedThreadPool(concurrency);
        try {
            List<Future<String>> futures = new ArrayList<>(samples.size());
            for (S3SampleDocLoader.Sample sample : samples) {
                futures.add(pool.submit(() -> uploadSample(connConfig, bucket, prefix, sample)));
            }
            int uploaded = 0;
            List<String> failures = new ArrayList<>();
            // Futures are awaited in submission order. So failures.get(0) is the first failing
            // sample in resolved order, not the first to fail in time.
            for (Future<String> f : futures) {
                try {
                    f.get();
                    uploaded++;
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // The cause message can be null, which then shows as "null" in the thrown
                    // message.
                    failures.add(cause != null ? cause.getMessage() : e.getMessage());
                } catch (InterruptedException e) {
                    // Restore the interrupt flag before rethrowing. Uploads still queued or
                    // running are not cancelled by the shutdown below.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("S3 hydrate interrupted", e);
                }
            }
            if (!failures.isEmpty()) {
                throw new IllegalStateException("S3 hydrate failed for " + failures.size() + " of "
                        + samples.size() + " doc(s); first error: " + failures.get(0));
            }
            LOG.infof("S3 hydrate complete: uploaded %d sample doc(s) to s3://%s/%s (concurrency=%d)",
                    uploaded, bucket, prefix, concurrency);
            return uploaded;
        } finally {
            // shutdown() neither waits nor cancels. On the normal and failure paths every future
            // has already settled by this point.
            pool.shutdown();
        }
    }

    /** Uploads one sample as a single {@code UploadTestFile} call; returns the object key.
     *  Each sample targets a distinct key, so this is safe to run concurrently. */
    private String uploadSample(S3ConnectionConfig connConfig, String bucket, String prefix,
                                S3SampleDocLoader.Sample sample) {
        // The sample key keeps its subfolder: prefix "docs" and file "pdf/a.pdf" give
        // "docs/pdf/a.pdf".
        String key = objectKey(prefix, sample.fileName());
        UploadTestFileResponse resp = s3Stub
                .withDeadlineAfter(UPLOAD_DEADLINE_SECONDS, TimeUnit.SECONDS)
                .uploadTestFile(UploadTestFileRequest.newBuilder()
                        .setConnectionConfig(connConfig)
                        .setBucket(bucket)
                        .setKey(key)
                        .setContent(ByteString.copyFrom(sample.content()))
                        .setContentType(sample.mimeType())
                        .build());
        // A success=false reply is turned into an exception, so hydrateData counts it the same as
        // a gRPC error.
        if (!resp.getSuccess()) {
            throw new IllegalStateException("S3 uploadTestFile failed for " + key + ": " + resp.getErrorMessage());
        }
        LOG.debugf("Uploaded sample to s3://%s/%s (%d bytes, mime=%s)",
                bucket, key, sample.content().length, sample.mimeType());
        return key;
    }

    private String startCrawl(String datasourceId, String apiKey, S3ConnectionConfig connConfig,
                              String bucket, String prefix) {
        // Client-side id: the fixed "pipeline-crawl-s3-" plus the first 8 hex characters of a
        // random UUID.
        String requestId = "pipeline-crawl-s3-" + UUID.randomUUID().toString().substring(0, 8);
        // withInterceptors returns a new stub, so the x-api-key header is attached only to this
        // call. The shared injected stub, also used by the concurrent uploads, is left as is.
        StartCrawlResponse resp = s3Stub
                .withInterceptors(MetadataUtils.newAttachHeadersInterceptor(apiKeyHeaders(apiKey)))
                .withDeadlineAfter(CALL_DEADLINE_SECONDS, TimeUnit.SECONDS)
                .startCrawl(StartCrawlRequest.newBuilder()
                        .setDatasourceId(datasourceId)
                        .setConnectionConfig(connConfig)
                        .setBucket(bucket)
                        .setPrefix(prefix)
                        .setRequestId(requestId)
                        .build());
        if (!resp.getAccepted()) {
            throw new IllegalStateException("S3 StartCrawl rejected for bucket=" + bucket
                    + " prefix=" + prefix + ": " + resp.getMessage());
        }
        // The connector may assign its own id. An empty one means ours was kept. The returned id
        // is the one to pass to StreamCrawlStatus.
        String acceptedId = resp.getRequestId().isEmpty() ? requestId : resp.getRequestId();
        LOG.infof("S3 crawl started: bucket=%s prefix=%s request_id=%s", bucket, prefix, acceptedId);
        return acceptedId;
    }

    private static String objectKey(String prefix, String fileName) {
        if (prefix == null || prefix.isEmpty()) {
            return fileName;
        }
        return prefix.endsWith("/") ? prefix + fileName : prefix + "/" + fileName;
    }

    private static Metadata apiKeyHeaders(String apiKey) {
        Metadata md = new Metadata();
        md.put(Metadata.Key.of("x-api-key", Metadata.ASCII_STRING_MARSHALLER), apiKey);
        return md;
    }
}
