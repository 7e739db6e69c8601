package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;

import org.eclipse.microprofile.rest.client.inject.RegisterRestClient;

/**
 * REST client for connector-intake raw-document uploads.
 *
 * <p>The upload payload is a raw octet stream; the response is returned as
 * a plain {@link Response} so status, headers and body stay available.</p>
 */
@Path("/uploads/raw")
@RegisterRestClient(configKey = "connector-intake-raw")
public interface RawUploadRestClient {

    /**
     * POST a raw body stream. Metadata is carried in the raw-upload headers.
     */
    @POST
    @Consumes("application/octet-stream")
    Response uploadRaw(
        InputStream body,
        @HeaderParam("content-length") long contentLength,
        @HeaderParam("content-type") String contentType,
        @HeaderParam("x-datasource-id") String datasourceId,
        @HeaderParam("x-api-key") String apiKey,
        @HeaderParam("x-source-doc-id") String sourceDocId,
        @HeaderParam("x-filename") String filename,
        @HeaderParam("x-crawl-id") String crawlId
    );
}
