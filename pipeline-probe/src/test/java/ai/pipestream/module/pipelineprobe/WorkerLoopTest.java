/*
 * Starts the sidecar with its worker loop on through a test profile and asks the mock engine to
 * serve 20 units. It then polls the mock engine's stats until all 20 are served, acked, successful
 * and marked as updated payloads.
 */
package ai.pipestream.module.pipelineprobe;

import io.quarkus.test.junit.QuarkusTest;
import io.quarkus.test.junit.QuarkusTestProfile;
import io.quarkus.test.junit.TestProfile;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import static io.restassured.RestAssured.given;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.equalTo;

/**
 * The module worker loop pulls the mock engine's units through the sidecar's own step and acks
 * them.
 */
@QuarkusTest
@TestProfile(WorkerLoopTest.LoopEnabled.class)
@Order(2)
class WorkerLoopTest {

    /**
     * The short no-work retry delays keep idle polling of the loop and the mock engine from
     * stretching the wait.
     */
    public static class LoopEnabled implements QuarkusTestProfile {
        @Override
        public Map<String, String> getConfigOverrides() {
            return Map.of("pipestream.module.worker-loop.enabled", "true",
                    "pipestream.module.worker-loop.no-work-retry-after", "200ms",
                    "pipestream.module.mock-engine.no-work-retry-after-ms", "100");
        }
    }

    @Test
    void loopProcessesAndAcksEveryServedUnit() {
        given().post("/mock-engine/run?count=20").then().statusCode(200);
        // Retries the whole assertion until the 20 units pass or 30 seconds run out.
        await().atMost(Duration.ofSeconds(30)).untilAsserted(() ->
                given().get("/mock-engine/stats").then()
                        .body("served", equalTo(20))
                        .body("acked", equalTo(20))
                        .body("byStatus.PROCESSING_STATUS_SUCCESS", equalTo(20))
                        .body("byDisposition.UPDATED_PAYLOAD", equalTo(20)));
    }
}
