package ai.pipestream.module.pipelineprobe.grpc;

import ai.pipestream.data.module.v1.PipeStepProcessorServiceGrpc;
import ai.pipestream.data.module.v1.ProcessDataRequest;
import ai.pipestream.data.module.v1.ProcessDataResponse;
import ai.pipestream.data.module.v1.ProcessingOutcome;
import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.data.v1.PipeStream;
import ai.pipestream.data.v1.ProcessConfiguration;
import ai.pipestream.module.pipelineprobe.RichObservationCollector;
import ai.pipestream.module.pipelineprobe.TransportTestCounter;
import ai.pipestream.module.pipelineprobe.pipelinecrawl.TerminalDocCapture;

import io.grpc.stub.StreamObserver;
import io.quarkus.grpc.GrpcService;

import jakarta.inject.Inject;

import org.jboss.logging.Logger;

/**
 * The sidecar's own pipeline step: graph nodes whose module id is {@code module-testing-sidecar}
 * (the taps {@code tap-<step>} and the terminal {@code testing-sidecar} that PipelineGraphFactory
 * builds) are served here.
 *
 * <p>Each document is counted for its account and node in {@link TransportTestCounter}, the
 * terminal node's document is kept in {@link TerminalDocCapture}, and nodes whose
 * {@code config_params} carry {@code _observe_rich} feed {@link RichObservationCollector}, keyed
 * by the crawl id. The document is returned unchanged.
 */
@GrpcService
public class SidecarStepService extends PipeStepProcessorServiceGrpc.PipeStepProcessorServiceImplBase {

    private static final Logger LOG = Logger.getLogger(SidecarStepService.class);

    /** Node id of the terminal node; a work unit that names no node is taken as terminal. */
    static final String TERMINAL_NODE_ID = "testing-sidecar";

    @Inject TransportTestCounter transportTestCounter;
    @Inject TerminalDocCapture terminalDocCapture;
    @Inject RichObservationCollector richCollector;

    @Override
    public void processData(ProcessDataRequest request, StreamObserver<ProcessDataResponse> responseObserver) {
        PipeDoc doc = process(request.getDocument(), request.getMetadata().getPipeStepName(),
                request.getConfig(), request.getMetadata().getCrawlId());
        responseObserver.onNext(ProcessDataResponse.newBuilder()
                .setOutcome(ProcessingOutcome.PROCESSING_OUTCOME_SUCCESS)
                .setOutputDoc(doc)
                .build());
        responseObserver.onCompleted();
    }

    /** Processes a work unit's PipeStream from the module worker loop; returns the updated stream. */
    public PipeStream process(PipeStream stream) {
        PipeDoc doc = process(stream.getDocument(), stream.getCurrentNodeId(), ProcessConfiguration.getDefaultInstance(),
                stream.getMetadata().getContextParamsOrDefault("crawl_id", ""));
        return stream.toBuilder().setDocument(doc).build();
    }

    /** Observes one document at one node and returns it. */
    public PipeDoc process(PipeDoc doc, String nodeId, ProcessConfiguration config, String crawlId) {
        String node = nodeId == null || nodeId.isBlank() ? TERMINAL_NODE_ID : nodeId;
        String accountId = doc.getOwnership().getAccountId();
        transportTestCounter.increment(accountId, node, doc.getDocId());
        if (TERMINAL_NODE_ID.equals(node)) {
            terminalDocCapture.capture(accountId, doc);
        }
        if (config.containsConfigParams("_observe_rich") && !crawlId.isEmpty()) {
            richCollector.record(crawlId, node, doc.getDocId(), 0L);
        }
        LOG.debugf("Observed doc=%s account=%s node=%s crawl=%s", doc.getDocId(), accountId, node, crawlId);
        return doc;
    }
}
