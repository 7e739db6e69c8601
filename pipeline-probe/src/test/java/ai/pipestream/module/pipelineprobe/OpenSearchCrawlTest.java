/*
 * Runs single-document pipeline crawls that end in the OpenSearch sink, using the crawl helpers
 * from PipelineCrawlTest, and then checks through the sidecar's REST endpoints what each run left
 * behind. sinkCrawl builds the request from two flags. planOf takes the index plan id from the
 * init step's READY message, indexOf turns that id into its index name, and audit flattens a
 * cleanup event's details into strings. The three tests cover the default cleanup that drops plan
 * and index, retain_index keeping both, and skip_cleanup leaving resources that the crawl-runs
 * sweep first reports and then reaps.
 */
package ai.pipestream.module.pipelineprobe;

import ai.pipestream.module.pipelineprobe.pipelinecrawl.ActiveCrawlRegistry;
import ai.pipestream.testing.harness.v1.E2EStepOutcome;
import ai.pipestream.testing.harness.v1.PipelineSource;
import ai.pipestream.testing.harness.v1.PipelineStep;
import ai.pipestream.testing.harness.v1.RunPipelineCrawlRequest;
import ai.pipestream.testing.harness.v1.RunPipelineCrawlResponse;

import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import io.quarkus.test.junit.QuarkusTest;

import jakarta.inject.Inject;

import java.util.List;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import static ai.pipestream.module.pipelineprobe.PipelineCrawlTest.assertSucceeded;
import static ai.pipestream.module.pipelineprobe.PipelineCrawlTest.crawl;
import static ai.pipestream.module.pipelineprobe.PipelineCrawlTest.last;
import static io.restassured.RestAssured.given;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Pipeline crawls with the OpenSearch sink (plan READY wait, OS drain, plan cleanup or retention)
 * and the sweep of the resources crawls leave behind with {@code skip_cleanup}.
 */
@QuarkusTest
@Order(10)
class OpenSearchCrawlTest {

    private static final String PLANS = "/api/opensearch-indexing-tests/plans";
    /**
     * A GET on this path is the sweep's dry run (dry_run true) and a POST does the reaping
     * (dry_run false); both answer 200 with an audit list of strings.
     */
    private static final String SWEEP = "/test-sidecar/v1/cleanup/crawl-runs";

    /**
     * Registry of the crawls the sidecar counts as active; the sweep test adds and removes an
     * entry to make the sweep see a crawl in flight.
     */
    @Inject
    ActiveCrawlRegistry activeCrawls;

    /**
     * The sink is the only step. retainIndex keeps the plan and index after the run, and
     * skipCleanup skips the run's own cleanup so that the sweep has leftovers to find. crawl
     * blocks until the run's event stream ends.
     */
    private static List<RunPipelineCrawlResponse> sinkCrawl(boolean retainIndex, boolean skipCleanup) {
        return crawl(RunPipelineCrawlRequest.newBuilder()
                .setSource(PipelineSource.PIPELINE_SOURCE_SINGLE_DOC)
                .addSteps(PipelineStep.PIPELINE_STEP_OPENSEARCH_SINK)
                .setRetainIndex(retainIndex).setSkipCleanup(skipCleanup).build());
    }

    /** The run's index plan, named by its READY event. */
    private static String planOf(List<RunPipelineCrawlResponse> events) {
        // Only init events whose message ends in " READY" count; replaceAll keeps group 1, so
        // "Index plan plan-pipeline-crawl-abc READY" gives "plan-pipeline-crawl-abc". A message of
        // another shape comes back unchanged, and orElseThrow fails the test when no READY event
        // arrived.
        return events.stream().filter(e -> e.getStepId().equals("init") && e.getMessage().endsWith(" READY"))
                .map(e -> e.getMessage().replaceAll("^Index plan (\\S+) READY$", "$1")).findFirst().orElseThrow();
    }

    private static String indexOf(String plan) {
        // Drops the first five characters and prefixes "idx-": "plan-pipeline-crawl-abc" becomes
        // "idx-pipeline-crawl-abc", the key the drain's os_docs and the index endpoints use.
        return "idx-" + plan.substring("plan-".length());
    }

    private static List<String> audit(RunPipelineCrawlResponse cleanup) {
        // Keys are ignored and only the string values are kept, in the map's iteration order, so
        // callers test membership with contains and never positions.
        return cleanup.getDetails().getFieldsMap().values().stream().map(Value::getStringValue).toList();
    }

