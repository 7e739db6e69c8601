/*
 * Checks the sidecar's plain endpoints (bundled samples, sample-data descriptors and the
 * last-error record), the mock engine's work stream, and how the crawl service rejects bad
 * requests. Crawl and work calls reuse PipelineCrawlTest.channel. The mock engine test needs a
 * strict order: reset, queue three units, run three hello, unit, ack and confirm rounds on fresh
 * streams, and see NO_WORK on a fourth stream. Then the stats must count three served and acked,
 * and a last reset zeroes them.
 */
package ai.pipestream.module.pipelineprobe;

import ai.pipestream.data.v1.PipeStream;
import ai.pipestream.module.work.v1.Hello;
import ai.pipestream.module.work.v1.ModuleWorkServiceGrpc;
import ai.pipestream.module.work.v1.ProcessingStatus;
import ai.pipestream.module.work.v1.WorkAck;
import ai.pipestream.module.work.v1.WorkRequest;
import ai.pipestream.module.work.v1.WorkResponse;
import ai.pipestream.testing.harness.v1.E2EStepOutcome;
import ai.pipestream.testing.harness.v1.E2ETransportType;
import ai.pipestream.testing.harness.v1.PipelineCrawlerServiceGrpc;
import ai.pipestream.testing.harness.v1.PipelineSource;
import ai.pipestream.testing.harness.v1.PipelineStep;
import ai.pipestream.testing.harness.v1.RunPipelineCrawlRequest;
import ai.pipestream.testing.harness.v1.RunPipelineCrawlResponse;

import io.grpc.stub.StreamObserver;
import io.quarkus.test.junit.QuarkusTest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import static io.restassured.RestAssured.given;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sidecar basics (samples, last error, sample data), the mock engine over HTTP and gRPC, and the
 * pipeline crawl's request checks, through the application as Quarkus joins it.
 */
@QuarkusTest
@Order(1)
class SidecarBasicsTest {

    @Test
    void samplesListEveryBundledDocument() {
        // The bundled list includes sample_note.txt as text/plain of 150 bytes.
        given().get("/test-sidecar/v1/samples").then().statusCode(200)
                .body("name", hasItem("attn_all_you_need_1706.03762v7.pdf"))
                .body("find { it.name == 'sample_note.txt' }.mime_type", equalTo("text/plain"))
                .body("find { it.name == 'sample_note.txt' }.size_bytes", equalTo(150));
    }

    @Test
    void sampleDataDescriptorsByStage() {
        // The chunker stage's descriptor names its artifact and five source docs; an unknown stage
        // answers 404 with a body naming it.
        given().get("/sample-data/v1").then().statusCode(200)
                .body("stage", hasItem("chunker"));
        given().get("/sample-data/v1/stage/chunker").then().statusCode(200)
                .body("artifactId", equalTo("chunker-input-court"))
                .body("sourceDocCount", equalTo(5));
        given().get("/sample-data/v1/stage/no-such-stage").then().statusCode(404)
                .body(containsString("no-such-stage"));
    }

    @Test
    void badCrawlRequestsFailWithTheirReasonAndAreRecorded() {
        // Assumes no error has been recorded yet in this application instance; the first bad
        // request below then becomes the last error.
        given().get("/test-sidecar/v1/debug/last-error").then().statusCode(200)
                .body("message", equalTo("No errors recorded"));
        // A default request sets no source and must fail with that reason, which is then recorded
        // as the last error.
        assertFailedSummary(RunPipelineCrawlRequest.getDefaultInstance(), "PipelineSource is required");
        given().get("/test-sidecar/v1/debug/last-error").then().statusCode(200)
                .body("message", containsString("PipelineSource is required"));
        // A JDBC source without its jdbc config fails the same way.
        assertFailedSummary(RunPipelineCrawlRequest.newBuilder()
                .setSource(PipelineSource.PIPELINE_SOURCE_JDBC).build(), "requires source_config.jdbc");
        // Three edge transports against a single chunker step are rejected, and the summary names
        // edge_transports.
        assertFailedSummary(RunPipelineCrawlRequest.newBuilder()
                .setSource(PipelineSource.PIPELINE_SOURCE_SINGLE_DOC)
                .addSteps(PipelineStep.PIPELINE_STEP_CHUNKER)
                .addEdgeTransports(E2ETransportType.E2E_TRANSPORT_TYPE_KAFKA)
                .addEdgeTransports(E2ETransportType.E2E_TRANSPORT_TYPE_KAFKA)
                .addEdgeTransports(E2ETransportType.E2E_TRANSPORT_TYPE_KAFKA).build(), "edge_transports");
    }

