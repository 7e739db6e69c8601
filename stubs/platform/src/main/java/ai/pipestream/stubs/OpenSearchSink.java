// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import ai.pipestream.data.module.v1.ProcessDataRequest;
import ai.pipestream.data.module.v1.ProcessDataResponse;
import ai.pipestream.data.module.v1.ProcessingOutcome;
import ai.pipestream.data.v1.LogEntry;
import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.data.v1.ProcessConfiguration;
import ai.pipestream.opensearch.v1.IndexPlan;
import ai.pipestream.opensearch.v1.IndexPlanStatus;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.ListValue;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.google.protobuf.util.JsonFormat;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;

/**
 * Stand-in for the opensearch-sink module: reads {@code opensearch_instance} and {@code plan_ids}
 * from the node config (json_config, where plan_ids is a list or a JSON array string, or
 * config_params, where it is a JSON array string), queues the document on each plan's indexing
 * stream for opensearch-manager to index, records the doc's receipt in the indexing ledger under
 * its crawl ({@code ServiceMetadata.crawl_id}), and answers SUCCESS with the doc. A missing or
 * unknown plan, a plan that is not READY or an unreachable queue fails the step with the reason.
 */
final class OpenSearchSink implements StepModule {

    private static final Logger LOG = Logger.getLogger(OpenSearchSink.class);

    private final OpenSearchPlanStub plans;
    private final IndexingQueue queue;
    private final IndexingLedgerStub ledger;

    OpenSearchSink(OpenSearchPlanStub plans, IndexingQueue queue, IndexingLedgerStub ledger) {
        this.plans = plans;
        this.queue = queue;
        this.ledger = ledger;
    }

    @Override
    public ProcessDataResponse process(ProcessDataRequest request) {
        ProcessConfiguration config = request.getConfig();
        String instance = setting(config, "opensearch_instance");
        List<String> planIds;
        try {
            planIds = planIds(config);
        } catch (IllegalArgumentException e) {
            return failure(e.getMessage());
        }
        if (planIds.isEmpty()) {
            return failure("plan_ids is required: the sink config must name at least one index plan");
        }
        if (instance.isBlank()) {
            return failure("opensearch_instance is required in the sink config");
        }
        PipeDoc doc = request.getDocument();
        if (doc.getDocId().isEmpty()) {
            return failure("document has no doc_id");
        }
        List<IndexPlan> targets = new ArrayList<>();
        for (String planId : planIds) {
            IndexPlan plan = plans.find(planId);
            if (plan == null) {
                return failure("unknown index plan '" + planId + "'");
            }
            if (plan.getStatus() != IndexPlanStatus.INDEX_PLAN_STATUS_READY) {
                return failure("index plan '" + planId + "' is " + plan.getStatus().name() + ": " + plan.getLastError());
            }
            targets.add(plan);
        }
        String crawlId = request.getMetadata().getCrawlId();
        String payload = Base64.getEncoder().encodeToString(doc.toByteArray());
        ledger.accept(crawlId, doc.getDocId(), planIds);
        List<String> queued = new ArrayList<>();
        for (IndexPlan plan : targets) {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("doc_id", doc.getDocId());
            fields.put("plan_id", plan.getId());
            fields.put("index_name", plan.getIndexName());
            fields.put("account_id", doc.getOwnership().getAccountId());
            fields.put("crawl_id", crawlId);
            fields.put("job_id", request.getMetadata().getStreamId());
            fields.put("payload", payload);
            try {
                queued.add(plan.getId() + "@" + queue.enqueue(plan.getId(), fields));
            } catch (RuntimeException e) {
                ledger.settle(crawlId, doc.getDocId(), plan.getId(), false);
                LOG.warnf("opensearch-sink: cannot queue doc %s for plan %s: %s", doc.getDocId(), plan.getId(), e.getMessage());
                return failure("indexing queue unavailable for plan '" + plan.getId() + "': " + e.getMessage());
            }
        }
        return ProcessDataResponse.newBuilder()
                .setOutcome(ProcessingOutcome.PROCESSING_OUTCOME_SUCCESS)
                .setOutputDoc(doc)
                .addLogEntries(LogEntry.newBuilder().setMessage("queued doc " + doc.getDocId() + " for indexing on "
                        + instance + ": " + queued))
                .build();
    }

    private static String setting(ProcessConfiguration config, String key) {
        Value v = config.getJsonConfig().getFieldsOrDefault(key, Value.getDefaultInstance());
        return v.hasStringValue() ? v.getStringValue().trim() : config.getConfigParamsOrDefault(key, "").trim();
    }

    /** plan_ids as a list value or a JSON array string. */
    static List<String> planIds(ProcessConfiguration config) {
        Value v = config.getJsonConfig().getFieldsOrDefault("plan_ids", Value.getDefaultInstance());
        ListValue list = v.hasListValue() ? v.getListValue() : null;
        String raw = v.hasStringValue() ? v.getStringValue().trim() : config.getConfigParamsOrDefault("plan_ids", "").trim();
        if (list == null && !raw.isEmpty()) {
            ListValue.Builder parsed = ListValue.newBuilder();
            try {
                JsonFormat.parser().merge(raw, parsed);
            } catch (InvalidProtocolBufferException e) {
                throw new IllegalArgumentException("plan_ids is not a JSON array of strings: " + raw);
            }
            list = parsed.build();
        }
        if (list == null) {
            return List.of();
        }
        return list.getValuesList().stream().map(Value::getStringValue).map(String::trim)
                .filter(s -> !s.isEmpty()).distinct().toList();
    }

    private static ProcessDataResponse failure(String message) {
        return ProcessDataResponse.newBuilder()
                .setOutcome(ProcessingOutcome.PROCESSING_OUTCOME_FAILURE)
                .addLogEntries(LogEntry.newBuilder().setMessage(message))
                .setErrorDetails(Struct.newBuilder()
                        .putFields("module", Value.newBuilder().setStringValue("opensearch-sink").build())
                        .putFields("error", Value.newBuilder().setStringValue(message).build()))
                .build();
    }
}
