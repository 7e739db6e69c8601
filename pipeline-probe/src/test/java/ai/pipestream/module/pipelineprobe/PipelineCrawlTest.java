/*
 * Runs pipeline crawls over the sidecar's PipelineCrawlerService gRPC stream and checks the
 * sequence of events each run emits. It also holds the static channel, crawl, assertSucceeded and
 * last that OpenSearchCrawlTest and SidecarBasicsTest reuse. PlatformStubsResource starts the
 * platform stubs process first, and a test can pause and resume it. The tests cover a tap-only
 * crawl, a parser-then-chunker crawl over gRPC intake with a Kafka edge, and a run that keeps
 * going after its gRPC caller cancels. That run is read back over the HTTP server-sent events
 * endpoint, listed, and a second run is cancelled while the stubs process is paused.
 */
package ai.pipestream.module.pipelineprobe;

import ai.pipestream.testing.harness.v1.E2EIntakeMode;
import ai.pipestream.testing.harness.v1.E2EStepOutcome;
import ai.pipestream.testing.harness.v1.E2ETransportType;
import ai.pipestream.testing.harness.v1.ObservationSnapshot;
import ai.pipestream.testing.harness.v1.PipelineCrawlerServiceGrpc;
import ai.pipestream.testing.harness.v1.PipelineSource;
import ai.pipestream.testing.harness.v1.PipelineStep;
import ai.pipestream.testing.harness.v1.RunPipelineCrawlRequest;
import ai.pipestream.testing.harness.v1.RunPipelineCrawlResponse;
import ai.pipestream.testing.harness.v1.SingleDocSourceConfig;

import io.grpc.Context;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.quarkus.test.common.QuarkusTestResource;
import io.quarkus.test.junit.QuarkusTest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import static io.restassured.RestAssured.given;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Single-document pipeline crawls against the platform stand-ins, and re-attaching to a run over
 * HTTP.
 */
@QuarkusTest
@QuarkusTestResource(PlatformStubsResource.class)
@Order(3)
class PipelineCrawlTest {

    /** The sidecar's test gRPC port; shared by the test classes, it reconnects across restarts. */
    static final ManagedChannel channel = ManagedChannelBuilder.forAddress("localhost", 19001).usePlaintext().build();

    /**
     * The blocking stub streams the events, and forEachRemaining collects them in arrival order
     * until the server completes. The 240 s deadline makes a hung run fail with a gRPC error
     * rather than block the test forever.
     */
    static List<RunPipelineCrawlResponse> crawl(RunPipelineCrawlRequest request) {
        List<RunPipelineCrawlResponse> events = new ArrayList<>();
        PipelineCrawlerServiceGrpc.newBlockingStub(channel).withDeadlineAfter(240, TimeUnit.SECONDS)
                .runPipelineCrawl(request).forEachRemaining(events::add);
        return events;
    }

    /** Asserts the run's phases in order, a SUCCESS summary and a cleanup with no FAILED step. */
    static void assertSucceeded(List<RunPipelineCrawlResponse> events) {
        // distinct keeps each step id at its first occurrence, so indexOf compares when phases
        // first appeared: [init, dispatch, running, running, summary, cleanup] gives dispatch 1
        // before summary 4.
        List<String> phases = events.stream().map(RunPipelineCrawlResponse::getStepId).distinct().toList();
        assertTrue(phases.containsAll(List.of("init", "dispatch", "running", "summary", "cleanup")), phases.toString());
        assertTrue(phases.indexOf("dispatch") < phases.indexOf("summary"), phases.toString());
        // No event of the run may be FAILED, whatever its step; the supplier lists every message
        // only when this fails.
        assertFalse(events.stream().anyMatch(e -> e.getOutcome() == E2EStepOutcome.E2E_STEP_OUTCOME_FAILED),
                () -> events.stream().map(RunPipelineCrawlResponse::getMessage).toList().toString());
        // Only the last summary and the last cleanup event decide the final outcomes.
        assertEquals(E2EStepOutcome.E2E_STEP_OUTCOME_SUCCESS, last(events, "summary").getOutcome());
        assertEquals(E2EStepOutcome.E2E_STEP_OUTCOME_SUCCESS, last(events, "cleanup").getOutcome());
    }

    static RunPipelineCrawlResponse last(List<RunPipelineCrawlResponse> events, String stepId) {
        // reduce((a, b) -> b) keeps the final matching event; orElseThrow fails the test when that
        // step never appeared.
        return events.stream().filter(e -> e.getStepId().equals(stepId)).reduce((a, b) -> b).orElseThrow();
    }

    @Test
    void tapOnlyCrawlOverHttpIntakeEndsWithTheDocsOutput() {
        // Sets only the source, with no steps and no single-doc config; the run must still end
        // with an output event for the final doc.
        List<RunPipelineCrawlResponse> events = crawl(RunPipelineCrawlRequest.newBuilder()
                .setSource(PipelineSource.PIPELINE_SOURCE_SINGLE_DOC).build());
        assertSucceeded(events);
        RunPipelineCrawlResponse output = last(events, "output");
        assertTrue(output.getMessage().startsWith("Final output for doc_id="), output.getMessage());
    }

