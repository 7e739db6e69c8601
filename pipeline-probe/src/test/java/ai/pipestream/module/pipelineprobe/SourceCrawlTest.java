/*
 * Tests the sidecar's database seed and its pipeline crawls against a live Postgres on
 * localhost:5432 and the S3 connector. The seed test compares table counts with counts taken from
 * the bundled seed files, then drops, marks and half-empties the database, calling the seed
 * service's startup observer by reflection after each change. The crawl tests build a
 * RunPipelineCrawlRequest and run it through PipelineCrawlTest's crawl helper. They then read the
 * streamed responses by phase name ("dispatch", "running", "summary") with last. The JDBC helpers
 * open a new connection for each query because the seed test drops and recreates the database
 * between queries.
 */
package ai.pipestream.module.pipelineprobe;

import ai.pipestream.connector.s3.v1.S3ConnectorControlServiceGrpc;
import ai.pipestream.connector.s3.v1.UploadTestFileRequest;
import ai.pipestream.module.pipelineprobe.seed.CourtListenerSeedService;
import ai.pipestream.testing.harness.v1.E2EStepOutcome;
import ai.pipestream.testing.harness.v1.JdbcSourceConfig;
import ai.pipestream.testing.harness.v1.ObservationSnapshot;
import ai.pipestream.testing.harness.v1.PipelineSource;
import ai.pipestream.testing.harness.v1.PipelineStep;
import ai.pipestream.testing.harness.v1.RunPipelineCrawlRequest;
import ai.pipestream.testing.harness.v1.RunPipelineCrawlResponse;
import ai.pipestream.testing.harness.v1.S3SourceConfig;

import com.google.protobuf.ByteString;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.quarkus.runtime.StartupEvent;
import io.quarkus.test.junit.QuarkusTest;

import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import static io.restassured.RestAssured.given;
import static ai.pipestream.module.pipelineprobe.PipelineCrawlTest.assertSucceeded;
import static ai.pipestream.module.pipelineprobe.PipelineCrawlTest.crawl;
import static ai.pipestream.module.pipelineprobe.PipelineCrawlTest.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The CourtListener seed, and pipeline crawls from the JDBC (over the seeded database) and S3
 * sources, with the Kafka {@code pipeline-events} records of the engine in their observations.
 */
@QuarkusTest
@Order(30)
class SourceCrawlTest {

    /**
     * Database the seed service fills; the seed test drops it by this same name through the
     * postgres database, so the two must stay in step.
     */
    private static final String DB_URL = "jdbc:postgresql://localhost:5432/courtlistener_test";

    /**
     * startSeed unwraps this bean's client proxy so that the private startup observer runs on the
     * bean instance itself.
     */
    @Inject
    CourtListenerSeedService seed;

