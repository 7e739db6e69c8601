package ai.pipestream.module.pipelineprobe;

import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.data.v1.PipeStream;
import ai.pipestream.data.v1.SearchMetadata;
import ai.pipestream.data.v1.StreamMetadata;

import io.quarkus.test.junit.QuarkusTest;
import io.restassured.path.json.JsonPath;

import java.io.InputStream;
import java.time.Duration;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import static io.restassured.RestAssured.given;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The module test doors (/test-sidecar/v1/module-test): targets, corpus and raw runs, the door's
 * streaming ramp and the raw perf session, against the stand-in doors. The test profile adds a
 * target "offline" pointing at a closed port.
 */
@QuarkusTest
@Order(20)
class ModuleTestDoorsTest {

    private static final String BASE = "/test-sidecar/v1/module-test";
    private static final PipeDoc TEN_WORDS = PipeDoc.newBuilder().setDocId("raw-doc-1")
            .setSearchMetadata(SearchMetadata.newBuilder().setBody("one two three four five six seven eight nine ten"))
            .build();

    @Test
    void targetsListEveryModuleWithItsCorpus() {
        given().get(BASE + "/targets").then().statusCode(200)
                .body("chunker.baseUrl", equalTo("http://localhost:38002/modules/chunker"))
                .body("chunker.corpus", equalTo("chunker-input-court"))
                .body("chunker.corpusDocCount", equalTo(5))
                .body("parser.corpus", equalTo("sample-doc-types (raw files)"))
                .body("echo.baseUrl", equalTo("http://localhost:38002/modules/echo"))
                .body("echo.corpus", nullValue());
    }

    @Test
    void corpusRunsSendTheChosenDocOrAreRefused() throws Exception {
        String secondDocId;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("sample-data/chunker-input-court/doc_0002.pb.gz")) {
            secondDocId = PipeDoc.parseFrom(new GZIPInputStream(in).readAllBytes()).getDocId();
        }
        given().post(BASE + "/chunker/corpus?index=2").then().statusCode(200)
                .body("module", equalTo("chunker")).body("doc_id", equalTo(secondDocId))
                .body("success", equalTo(true)).body("after.chunk_count", greaterThan(0));
        given().post(BASE + "/parser/corpus").then().statusCode(200)
                .body("doc_id", startsWith("parser-perf:")).body("success", equalTo(true))
                .body("before.body_length", equalTo(0)).body("after.body_length", greaterThan(0));