    /**
     * The whole stream is collected under a 30 s deadline. Rejection arrives as a final FAILED
     * summary event carrying the reason, not as a gRPC error, which would make forEachRemaining
     * throw.
     */
    private static void assertFailedSummary(RunPipelineCrawlRequest request, String reason) {
        List<RunPipelineCrawlResponse> events = new ArrayList<>();
        PipelineCrawlerServiceGrpc.newBlockingStub(PipelineCrawlTest.channel).withDeadlineAfter(30, TimeUnit.SECONDS)
                .runPipelineCrawl(request).forEachRemaining(events::add);
        RunPipelineCrawlResponse last = events.get(events.size() - 1);
        assertEquals("summary", last.getStepId());
        assertEquals(E2EStepOutcome.E2E_STEP_OUTCOME_FAILED, last.getOutcome());
        assertTrue(last.getMessage().contains(reason), last.getMessage());
    }

    @Test
    void mockEngineServesUnitsThenNoWorkAndCountsAcks() throws Exception {
        // Reset clears earlier counts, then three work units are queued for the rounds below.
        given().post("/mock-engine/reset").then().statusCode(200);
        given().post("/mock-engine/run?count=3").then().statusCode(200);
        for (int i = 0; i < 3; i++) {
            // Each round opens a new stream with its own queue, so responses from one round can't
            // leak into the next.
            LinkedBlockingQueue<WorkResponse> responses = new LinkedBlockingQueue<>();
            StreamObserver<WorkRequest> requests = openWork(responses);
            // The hello comes first, and the engine answers it with a work unit; poll waits up to
            // 10 s.
            requests.onNext(hello());
            WorkResponse unit = responses.poll(10, TimeUnit.SECONDS);
            assertEquals(WorkResponse.PayloadCase.WORK_UNIT, unit.getPayloadCase());
            // The unit's payload is a packed PipeStream whose doc id starts with "mock-doc-".
            PipeStream stream = unit.getWorkUnit().getPayload().unpack(PipeStream.class);
            assertTrue(stream.getDocument().getDocId().startsWith("mock-doc-"));
            // Acks the unit by its id with SUCCESS; the engine confirms with the same id.
            requests.onNext(WorkRequest.newBuilder().setAck(WorkAck.newBuilder()
                    .setWorkUnitId(unit.getWorkUnit().getWorkUnitId())
                    .setStatus(ProcessingStatus.PROCESSING_STATUS_SUCCESS)).build());
            WorkResponse confirmed = responses.poll(10, TimeUnit.SECONDS);
            assertEquals(unit.getWorkUnit().getWorkUnitId(), confirmed.getAckConfirmed().getWorkUnitId());
            // Closes the client side before the next round opens a new stream.
            requests.onCompleted();
        }
        // With all three units served, a fourth stream's hello gets NO_WORK.
        LinkedBlockingQueue<WorkResponse> responses = new LinkedBlockingQueue<>();
        StreamObserver<WorkRequest> requests = openWork(responses);
        requests.onNext(hello());
        assertEquals(WorkResponse.PayloadCase.NO_WORK, responses.poll(10, TimeUnit.SECONDS).getPayloadCase());
        requests.onCompleted();

        // All three served units were acked with SUCCESS; the acks set no result, which counts as
        // RESULT_NOT_SET.
        given().get("/mock-engine/stats").then().statusCode(200)
                .body("served", equalTo(3)).body("acked", equalTo(3))
                .body("byStatus.PROCESSING_STATUS_SUCCESS", equalTo(3))
                .body("byDisposition.RESULT_NOT_SET", equalTo(3));
        // The last reset leaves zero counts, so the mock engine starts clean for others.
        given().post("/mock-engine/reset").then().statusCode(200);
        given().get("/mock-engine/stats").then().body("served", equalTo(0)).body("acked", equalTo(0));
    }

    private static WorkRequest hello() {
        return WorkRequest.newBuilder().setHello(Hello.newBuilder()
                .setModuleId("test-module").setInstanceId("test-1")).build();
    }

    private static StreamObserver<WorkRequest> openWork(LinkedBlockingQueue<WorkResponse> responses) {
        // Uses the async stub and queues every response for the test to poll; errors and
        // completion are ignored, so a failed stream shows up only as a poll timeout.
        return ModuleWorkServiceGrpc.newStub(PipelineCrawlTest.channel).work(new StreamObserver<>() {
            @Override
            public void onNext(WorkResponse value) {
                responses.add(value);
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onCompleted() {
            }
        });
    }
}
