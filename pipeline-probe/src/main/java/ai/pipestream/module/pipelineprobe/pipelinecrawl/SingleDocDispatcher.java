package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.connector.intake.v1.ConnectorIntakeServiceGrpc;
import ai.pipestream.connector.intake.v1.UploadPipeDocRequest;
import ai.pipestream.connector.intake.v1.UploadPipeDocResponse;
import ai.pipestream.data.v1.Blob;
import ai.pipestream.data.v1.BlobBag;
import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.testing.harness.v1.E2EIntakeMode;
import ai.pipestream.testing.harness.v1.SingleDocSourceConfig;

import com.google.protobuf.ByteString;

import io.grpc.Metadata;
import io.grpc.stub.MetadataUtils;
import io.quarkus.grpc.GrpcClient;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.eclipse.microprofile.rest.client.inject.RestClient;
import org.jboss.logging.Logger;

/**
 * Dispatches a single-doc kickoff via one of two intake paths: the HTTP raw
 * upload client or the gRPC {@code UploadPipeDoc} call. Both are authenticated
 * with the supplied {@code x-api-key}.
 *
 * <p>Both paths upload the <strong>exact bytes</strong> of one named classpath
 * sample (read from {@code sample-data/}) and return the doc_id for the
 * uploaded doc.
 */
@ApplicationScoped
public class SingleDocDispatcher {

    private static final Logger LOG = Logger.getLogger(SingleDocDispatcher.class);

    // Sample used when the config names none.
    private static final String DEFAULT_SAMPLE = "attn_all_you_need_1706.03762v7.pdf";

    @Inject @RestClient RawUploadRestClient rawUploadClient;
    @Inject @GrpcClient("connector-intake") ConnectorIntakeServiceGrpc.ConnectorIntakeServiceBlockingStub intakeStub;

    /** Per-doc dispatch result. */
    public record SingleDocDispatch(String docId) { }

    /**
     * Uploads the first requested sample (or {@link #DEFAULT_SAMPLE}) via the
     * configured intake mode and returns the resulting doc_id.
     *
     * @param accountId    tenant id (part of the generated source doc id)
     * @param datasourceId resolved by the caller
     * @param apiKey       api key sent with the upload
     * @param cfg          single-doc config (sample names + intake mode)
     * @param crawlId      run correlation id passed along with the upload
     */
    public SingleDocDispatch uploadAndDispatch(String accountId, String datasourceId,
                                               String apiKey, SingleDocSourceConfig cfg,
                                               String crawlId) {
        // Only the first sample name is used and any further names are ignored. An empty list
        // falls back to DEFAULT_SAMPLE.
        String sampleName = cfg.getSampleNamesCount() > 0
                ? cfg.getSampleNamesList().get(0)
                : DEFAULT_SAMPLE;
        // The MIME type comes from the file extension alone. Anything not ending in .pdf is sent
        // as text/plain.
        String mimeType = mimeTypeFor(sampleName);
        // Each call gets a fresh id from the first 8 hex chars of a random UUID, so rerunning
        // uploads a new doc. For example, account "a1" gives "single-doc-a1-3f2a9c1d".
        String sourceDocId = "single-doc-" + accountId + "-"
                + UUID.randomUUID().toString().substring(0, 8);

        // The bytes are read once, before the mode is chosen, so both paths send identical
        // content. A missing sample throws before any network call.
        byte[] content = loadSampleBytes(sampleName);
        // Any mode other than GRPC, including an unset mode, goes over HTTP.
        return cfg.getIntakeMode() == E2EIntakeMode.E2E_INTAKE_MODE_GRPC
                ? dispatchGrpc(accountId, datasourceId, apiKey, sampleName, mimeType,
                        sourceDocId, content, crawlId)
                : dispatchHttp(accountId, datasourceId, apiKey, sampleName, mimeType,
                        sourceDocId, content, crawlId);
    }