        given().post(BASE + "/echo/corpus").then().statusCode(400).body("error", containsString("/echo/raw"));
        given().post(BASE + "/chunker/corpus?index=6").then().statusCode(404).body("error", containsString("index 6"));
        given().post(BASE + "/parser/corpus?index=99").then().statusCode(404).body("error", containsString("index 99"));
    }

    @Test
    void rawRunsTakeAPipeDocOrAWrappedPipeStream() {
        given().contentType("application/octet-stream").body(TEN_WORDS.toByteArray())
                .post(BASE + "/chunker/raw").then().statusCode(200)
                .body("doc_id", equalTo("raw-doc-1")).body("after.chunk_count", equalTo(1));
        PipeStream stream = PipeStream.newBuilder().setStreamId("raw-stream-1").setDocument(TEN_WORDS)
                .setMetadata(StreamMetadata.newBuilder().putContextParams("algorithm", "word")
                        .putContextParams("chunk_size", "4").putContextParams("chunk_overlap", "0"))
                .build();
        given().contentType("application/octet-stream").body(stream.toByteArray())
                .post(BASE + "/chunker/raw?kind=pipestream").then().statusCode(200)
                .body("stream_id", equalTo("raw-stream-1")).body("after.chunk_count", equalTo(3));
    }

    @Test
    void rawRunsRefuseEmptyOrUndecodableBodies() {
        byte[] garbage = {0x0A, (byte) 0xFF, 0x01};
        given().contentType("application/octet-stream").body(new byte[0])
                .post(BASE + "/chunker/raw").then().statusCode(400).body("error", containsString("empty body"));
        given().contentType("application/octet-stream").body(garbage)
                .post(BASE + "/chunker/raw").then().statusCode(400).body("error", containsString("did not decode as a pipedoc"));
        given().contentType("application/octet-stream").body(TEN_WORDS.toByteArray())
                .post(BASE + "/no-such-module/raw").then().statusCode(400).body("error", containsString("no-such-module"));
        given().contentType("application/octet-stream").body(TEN_WORDS.toByteArray())
                .post(BASE + "/offline/raw").then().statusCode(502).body("error", containsString("Could not reach"));
    }

    @Test
    void rampRelaysTheDoorsStateAndItsRefusals() {
        given().get(BASE + "/echo/ramp").then().statusCode(200)
                .body("module", equalTo("echo")).body("enabled", equalTo(false));
        given().contentType("application/json").body("{\"enabled\":true,\"rate_per_second\":25}")
                .post(BASE + "/echo/ramp").then().statusCode(200)
                .body("enabled", equalTo(true)).body("rate_per_second", equalTo(25));

        given().get(BASE + "/no-such-module/ramp").then().statusCode(400).body("error", containsString("no-such-module"));
        given().get(BASE + "/offline/ramp").then().statusCode(502).body("error", containsString("offline"));
    }

    @Test
    void chunkerPerfSessionMovesAndIsSteered() {
        given().post(BASE + "/chunker/perf/start?buffer=2").then().statusCode(200)
                .body("module", equalTo("chunker")).body("state", equalTo("running")).body("buffer", equalTo(2));
        await().atMost(Duration.ofSeconds(30)).untilAsserted(() -> given().get(BASE + "/perf/stats").then()
                .body("succeeded", greaterThan(5)).body("rate", greaterThan(0f)).body("failed", equalTo(0)));
        given().post(BASE + "/chunker/perf/start").then().statusCode(400).body("error", containsString("already running"));

        given().post(BASE + "/perf/ramp-up").then().statusCode(200).body("buffer", equalTo(4));
        given().post(BASE + "/perf/ramp-down").then().statusCode(200).body("buffer", equalTo(2));
        given().post(BASE + "/perf/ramp-down").then().statusCode(200).body("buffer", equalTo(1));
        given().post(BASE + "/perf/ramp-down").then().statusCode(200).body("buffer", equalTo(1));

        given().post(BASE + "/perf/pause").then().statusCode(200).body("state", equalTo("paused"));
        await().atMost(Duration.ofSeconds(10)).untilAsserted(() ->
                given().get(BASE + "/perf/stats").then().body("inFlight", equalTo(0)));
        long sent = stats().getLong("sent");
        await().pollDelay(Duration.ofMillis(500)).until(() -> true);
        assertEquals(sent, stats().getLong("sent"));
        given().post(BASE + "/perf/pause").then().statusCode(200).body("state", equalTo("running"));
        await().atMost(Duration.ofSeconds(10)).until(() -> stats().getLong("sent") > sent);

        JsonPath last = given().post(BASE + "/perf/stop").then().statusCode(200)
                .body("state", equalTo("stopped")).body("inFlight", equalTo(0)).extract().jsonPath();
        assertEquals(last.getLong("sent"), last.getLong("succeeded"));
        await().pollDelay(Duration.ofMillis(300)).until(() -> true);
        assertEquals(last.getLong("sent"), stats().getLong("sent"));
        assertEquals(last.getLong("elapsedMs"), stats().getLong("elapsedMs"));
    }

    @Test
    void sinkPerfSessionIndexesItsCorpusAndCleansUp() {
        given().post(BASE + "/opensearch-sink/perf/start?strategy=bogus").then().statusCode(400)
                .body("error", containsString("Unknown indexing strategy 'bogus'"));
        given().post(BASE + "/opensearch-sink/perf/start?buffer=4&strategy=nested").then().statusCode(200)
                .body("strategy", equalTo("nested"));
        await().atMost(Duration.ofSeconds(30)).untilAsserted(() -> given().get(BASE + "/perf/stats").then()
                .body("succeeded", greaterThan(5)).body("failed", equalTo(0)));
        given().post(BASE + "/perf/stop").then().statusCode(200).body("state", equalTo("stopped"));
        // Stopping cleans the scaffold up: the nested index it provisioned is gone.
        await().atMost(Duration.ofSeconds(20)).untilAsserted(() ->
                given().get("/test-sidecar/v1/indices?prefix=idx-perf-opensearch-sink-").then().statusCode(200)
                        .body("count", equalTo(0)));
        given().post(BASE + "/chunker/perf/start?buffer=0").then().statusCode(400).body("error", containsString("buffer"));
    }

    private static JsonPath stats() {
        return given().get(BASE + "/perf/stats").then().statusCode(200).extract().jsonPath();
    }
}