    @Test
    void sinkCrawlDrainsIndexedDocsAndDropsItsPlan() {
        // Both flags false: the run cleans up after itself, so its plan and index must be gone at
        // the end.
        List<RunPipelineCrawlResponse> events = sinkCrawl(false, false);
        assertSucceeded(events);
        String plan = planOf(events);

        // The last os-drain event must report one doc indexed and one found in OpenSearch;
        // receipts success and expected are both 1, and os_docs is keyed by this run's index name.
        RunPipelineCrawlResponse drain = last(events, "os-drain");
        assertEquals(E2EStepOutcome.E2E_STEP_OUTCOME_SUCCESS, drain.getOutcome(), drain.getMessage());
        assertTrue(drain.getMessage().contains(": 1 doc(s) indexed, 1 OS doc(s)"), drain.getMessage());
        Struct receipts = drain.getDetails().getFieldsOrThrow("receipts").getStructValue();
        assertEquals(1, receipts.getFieldsOrThrow("success").getNumberValue());
        assertEquals(1, receipts.getFieldsOrThrow("expected").getNumberValue());
        assertEquals(1, drain.getDetails().getFieldsOrThrow("os_docs").getStructValue()
                .getFieldsOrThrow(indexOf(plan)).getNumberValue());
        assertEquals(1, last(events, "summary").getDetails().getFieldsOrThrow("os_docs_indexed").getNumberValue());

        // The supplier builds the full audit text only when the assertion fails.
        assertTrue(audit(last(events, "cleanup")).contains("indexPlan " + plan + " deleted=true (indices dropped)"),
                () -> audit(last(events, "cleanup")).toString());
        // After cleanup the plan is no longer listed and its index no longer exists.
        given().get(PLANS).then().statusCode(200).body("plans.id", not(hasItem(plan)));
        given().get("/test-sidecar/v1/indices/" + indexOf(plan) + "/exists").then().body("exists", equalTo(false));
    }

    @Test
    void retainIndexKeepsThePlanAndItsIndexedDoc() {
        // retain_index set: cleanup still runs but keeps the plan, in READY state, with its one
        // indexed doc.
        List<RunPipelineCrawlResponse> events = sinkCrawl(true, false);
        assertSucceeded(events);
        String plan = planOf(events);
        assertTrue(last(events, "cleanup").getMessage().contains("index retained"), last(events, "cleanup").getMessage());
        assertTrue(audit(last(events, "cleanup")).contains("indexPlan " + plan + " RETAINED with its indices (retain_index)"));
        given().get(PLANS).then().body("plans.find { it.id == '" + plan + "' }.status", equalTo("INDEX_PLAN_STATUS_READY"));
        given().get("/test-sidecar/v1/indices/" + indexOf(plan) + "/stats").then().body("documentCount", equalTo(1));
        // The run ended with its cleanup, so a sweep finds nothing of it to reap.
        given().post(SWEEP).then().statusCode(200);
        // The retained plan survives the sweep.
        given().get(PLANS).then().body("plans.id", hasItem(plan));
    }

    @Test
    void sweepReportsThenReapsWhatSkippedCleanupLeft() {
        // skip_cleanup set: the plan, drive, graph and account stay behind for the sweep.
        List<RunPipelineCrawlResponse> events = sinkCrawl(false, true);
        assertSucceeded(events);
        String plan = planOf(events);
        // The account is what follows "plan-pipeline-crawl-": "plan-pipeline-crawl-abc" gives
        // "abc", which names the drive, graph and account in the sweep's audit lines.
        String account = plan.substring("plan-pipeline-crawl-".length());
        given().get(PLANS).then().body("plans.id", hasItem(plan));

        // While a crawl is running on the sidecar, neither the dry run nor the sweep touches anything.
        activeCrawls.register("crawl-in-flight");
        // The finally block unregisters even when an assertion fails; a leftover entry would make
        // every later sweep refuse.
        try {
            // The dry run returns exactly this one refusal line, and the POST also refuses, so the
            // plan stays listed.
            given().get(SWEEP).then().statusCode(200).body("audit", equalTo(List.of(
                    "sweep refused: crawl(s) currently active on this sidecar — retry when idle")));
            given().post(SWEEP).then().statusCode(200).body("audit[0]", org.hamcrest.Matchers.startsWith("sweep refused"));
            given().get(PLANS).then().body("plans.id", hasItem(plan));
        } finally {
            activeCrawls.unregister("crawl-in-flight");
        }

        // With no active crawl, the dry run lists what it would clean for this account but removes
        // nothing.
        given().get(SWEEP).then().statusCode(200).body("dry_run", equalTo(true))
                .body("audit", hasItem("would clean account " + account + ": 1 drive(s), datasources, graph pipeline-crawl-"
                        + account + ", account inactivation"));
        given().get(PLANS).then().body("plans.id", hasItem(plan));

        // The real sweep must report the plan, the account's default drive, the graph and the
        // account inactivation.
        List<String> audit = given().post(SWEEP).then().statusCode(200).body("dry_run", equalTo(false))
                .body("audit", hasItems("indexPlan " + plan + " deleted=true (indices dropped)",
                        "drive " + account + ":default deleted=true nodes=1",
                        "graph pipeline-crawl-" + account + " deleted=true versions=1",
                        "account " + account + " inactivated"))
                .extract().jsonPath().getList("audit", String.class);
        // No audit line may contain " FAILED", and the final line is a tally ending in " 0 failed
        // step(s)".
        assertFalse(audit.stream().anyMatch(a -> a.contains(" FAILED")), audit.toString());
        assertTrue(audit.get(audit.size() - 1).endsWith(" 0 failed step(s)"), audit.toString());
        given().get(PLANS).then().body("plans.id", not(hasItem(plan)));
        // A new dry run no longer mentions this account, so the POST left nothing of it to reap.
        given().get(SWEEP).then().body("audit", not(hasItem(org.hamcrest.Matchers.containsString(account))));
    }
}