    private SingleDocDispatch dispatchHttp(String accountId, String datasourceId,
                                           String apiKey, String sampleName, String mimeType,
                                           String sourceDocId, byte[] content, String crawlId) {
        LOG.infof("Single-doc HTTP raw upload: account=%s sample=%s (%d bytes, mime=%s)",
                accountId, sampleName, content.length, mimeType);

        // try-with-resources closes the Response on both the success and the error path.
        try (Response resp = rawUploadClient.uploadRaw(
                new ByteArrayInputStream(content), content.length,
                mimeType, datasourceId, apiKey, sourceDocId, sampleName, crawlId)) {
            // Any status of 300 or above, redirects included, counts as failure. The body is read
            // only when present.
            if (resp.getStatus() >= 300) {
                String errBody = resp.hasEntity() ? resp.readEntity(String.class) : "";
                throw new IllegalStateException(
                        "Raw upload failed: HTTP " + resp.getStatus() + " " + errBody);
            }
        }

        // The doc_id is derived deterministically from the datasource and source doc id.
        String docId = datasourceId + ":" + UUID.nameUUIDFromBytes(
                sourceDocId.getBytes(StandardCharsets.UTF_8));
        LOG.infof("Single-doc HTTP raw upload complete: account=%s sample=%s → doc_id=%s",
                accountId, sampleName, docId);
        // This doc_id is computed locally from sourceDocId (a name-based UUID), not read from the
        // upload response.
        return new SingleDocDispatch(docId);
    }

    private SingleDocDispatch dispatchGrpc(String accountId, String datasourceId,
                                           String apiKey, String sampleName, String mimeType,
                                           String sourceDocId, byte[] content, String crawlId) {
        LOG.infof("Single-doc gRPC UploadPipeDoc (BlobBag): account=%s sample=%s (%d bytes, mime=%s)",
                accountId, sampleName, content.length, mimeType);

        // ByteString.copyFrom copies the array. sizeBytes is taken from the same array, so it
        // always matches the data length.
        PipeDoc pipeDoc = PipeDoc.newBuilder()
                .setBlobBag(BlobBag.newBuilder()
                        .setBlob(Blob.newBuilder()
                                .setData(ByteString.copyFrom(content))
                                .setMimeType(mimeType)
                                .setFilename(sampleName)
                                .setSizeBytes(content.length)
                                .build())
                        .build())
                .build();

        UploadPipeDocRequest.Builder reqBuilder = UploadPipeDocRequest.newBuilder()
                .setDatasourceId(datasourceId)
                .setSourceDocId(sourceDocId)
                .setPipeDoc(pipeDoc);
        // Protobuf setters throw on null, so crawl_id is set only when non-empty and left unset
        // otherwise.
        if (crawlId != null && !crawlId.isEmpty()) {
            reqBuilder.setCrawlId(crawlId);
        }

        // withInterceptors returns a new stub, so the API key header is attached to this call
        // only. The injected shared stub is unchanged.
        UploadPipeDocResponse resp = intakeStub
                .withInterceptors(MetadataUtils.newAttachHeadersInterceptor(apiKeyHeaders(apiKey)))
                .uploadPipeDoc(reqBuilder.build());

        // A reply with success=false becomes an exception. Transport failures surface from the
        // blocking stub as gRPC runtime exceptions.
        if (!resp.getSuccess()) {
            throw new IllegalStateException("UploadPipeDoc failed: " + resp.getMessage());
        }
        // Unlike the HTTP path, the gRPC path takes the doc_id from the server response.
        String docId = resp.getDocId();
        LOG.infof("Single-doc gRPC UploadPipeDoc complete: account=%s sample=%s → doc_id=%s",
                accountId, sampleName, docId);
        return new SingleDocDispatch(docId);
    }

    private byte[] loadSampleBytes(String sampleName) {
        // Resolve through the classpath using the sample-data/ prefix.
        String path = "sample-data/" + sampleName;
        try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            // A missing resource yields a null stream rather than an exception, so it is turned
            // into one here.
            if (is == null) {
                throw new IllegalStateException("Sample not found on classpath: " + path);
            }
            return is.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load sample: " + path, e);
        }
    }

    private static String mimeTypeFor(String filename) {
        // Lower-casing lets ".PDF" match as well.
        String lower = filename.toLowerCase();
        if (lower.endsWith(".pdf")) return "application/pdf";
        return "text/plain";
    }

    private static Metadata apiKeyHeaders(String apiKey) {
        Metadata md = new Metadata();
        // The ASCII marshaller requires the key value to be ASCII text.
        md.put(Metadata.Key.of("x-api-key", Metadata.ASCII_STRING_MARSHALLER), apiKey);
        return md;
    }
}
