/*
 * Exercises the OpenSearch indexing test endpoints end to end. setup creates or reuses an index
 * plan, and pushAndWait starts an asynchronous push of five embedder fixtures, then polls until
 * the job completes. The tests read the plan's Redis stream and DLQ state, look at the index
 * through the sidecar's index endpoints, and clean up. One test follows the normal path, one
 * pre-creates a conflicting side index so every write fails into the DLQ, and one checks how
 * cleanup, push and job lookups refuse bad input. Each test uses its own index name, so their
 * plans don't clash.
 */
package ai.pipestream.module.pipelineprobe;

import io.quarkus.test.junit.QuarkusTest;
import io.restassured.http.ContentType;
import io.restassured.path.json.JsonPath;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import static io.restassured.RestAssured.given;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.emptyOrNullString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The OpenSearch indexing tests ({@code /api/opensearch-indexing-tests}): plan setup, pushes of the
 * court-1000 fixtures through the opensearch-sink module, the plan's Redis streams and DLQ, and
 * cleanup.
 */
@QuarkusTest
@Order(10)
class OpenSearchIndexingTest {

    private static final String BASE = "/api/opensearch-indexing-tests";

    private static JsonPath setup(String indexName) {
        // Fails the test unless setup answers 200 with the same index name, a READY plan and two
        // vector sets; the JsonPath is returned for planId and vectorSetIds.
        return given().contentType(ContentType.JSON).body(Map.of("indexName", indexName))
                .post(BASE + "/setup").then().statusCode(200)
                .body("indexName", equalTo(indexName)).body("planStatus", equalTo("INDEX_PLAN_STATUS_READY"))
                .body("vectorSetIds", hasSize(2))
                .extract().jsonPath();
    }

    /** Starts a push of the embedder fixtures to the plan and waits for the job to finish. */
    private static JsonPath pushAndWait(String planId, int concurrency) {
        // Requests stage "embedder" with limit 5. The 202 response must echo the single plan, the
        // stage upper-cased to EMBEDDER and 5 requested, and it carries the jobId.
        String jobId = given().contentType(ContentType.JSON)
                .body(Map.of("stage", "embedder", "limit", 5, "concurrency", concurrency))
                .post(BASE + "/plans/" + planId + "/push").then().statusCode(202)
                .body("planIds", equalTo(List.of(planId))).body("stage", equalTo("EMBEDDER"))
                .body("totalRequested", equalTo(5))
                .extract().path("jobId");
        // Awaitility repeats the job GET until state is COMPLETED, failing after 30 s;
        // untilAsserted returns nothing, so a last GET fetches the job's counts.
        await().atMost(Duration.ofSeconds(30)).untilAsserted(() ->
                given().get(BASE + "/jobs/" + jobId).then().statusCode(200).body("state", equalTo("COMPLETED")));
        return given().get(BASE + "/jobs/" + jobId).then().extract().jsonPath();
    }

    @Test
    void setupPushStateAndCleanupOfAPlan() {
        JsonPath first = setup("idx-test-os-a");
        String planId = first.getString("planId");
        // Setup again converges on the same records.
        JsonPath again = setup("idx-test-os-a");
        assertEquals(planId, again.getString("planId"));
        assertEquals(first.getList("vectorSetIds"), again.getList("vectorSetIds"));
        // The plan list shows the SEPARATE_INDICES strategy for this plan, and its vector sets
        // equal those setup returned.
        given().get(BASE + "/plans").then().statusCode(200)
                .body("plans.find { it.id == '" + planId + "' }.indexName", equalTo("idx-test-os-a"))
                .body("plans.find { it.id == '" + planId + "' }.indexingStrategy", equalTo("SEPARATE_INDICES"))
                .body("plans.find { it.id == '" + planId + "' }.status", equalTo("INDEX_PLAN_STATUS_READY"))
                .body("plans.find { it.id == '" + planId + "' }.vectorSetIds", equalTo(first.getList("vectorSetIds")));

        // Concurrency 8: all five fixtures are sent and acked OK, and the job shows up in the job
        // list.
        JsonPath job = pushAndWait(planId, 8);
        assertEquals(5, job.getInt("sent"));
        assertEquals(5, job.getInt("ackedOk"));
        assertEquals(0, job.getInt("ackedFail"));
        given().get(BASE + "/jobs").then().statusCode(200).body("jobs.jobId", hasItem(job.getString("jobId")));

        // The manager's consumer drains the plan's stream into the index.
        await().atMost(Duration.ofSeconds(30)).untilAsserted(() -> {
            // The stream key is "pipestream:indexing:" plus the planId. An xlen of 5 with 0
            // pending means every entry was read and acked. Stream state and the index's document
            // count are retried together until both hold.
            given().get(BASE + "/plans/" + planId + "/state").then().statusCode(200)
                    .body("indexingStreamKey", equalTo("pipestream:indexing:" + planId))
                    .body("indexingXlen", equalTo(5)).body("pendingCount", equalTo(0)).body("dlqXlen", equalTo(0));
            given().get("/test-sidecar/v1/indices/idx-test-os-a/stats").then().body("documentCount", equalTo(5));
        });
        // The indexed document keeps its doc_id and records the planId in plan_id.
        given().get("/test-sidecar/v1/indices/idx-test-os-a/documents/court-1000-doc-1").then().statusCode(200)
                .body("doc_id", equalTo("court-1000-doc-1")).body("plan_id", equalTo(planId));
        given().get(BASE + "/plans/" + planId + "/dlq/recent").then().statusCode(200).body("count", equalTo(0));

        // Cleanup trims both streams and deletes this index; afterwards the indexing stream is
        // empty and the index is gone.
        given().post(BASE + "/plans/" + planId + "/cleanup").then().statusCode(200)
                .body("indexName", equalTo("idx-test-os-a"))
                .body("indexingTrimmed", equalTo(true)).body("dlqTrimmed", equalTo(true))
                .body("indexDeleted", equalTo(true));
        given().get(BASE + "/plans/" + planId + "/state").then().body("indexingXlen", equalTo(0));
        given().get("/test-sidecar/v1/indices/idx-test-os-a/exists").then().body("exists", equalTo(false));
    }

