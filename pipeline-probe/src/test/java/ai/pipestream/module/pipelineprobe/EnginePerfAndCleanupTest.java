package ai.pipestream.module.pipelineprobe;

import ai.pipestream.config.v1.GraphNode;
import ai.pipestream.config.v1.NodeType;
import ai.pipestream.config.v1.PipelineGraph;
import ai.pipestream.engine.v1.CreateAndActivateGraphRequest;
import ai.pipestream.engine.v1.PipelineGraphServiceGrpc;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.quarkus.test.junit.QuarkusTest;

import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import static io.restassured.RestAssured.given;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.not;

/**
 * The engine-path perf session (docs through connector intake, progress from the engine's step
 * records on Kafka) and the test-graph cleanup (Consul KV scan, engine deletes, lease release).
 */
@QuarkusTest
@Order(20)
class EnginePerfAndCleanupTest {

    private static final String PERF = "/test-sidecar/v1/module-test";
    private static final String CLEANUP = "/test-sidecar/v1/cleanup/test-graphs";
    private static final String KV = "http://localhost:38002/v1/kv/pipestream/node-topics/";

    @Test
    void enginePerfStreamsDocsThroughIntakeUntilDrained() {
        given().post(PERF + "/chunker/engine-perf/start?docs=5").then().statusCode(200)
                .body("running", equalTo(true)).body("module", equalTo("chunker")).body("requested", equalTo(5));
        given().post(PERF + "/chunker/engine-perf/start?docs=5").then().statusCode(400)
                .body("error", containsString("already running"));
        await().atMost(Duration.ofSeconds(60)).untilAsserted(() -> given().get(PERF + "/engine-perf/status").then()
                .body("uploadedOk", equalTo(5)).body("uploadFailed", equalTo(0))
                .body("publishDone", equalTo(true)).body("drained", equalTo(true)));
        given().get(PERF + "/engine-perf/status").then().body("processed", equalTo(5))
                .body("errors", equalTo(0)).body("backlog", equalTo(0));
        given().post(PERF + "/engine-perf/stop").then().statusCode(200).body("running", equalTo(false));
        given().post(PERF + "/echo/engine-perf/start").then().statusCode(400)
                .body("error", containsString("No corpus dataset feeds module 'echo'"));
    }

    @Test
    void testGraphsAreListedDeletedAndTheirLeasesReleased() {
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String graphId = "e2e-test-graph-" + suffix;
        String keepId = "customer-graph-" + suffix;
        ManagedChannel channel = ManagedChannelBuilder.forAddress("localhost", 38001).usePlaintext().build();
        try {
            var engine = PipelineGraphServiceGrpc.newBlockingStub(channel);
            for (String id : new String[] {graphId, keepId}) {
                engine.createAndActivateGraph(CreateAndActivateGraphRequest.newBuilder().setCreatedBy("cleanup-test")
                        .setGraph(PipelineGraph.newBuilder().setGraphId(id).setClusterId(cluster(id, suffix))
                                .addNodes(GraphNode.newBuilder().setNodeId("echo").setModuleId("echo")
                                        .setNodeType(NodeType.NODE_TYPE_PROCESSOR)))
                        .build());
            }
        } finally {
            channel.shutdownNow();
        }
        // A lease left behind by a test graph the engine no longer has.
        String orphan = KV + "e2e-test-orphan-" + suffix + ".e2e-test-gone-" + suffix + ".echo/lease";
        given().body("{}").put(orphan).then().statusCode(200);

        given().get(CLEANUP).then().statusCode(200)
                .body("graph_ids", hasItems(graphId, "e2e-test-gone-" + suffix))
                .body("graph_ids", not(hasItem(keepId)));
        given().post(CLEANUP).then().statusCode(200)
                .body("deleted", hasItem(graphId))
                .body("failed.find { it.graph_id == 'e2e-test-gone-%s' }.reason".formatted(suffix), equalTo("deletedCount=0"))
                .body("leases_released_clusters", greaterThanOrEqualTo(1));
        given().get(CLEANUP).then().statusCode(200).body("count", equalTo(0));
        String prefix = "pipestream/node-topics/";
        given().get(KV + "?keys").then().statusCode(200)
                .body("$", not(hasItem(orphan.substring(orphan.indexOf(prefix)))))
                .body("$", not(hasItem(prefix + cluster(graphId, suffix) + "." + graphId + ".echo/lease")))
                .body("$", hasItem(prefix + cluster(keepId, suffix) + "." + keepId + ".echo/lease"));
    }

    private static String cluster(String graphId, String suffix) {
        return (graphId.startsWith("e2e-test-") ? "e2e-test-cluster-" : "customer-cluster-") + suffix;
    }
}
