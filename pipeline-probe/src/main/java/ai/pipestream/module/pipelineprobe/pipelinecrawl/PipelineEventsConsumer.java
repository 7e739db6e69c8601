package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.data.v1.StepExecutionRecord;
import ai.pipestream.module.pipelineprobe.RichObservationCollector;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.UUID;

import org.eclipse.microprofile.reactive.messaging.Incoming;
import org.jboss.logging.Logger;

/**
 * Consumes {@link StepExecutionRecord} events from Kafka ({@code pipeline-events})
 * and attributes them to an active crawl.
 *
 * <p>A record is attributed only when its {@code crawl_id} belongs to an
 * active crawl and it carries a document id; anything else is dropped.</p>
 *
 * <p>Outcome mapping:</p>
 * <ul>
 *   <li>{@code disposition=REJECT} → {@link RichObservationCollector#recordReject}</li>
 *   <li>{@code disposition=NO_OP} → {@link RichObservationCollector#recordNoOp}</li>
 *   <li>{@code hasErrorInfo()} → {@link RichObservationCollector#recordError}</li>
 *   <li>else → {@link RichObservationCollector#record}</li>
 * </ul>
 */
@ApplicationScoped
public class PipelineEventsConsumer {

    private static final Logger LOG = Logger.getLogger(PipelineEventsConsumer.class);

    @Inject
    RichObservationCollector richCollector;

    @Inject
    ActiveCrawlRegistry activeCrawls;

    @Incoming("pipeline-events")
    public void onStepRecord(io.smallrye.reactive.messaging.kafka.Record<UUID, StepExecutionRecord> record) {
        StepExecutionRecord step = record.value();
        // A record with no value is dropped without logging.
        if (step == null) {
            return;
        }
        // The Kafka reader is shared across runs; only records whose
        // crawl_id matches an active crawl are attributed.
        String crawlId = step.getCrawlId();
        if (!activeCrawls.isActive(crawlId)) {
            return;
        }
        String docId = step.getDocumentId();
        // Protobuf string getters return "" for an unset field, so the empty check is what drops
        // records without a document id.
        if (docId == null || docId.isEmpty()) {
            return;
        }
        // Node "parser" is attributed as step "tap-parser".
        String stepName = "tap-" + step.getNodeId();
        String disposition = step.getDisposition();

        // Disposition is checked before error info, so a REJECT or NO_OP record that also has
        // error info is counted as reject or no-op, not error.
        if ("REJECT".equals(disposition)) {
            richCollector.recordReject(crawlId, stepName, docId, step.getDispositionReason());
        } else if ("NO_OP".equals(disposition)) {
            richCollector.recordNoOp(crawlId, stepName, docId);
        } else if (step.hasErrorInfo()) {
            richCollector.recordError(crawlId, stepName, docId,
                    step.getErrorInfo().getErrorMessage());
        } else {
            // Success is recorded with a duration of 0.
            richCollector.record(crawlId, stepName, docId, 0L);
        }
    }

}