    @Test
    void failedWritesLandInTheDlqNewestFirst() {
        // A side index whose vector field is mapped with another dimension refuses every write.
        given().contentType(ContentType.JSON)
                .body(Map.of("indexName", "idx-test-os-dlq--sentence-10-3_minilm", "dimensions", 3, "fieldName", "vector"))
                .post("/test-sidecar/v1/indices").then().statusCode(200).body("success", equalTo(true));
        // The plan is set up after the side index exists, and the push uses concurrency 1 so docs
        // go one at a time, in order. ackedOk is 5 because the push is acked; the write failures
        // only show later, in the DLQ.
        String planId = setup("idx-test-os-dlq").getString("planId");
        assertEquals(5, pushAndWait(planId, 1).getInt("ackedOk"));

        // Waits until all five failed writes have reached the DLQ stream.
        await().atMost(Duration.ofSeconds(30)).untilAsserted(() ->
                given().get(BASE + "/plans/" + planId + "/state").then().body("dlqXlen", equalTo(5)));
        // limit=2 returns the two newest entries, each naming the plan, the index and a non-empty
        // failure reason.
        JsonPath dlq = given().get(BASE + "/plans/" + planId + "/dlq/recent?limit=2").then().statusCode(200)
                .body("count", equalTo(2))
                .body("entries[0].planId", equalTo(planId))
                .body("entries[0].indexName", equalTo("idx-test-os-dlq"))
                .body("entries[0].failureReason", not(emptyOrNullString()))
                .extract().jsonPath();
        // Newest first: one doc at a time, so the push's last doc heads the list.
        assertEquals("court-1000-doc-5", dlq.getString("entries[0].docId"));
        assertEquals("court-1000-doc-4", dlq.getString("entries[1].docId"));
        // A limit of 0 still yields one entry.
        given().get(BASE + "/plans/" + planId + "/dlq/recent?limit=0").then().body("count", equalTo(1));

        // Cleanup trims the DLQ back to length 0.
        given().post(BASE + "/plans/" + planId + "/cleanup").then().statusCode(200).body("dlqTrimmed", equalTo(true));
        given().get(BASE + "/plans/" + planId + "/state").then().body("dlqXlen", equalTo(0));
    }

    @Test
    void refusalsOfPushJobsAndCleanup() {
        // Cleanup never deletes an index outside the allow-list, but still trims the streams.
        String prodPlan = setup("prod-os-keep").getString("planId");
        // The index is kept, the skip reason names it, and the streams are trimmed all the same.
        given().post(BASE + "/plans/" + prodPlan + "/cleanup").then().statusCode(200)
                .body("indexDeleted", equalTo(false)).body("indexingTrimmed", equalTo(true))
                .body("indexDeleteSkippedReason", containsString("prod-os-keep"));
        given().get("/test-sidecar/v1/indices/prod-os-keep/exists").then().body("exists", equalTo(true));

        // Unknown plans give 404 naming the plan. A stage of "parser" or an empty planIds list
        // gives 400 with the reason, and an unknown job gives 404.
        given().post(BASE + "/plans/no-such-plan/cleanup").then().statusCode(404).body("error", containsString("no-such-plan"));
        given().contentType(ContentType.JSON).body(Map.of("stage", "parser"))
                .post(BASE + "/plans/" + prodPlan + "/push").then().statusCode(400).body("error", containsString("unknown stage"));
        given().contentType(ContentType.JSON).body(Map.of("planIds", List.of()))
                .post(BASE + "/plans/" + prodPlan + "/push").then().statusCode(400).body("error", containsString("planIds"));
        given().get(BASE + "/jobs/no-such-job").then().statusCode(404);

        // A push to an unknown plan runs, and the sink refuses every doc with the reason.
        JsonPath job = pushAndWait("no-such-plan", 8);
        // All five docs are nacked, and the job keeps the first nack's reason, which names the
        // unknown plan.
        assertEquals(5, job.getInt("ackedFail"));
        assertEquals(0, job.getInt("ackedOk"));
        org.hamcrest.MatcherAssert.assertThat(job.getString("firstNackReason"),
                containsString("unknown index plan 'no-such-plan'"));
    }
}