    @Test
    void parserAndChunkerCrawlOverGrpcIntakeObservesEachStep() {
        List<RunPipelineCrawlResponse> events = crawl(RunPipelineCrawlRequest.newBuilder()
                .setSource(PipelineSource.PIPELINE_SOURCE_SINGLE_DOC)
                .setSingleDoc(SingleDocSourceConfig.newBuilder().setIntakeMode(E2EIntakeMode.E2E_INTAKE_MODE_GRPC))
                .addSteps(PipelineStep.PIPELINE_STEP_PARSER)
                .addSteps(PipelineStep.PIPELINE_STEP_CHUNKER)
                // The terminal step is no chain node: parser → chunker takes one transport.
                .addSteps(PipelineStep.PIPELINE_STEP_TESTING_SIDECAR)
                .addEdgeTransports(E2ETransportType.E2E_TRANSPORT_TYPE_KAFKA)
                .addObserveSteps(PipelineStep.PIPELINE_STEP_PARSER)
                .addObserveSteps(PipelineStep.PIPELINE_STEP_CHUNKER)
                .build());
        assertSucceeded(events);
        // Observations come from the last running event, one per observed step in the order
        // requested, each having seen the single doc once.
        List<ObservationSnapshot> observations = last(events, "running").getObservationsList();
        assertEquals(List.of(PipelineStep.PIPELINE_STEP_PARSER, PipelineStep.PIPELINE_STEP_CHUNKER),
                observations.stream().map(ObservationSnapshot::getStep).toList());
        observations.forEach(o -> assertEquals(1, o.getUniqueCount(), o.toString()));
        // The final doc carries the chunker's chunks.
        assertTrue(last(events, "output").getDetails().toString().contains("chunk"),
                () -> last(events, "output").getDetails().toString());
    }

    @Test
    void runOutlivesItsCallerAndIsReattachedListedAndCancelled() throws Exception {
        // Start a crawl and drop the gRPC stream after its first event.
        Context.CancellableContext caller = Context.current().withCancellation();
        // The blocking call runs inside a cancellable context, so cancelling that context
        // afterwards drops the stream. Only the first event is read, and the regex takes the run
        // id from it: "run_id=run-3fa9" gives "run-3fa9".
        String runId = caller.call(() -> {
            Iterator<RunPipelineCrawlResponse> it = PipelineCrawlerServiceGrpc.newBlockingStub(channel)
                    .runPipelineCrawl(RunPipelineCrawlRequest.newBuilder()
                            .setSource(PipelineSource.PIPELINE_SOURCE_SINGLE_DOC).build());
            Matcher m = Pattern.compile("run_id=(run-[0-9a-f]+)").matcher(it.next().getMessage());
            assertTrue(m.find());
            return m.group(1);
        });
        // Cancelling drops the caller's stream; the run itself has to carry on server-side.
        caller.cancel(null);

        // The replay begins with the run id and ends with a cleanup event, which shows the run
        // finished after its caller left.
        List<String> events = readEvents(runId);
        assertTrue(events.get(0).contains(runId), events.get(0));
        assertTrue(events.get(events.size() - 1).contains("\"stepId\":\"cleanup\""), events.toString());
        // The run is listed and TERMINAL, and an unknown run id answers 404.
        given().get("/test-sidecar/v1/pipeline-crawl/runs").then().statusCode(200).body("runId", hasItem(runId));
        given().get("/test-sidecar/v1/pipeline-crawl/runs/" + runId).then().statusCode(200).body("state", equalTo("TERMINAL"));
        given().get("/test-sidecar/v1/pipeline-crawl/runs/run-unknown").then().statusCode(404);

        // A run with a far-off polling deadline, cancelled while the platform does not answer.
        PlatformStubsResource.signal("STOP");
        // The finally block resumes the process even when an assertion fails, so later tests don't
        // meet a frozen platform.
        try {
            String longRun = startDetached(RunPipelineCrawlRequest.newBuilder()
                    .setSource(PipelineSource.PIPELINE_SOURCE_SINGLE_DOC).setPollingTimeoutSeconds(3600).build());
            // While the platform is paused the run is still RUNNING; the cancel is signalled, and
            // CONT lets the run notice it and end with an interrupted FAILED summary.
            given().get("/test-sidecar/v1/pipeline-crawl/runs/" + longRun).then().body("state", equalTo("RUNNING"));
            given().post("/test-sidecar/v1/pipeline-crawl/runs/" + longRun + "/cancel").then()
                    .statusCode(200).body("signalled", equalTo(true));
            PlatformStubsResource.signal("CONT");
            String summary = readEvents(longRun).stream()
                    .filter(e -> e.contains("\"stepId\":\"summary\"")).findFirst().orElseThrow();
            assertTrue(summary.contains("E2E_STEP_OUTCOME_FAILED") && summary.contains("interrupted"), summary);
        } finally {
            PlatformStubsResource.signal("CONT");
        }
    }

    /**
     * Same pattern as the test's first run, but the context is cancelled in finally, so the stream
     * is dropped even if reading the first event throws.
     */
    private static String startDetached(RunPipelineCrawlRequest request) throws Exception {
        Context.CancellableContext caller = Context.current().withCancellation();
        try {
            return caller.call(() -> {
                Matcher m = Pattern.compile("run_id=(run-[0-9a-f]+)")
                        .matcher(PipelineCrawlerServiceGrpc.newBlockingStub(channel).runPipelineCrawl(request).next().getMessage());
                assertTrue(m.find());
                return m.group(1);
            });
        } finally {
            caller.cancel(null);
        }
    }

    /** Reads a run's server-sent events to their end. */
    private static List<String> readEvents(String runId) throws Exception {
        // Reads the events endpoint over plain HttpClient as a stream; the loop only ends when the
        // server closes it, so this returns once the run is over.
        HttpResponse<java.io.InputStream> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:18081/test-sidecar/v1/pipeline-crawl/runs/" + runId + "/events")).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        assertEquals(200, response.statusCode());
        List<String> events = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.body()))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Only "data:" lines are kept, with their five-character prefix cut, so
                // "data:{...}" gives "{...}"; other SSE lines and blank separators are skipped.
                if (line.startsWith("data:")) {
                    events.add(line.substring(5));
                }
            }
        }
        return events;
    }
}