    @Test
    void seedCreatesAndFillsTheDatabaseOnceAndSkipsWhenSeeded() throws Exception {
        // Expected rows from the seed files themselves.
        List<String> opinions = resourceLines("opinions_1000.jsonl");
        // Several opinions can share a cluster, so the expected cluster rows are the distinct
        // cluster_id values; for example, 1000 lines with 950 distinct ids expect 950 rows.
        long clusters = opinions.stream().map(l -> field(l, "cluster_id")).distinct().count();
        // Courts and dockets expect one row per CSV line minus the header line; resourceLines
        // drops blank lines, so a trailing newline adds no row; the order matches counts().
        List<Long> expected = List.of((long) resourceLines("courts.csv").size() - 1,
                (long) resourceLines("dockets.csv").size() - 1, clusters, (long) opinions.size());
        // Before any change, the sidecar's own start is expected to have seeded the database
        // already.
        assertEquals(expected, counts());

        // A start without the database creates and fills it.
        try (Connection admin = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "pipeline", "password")) {
            // FORCE ends other sessions on the database so the drop is not refused; the drop runs
            // from the postgres database because a database cannot be dropped over a connection to
            // itself.
            admin.createStatement().execute("DROP DATABASE courtlistener_test WITH (FORCE)");
        }
        // With no database at all, the seed must create it and load all four tables.
        startSeed();
        assertEquals(expected, counts());
        try (Connection db = DriverManager.getConnection(DB_URL, "pipeline", "password");
             Statement st = db.createStatement()) {
            // Joins the first opinion line's row through its cluster and docket; the third column
            // is a boolean comparison, and the opinion id goes into the SQL as the raw JSON
            // number.
            try (ResultSet rs = st.executeQuery("SELECT oc.case_name, o.author_str, oc.date_modified = oc.date_filed "
                    + "FROM opinions o JOIN opinion_clusters oc ON oc.id = o.cluster_id JOIN dockets d ON d.id = oc.docket_id "
                    + "WHERE o.id = " + field(opinions.get(0), "opinion_id"))) {
                // A missing row means the first opinion was not loaded or lost its cluster or
                // docket link.
                assertTrue(rs.next());
                assertEquals(field(opinions.get(0), "case_name"), rs.getString(1));
                assertEquals(field(opinions.get(0), "author"), rs.getString(2));
                // The seed is expected to write date_modified equal to date_filed.
                assertTrue(rs.getBoolean(3));
            }

            // Seeded: the next start leaves the data alone (marked rows keep their mark).
            st.execute("UPDATE opinion_clusters SET disposition = 'seed-marker'");
            // A start over seeded data must not reload it; if it reloaded, the marker set just
            // before would be gone from the clusters.
            startSeed();
            assertEquals(expected, counts());
            // Every cluster still carries the marker, so none was deleted and reinserted.
            assertEquals(clusters, count(st, "SELECT count(*) FROM opinion_clusters WHERE disposition = 'seed-marker'"));

            // Courts and dockets without opinion clusters do not count as seeded: the next start
            // starts over from clean tables and loads everything again.
            st.execute("DELETE FROM opinions; DELETE FROM opinion_clusters");
            // Here only courts and dockets remain, so the seed must clear them and reload
            // everything; appending instead would make the court and docket counts double.
            startSeed();
            assertEquals(expected, counts());
            // The reloaded clusters come from the seed files with disposition null, so zero marked
            // rows shows the clusters were reloaded rather than kept.
            assertEquals(0, count(st, "SELECT count(*) FROM opinion_clusters WHERE disposition IS NOT NULL"));
        }
    }

    @Test
    void jdbcCrawlOverTheSeededDatabaseClosesItsLedgerAtEveryStage() throws Exception {
        // Taken from the database before the crawl: only opinions with non-empty plain_text are
        // expected to be dispatched.
        long rows = opinionsWithText();
        List<RunPipelineCrawlResponse> events = crawl(RunPipelineCrawlRequest.newBuilder()
                .setSource(PipelineSource.PIPELINE_SOURCE_JDBC)
                .setJdbc(JdbcSourceConfig.getDefaultInstance())
                .addSteps(PipelineStep.PIPELINE_STEP_CHUNKER)
                .addObserveSteps(PipelineStep.PIPELINE_STEP_CHUNKER)
                .build());
        assertSucceeded(events);
        RunPipelineCrawlResponse running = last(events, "running");
        // The dispatched count is part of the prefix, so a crawl that skips or repeats rows fails
        // here.
        assertTrue(running.getMessage().startsWith("Pipeline complete: dispatched " + rows + ", every stage covered"),
                running.getMessage());
        // The summary's dispatched_docs is a protobuf Struct number (a double), cast to long for
        // the comparison.
        assertEquals(rows, (long) last(events, "summary").getDetails().getFieldsOrThrow("dispatched_docs").getNumberValue());

        // Index 0 is the chunker because it is the only observed step.
        ObservationSnapshot chunker = running.getObservations(0);
        assertEquals(PipelineStep.PIPELINE_STEP_CHUNKER, chunker.getStep());
        // Unique and expected counts both equal the row count, and the drained input shows the
        // stage's ledger closed with nothing left pending.
        assertEquals(rows, chunker.getUniqueCount(), chunker::toString);
        assertEquals(rows, chunker.getExpectedCount(), chunker::toString);
        assertTrue(chunker.getInputDrained(), chunker::toString);
    }

    @Test
    void maxDocumentsCapsTheJdbcCrawl() {
        // maxDocuments 3 caps the crawl; the request asks for no observations.
        List<RunPipelineCrawlResponse> events = crawl(RunPipelineCrawlRequest.newBuilder()
                .setSource(PipelineSource.PIPELINE_SOURCE_JDBC)
                .setJdbc(JdbcSourceConfig.newBuilder().setMaxDocuments(3))
                // Only the terminal step requested: still the tap-only graph.
                .addSteps(PipelineStep.PIPELINE_STEP_TESTING_SIDECAR)
                .build());
        assertSucceeded(events);
        // The comma after 3 in the prefix keeps a count such as 30 from passing.
        assertTrue(last(events, "running").getMessage().startsWith("Pipeline complete: dispatched 3,"),
                last(events, "running").getMessage());
        assertEquals(3, (int) last(events, "summary").getDetails().getFieldsOrThrow("dispatched_docs").getNumberValue());
    }

    @Test
    void s3CrawlHydratesTheSamplesDrainsOnConnectorStatusAndObservesKafkaStepRecords() {
        // Counts the sidecar's sample documents over REST; hydrateSampleData is expected to upload
        // each of them under the new prefix.
        int samples = given().get("/test-sidecar/v1/samples").then().statusCode(200).extract().jsonPath().getList("$").size();
        // A random prefix per run keeps objects from earlier runs out of the crawl and its counts.
        List<RunPipelineCrawlResponse> events = crawl(RunPipelineCrawlRequest.newBuilder()
                .setSource(PipelineSource.PIPELINE_SOURCE_S3)
                .setS3(S3SourceConfig.newBuilder().setBucket("sidecar-tests")
                        .setPrefix("run-" + UUID.randomUUID()).setHydrateSampleData(true))
                .addSteps(PipelineStep.PIPELINE_STEP_CHUNKER)
                .addObserveSteps(PipelineStep.PIPELINE_STEP_PARSER)
                .build());
        assertSucceeded(events);
        // The dispatch phase reports the hydrated count at the end of its message.
        assertTrue(last(events, "dispatch").getMessage().endsWith("(hydrated " + samples + " docs)"),
                last(events, "dispatch").getMessage());
        RunPipelineCrawlResponse running = last(events, "running");
        // The run counts as drained when the connector's dispatched count equals the terminal
        // count and none were rejected.
        assertTrue(running.getMessage().startsWith("S3 crawl drained: connector dispatched " + samples + " → "
                + samples + " at terminal + 0 rejected"), running.getMessage());
        ObservationSnapshot parser = running.getObservations(0);
        assertEquals(PipelineStep.PIPELINE_STEP_PARSER, parser.getStep());
        // Each sample counts once as unique; the duplicate count below comes from the engine's
        // step records.
        assertEquals(samples, parser.getUniqueCount(), parser::toString);
        // The sidecar's own tap-parser step records each doc once. The engine's step record of
        // the parser node, read from pipeline-events, lands in the same observation ("tap-" + node
        // id, keyed by the crawl id) for the same doc, so each doc shows up once more, as a
        // duplicate; without the Kafka consumer the count stays 0. The connector-status gate's
        // settle ticks give the records time to arrive before the final snapshot.
        assertEquals(samples, parser.getDuplicateCount(), parser::toString);
        assertEquals(samples, (int) last(events, "summary").getDetails().getFieldsOrThrow("dispatched_docs").getNumberValue());
    }

    @Test
    void aModuleFailureFromPipelineEventsShowsAsTheStepsError() {
        // A file the parser finds no text in, alone under its prefix: the doc never reaches the
        // terminal node, so the run ends at its deadline with the engine's error in the observation.
        String prefix = "fail-" + UUID.randomUUID();
        // Plaintext gRPC channel to the S3 connector control service, used only for the upload and
        // shut down in finally even if the upload throws.
        ManagedChannel stubs = ManagedChannelBuilder.forAddress("localhost", 38001).usePlaintext().build();
        try {
            // Eight bytes of binary with a generic content type; a false success flag stops the
            // test before it crawls.
            assertTrue(S3ConnectorControlServiceGrpc.newBlockingStub(stubs).uploadTestFile(UploadTestFileRequest.newBuilder()
                    .setBucket("sidecar-tests").setKey(prefix + "/blank.bin").setContentType("application/octet-stream")
                    .setContent(ByteString.copyFrom(new byte[] {0, 1, 2, 3, 0, 1, 2, 3})).build()).getSuccess());
        } finally {
            stubs.shutdownNow();
        }
        // The 10-second polling timeout bounds the wait for a doc that never reaches the terminal
        // node.
        List<RunPipelineCrawlResponse> events = crawl(RunPipelineCrawlRequest.newBuilder()
                .setSource(PipelineSource.PIPELINE_SOURCE_S3)
                .setS3(S3SourceConfig.newBuilder().setBucket("sidecar-tests").setPrefix(prefix))
                .addSteps(PipelineStep.PIPELINE_STEP_PARSER)
                .addObserveSteps(PipelineStep.PIPELINE_STEP_PARSER)
                .setPollingTimeoutSeconds(10)
                .build());
        RunPipelineCrawlResponse running = last(events, "running");
        // The deadline is reached without the doc, so the running phase ends FAILED.
        assertEquals(E2EStepOutcome.E2E_STEP_OUTCOME_FAILED, running.getOutcome(), running.getMessage());
        ObservationSnapshot parser = running.getObservations(0);
        assertEquals(PipelineStep.PIPELINE_STEP_PARSER, parser.getStep());
        // One doc was uploaded, so exactly one error is expected.
        assertEquals(1, parser.getErrorCount(), parser::toString);
        // The engine's error message names the uploaded file's key.
        assertTrue(parser.getLastErrorMessage().contains("no text found in binary blob blank.bin"), parser::toString);
    }

    /** Runs the seed's startup observer, as a start of the sidecar does. */
    private void startSeed() throws Exception {
        // Looked up by name and parameter type, so renaming onStart or changing its parameter
        // makes every startSeed call throw NoSuchMethodException.
        Method onStart = CourtListenerSeedService.class.getDeclaredMethod("onStart", StartupEvent.class);
        onStart.setAccessible(true);
        // Unwrapping makes the observer run against the bean's own injected state rather than the
        // proxy object.
        onStart.invoke(io.quarkus.arc.ClientProxy.unwrap(seed), new StartupEvent());
    }

    /**
     * Returns counts for courts, dockets, opinion_clusters and opinions, in that order, from one
     * row of scalar subqueries on a fresh connection.
     */
    private static List<Long> counts() throws SQLException {
        try (Connection db = DriverManager.getConnection(DB_URL, "pipeline", "password");
             ResultSet rs = db.createStatement().executeQuery("SELECT (SELECT count(*) FROM courts), "
                     + "(SELECT count(*) FROM dockets), (SELECT count(*) FROM opinion_clusters), (SELECT count(*) FROM opinions)")) {
            // The query always yields exactly one row, so next() is not checked.
            rs.next();
            return List.of(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4));
        }
    }

    /**
     * Reads the first column of the single row; the caller's statement is reused, and closing the
     * result set leaves it open.
     */
    private static long count(Statement st, String sql) throws SQLException {
        try (ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private static long opinionsWithText() throws SQLException {
        try (Connection db = DriverManager.getConnection(DB_URL, "pipeline", "password")) {
            // length(NULL) is NULL, so both empty and null plain_text are left out of the count.
            return count(db.createStatement(), "SELECT count(*) FROM opinions WHERE length(plain_text) > 0");
        }
    }

    private static List<String> resourceLines(String name) throws Exception {
        // Reads from the test classpath under seed-data/courtlistener; a missing resource gives a
        // null stream, and the InputStreamReader constructor then throws NullPointerException.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("seed-data/courtlistener/" + name), StandardCharsets.UTF_8))) {
            // Blank lines are dropped so the line counts equal data rows (plus the CSV header).
            return r.lines().filter(l -> !l.isBlank()).toList();
        }
    }

    /** A top-level string or number field of a JSON line. */
    private static String field(String json, String name) {
        // Matches the key, a colon, an optional single space, then either a quoted string that may
        // hold backslash escapes or an optionally negative integer; the first occurrence of the
        // key in the line wins.
        Matcher m = Pattern.compile("\"" + name + "\": ?(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+)").matcher(json);
        // A missing field fails the test with the field name as its message.
        assertTrue(m.find(), name);
        // Group 2 is set only for strings, so "case_name": "A v. B" returns A v. B without its
        // quotes; "cluster_id": 42 returns 42 from group 1.
        return m.group(2) != null ? m.group(2) : m.group(1);
    }
}
