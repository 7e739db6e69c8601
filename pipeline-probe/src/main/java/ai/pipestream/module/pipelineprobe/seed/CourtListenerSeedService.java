/*
 * On application startup, makes sure a PostgreSQL database exists and, unless its opinion_clusters
 * table already holds rows, fills it from classpath resources. It runs a schema script first, then
 * bulk-copies the courts and dockets CSV files, then inserts opinion clusters and opinions parsed
 * line by line from a JSON Lines file. Opinion lines pass through a nested record that turns JSON
 * fields into nullable values and binds them to two prepared inserts, sent in batches inside one
 * transaction. Any failure is logged as a warning and swallowed, so startup goes on either way.
 */
package ai.pipestream.module.pipelineprobe.seed;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.quarkus.runtime.StartupEvent;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.jboss.logging.Logger;
import org.postgresql.PGConnection;
import org.postgresql.copy.CopyManager;

/**
 * Seeds a {@code courtlistener_test} database in the shared PostgreSQL instance
 * on startup.
 * <p>
 * Loads the 1,000-opinion corpus from classpath resources, creating the
 * database and schema if needed. Idempotent: skips if already seeded.
 */
@ApplicationScoped
public class CourtListenerSeedService {

    private static final Logger LOG = Logger.getLogger(CourtListenerSeedService.class);

    /**
     * Prefix for every resource path; it ends with a slash so file names can be appended directly.
     */
    private static final String SEED_PATH = "seed-data/courtlistener/";
    private static final String DB_NAME = "courtlistener_test";
    private static final int POSTGRES_PORT = 5432;
    private static final String POSTGRES_USER = "pipeline";
    private static final String POSTGRES_PASSWORD = "password";

    /**
     * Host for both the maintenance-database connection and the seed-database connection.
     */
    @ConfigProperty(name = "pipeline-crawl.seed.postgres-host", defaultValue = "localhost")
    String postgresHost;

    /**
     * One mapper, reused to parse every line of the opinions file.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Called by CDI when Quarkus fires StartupEvent; the work runs synchronously, so it sits
     * inside application startup.
     */
    void onStart(@Observes StartupEvent event) {
        try {
            LOG.info("CourtListener seed: checking if database exists...");
            // Must come first: the JDBC URL built next names the seed database, and connecting to
            // it fails if it does not exist.
            ensureDatabaseExists();

            String jdbcUrl = String.format("jdbc:postgresql://%s:%d/%s",
                postgresHost, POSTGRES_PORT, DB_NAME);

            try (Connection conn = DriverManager.getConnection(jdbcUrl, POSTGRES_USER, POSTGRES_PASSWORD)) {
                if (isAlreadySeeded(conn)) {
                    LOG.info("CourtListener seed: database already seeded, skipping");
                    return;
                }

                // The schema creates the tables before any load. Schema and COPY steps run with
                // the connection's default auto-commit, so each commits on its own; only the
                // opinion inserts are grouped into one transaction.
                runSchema(conn);
                loadCourts(conn);
                loadDockets(conn);
                loadOpinions(conn);

                LOG.info("CourtListener seed: complete");
            }
        } catch (Exception e) {
            // Catches everything, including missing resources and SQL errors, so a seeding problem
            // never stops the application from starting.
            LOG.warnf(e, "CourtListener seed: failed (E2E JDBC crawl test may not work): %s", e.getMessage());
        }
    }

    private void ensureDatabaseExists() throws Exception {
        // Connects to the maintenance database "postgres", because the target database may not
        // exist yet.
        String adminUrl = String.format("jdbc:postgresql://%s:%d/postgres", postgresHost, POSTGRES_PORT);
        try (Connection conn = DriverManager.getConnection(adminUrl, POSTGRES_USER, POSTGRES_PASSWORD)) {
            try (ResultSet rs = conn.createStatement().executeQuery(
                    "SELECT 1 FROM pg_database WHERE datname = '" + DB_NAME + "'")) {
                if (rs.next()) {
                    LOG.debugf("CourtListener seed: database '%s' exists", DB_NAME);
                    return;
                }
            }
            // Reached only when the pg_database lookup found no row; PostgreSQL's CREATE DATABASE
            // has no IF NOT EXISTS form, hence the lookup first.
            conn.createStatement().execute("CREATE DATABASE " + DB_NAME);
            LOG.infof("CourtListener seed: created database '%s'", DB_NAME);
        }
    }

    /**
     * Checks information_schema first so that counting rows never queries a table that does not
     * exist. The database counts as seeded only when opinion_clusters has at least one row; an
     * existing but empty table returns false and the full seed runs again.
     */
    private boolean isAlreadySeeded(Connection conn) throws Exception {
        try (ResultSet rs = conn.createStatement().executeQuery("SELECT count(*) FROM information_schema.tables WHERE table_name = 'opinion_clusters'")) {
            if (rs.next() && rs.getInt(1) > 0) {
                try (ResultSet countRs = conn.createStatement().executeQuery("SELECT count(*) FROM opinion_clusters")) {
                    if (countRs.next() && countRs.getInt(1) > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void runSchema(Connection conn) throws Exception {
        LOG.info("CourtListener seed: running schema.sql");
        String sql = loadResource(SEED_PATH + "schema.sql");
        // Execute each statement separately
        try (Statement stmt = conn.createStatement()) {
            // Statements are separated purely by semicolons. Pieces that are blank after trimming
            // are skipped; for example, a newline after the last semicolon yields such a piece.
            for (String ddl : sql.split(";")) {
                String trimmed = ddl.trim();
                if (!trimmed.isEmpty()) {
                    stmt.execute(trimmed);
                }
            }
        }
    }

    private void loadCourts(Connection conn) throws Exception {
        LOG.info("CourtListener seed: loading courts.csv via COPY");
        // Unwraps to the PostgreSQL driver's connection to reach its COPY API, which streams the
        // whole file to the server in one command.
        CopyManager cm = conn.unwrap(PGConnection.class).getCopyAPI();
        try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(SEED_PATH + "courts.csv")) {
            // CSV HEADER makes the server skip the first line; copyIn returns the number of rows
            // copied.
            long count = cm.copyIn("COPY courts FROM STDIN WITH CSV HEADER", is);
            LOG.infof("CourtListener seed: loaded %d courts", count);
        }
    }

    private void loadDockets(Connection conn) throws Exception {
        LOG.info("CourtListener seed: loading dockets.csv via COPY");
        CopyManager cm = conn.unwrap(PGConnection.class).getCopyAPI();
        try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(SEED_PATH + "dockets.csv")) {
            long count = cm.copyIn("COPY dockets FROM STDIN WITH CSV HEADER", is);
            LOG.infof("CourtListener seed: loaded %d dockets", count);
        }
    }

    /**
     * One line of the opinions file, holding the columns for both its cluster row and its opinion
     * row. Boxed types keep a missing value apart from 0 or false.
     */
    private record OpinionRow(
        long opinionId,
        long clusterId,
        String caseName,
        String caseNameFull,
        Date dateFiled,
        String judges,
        String natureOfSuit,
        String precedentialStatus,
        String syllabus,
        String attorneys,
        Long docketId,
        String opinionType,
        String author,
        Boolean perCuriam,
        String plainText,
        Integer pageCount
    ) {
        /**
         * opinion_id and cluster_id are read without null checks. Jackson's get returns null for
         * an absent field, so a line lacking either one throws NullPointerException and aborts the
         * load.
         */
        static OpinionRow fromJson(JsonNode row) {
            return new OpinionRow(
                row.get("opinion_id").asLong(),
                row.get("cluster_id").asLong(),
                textOrNull(row, "case_name"),
                textOrNull(row, "case_name_full"),
                dateOrNull(row, "date_filed"),
                textOrNull(row, "judges"),
                textOrNull(row, "nature_of_suit"),
                textOrNull(row, "precedential_status"),
                textOrNull(row, "syllabus"),
                textOrNull(row, "attorneys"),
                longOrNull(row, "docket_id"),
                textOrNull(row, "opinion_type"),
                textOrNull(row, "author"),
                boolOrNull(row, "per_curiam"),
                textOrNull(row, "plain_text"),
                intOrNull(row, "page_count")
            );
        }

        private static String textOrNull(JsonNode node, String field) {
            // Treats an absent field, JSON null and empty text alike, so each is stored as SQL
            // NULL.
            if (!node.has(field) || node.get(field).isNull() || node.get(field).asText().isEmpty()) {
                return null;
            }
            return node.get(field).asText();
        }

        private static Date dateOrNull(JsonNode node, String field) {
            String text = textOrNull(node, field);
            if (text == null) return null;
            // Date.valueOf accepts only the yyyy-[m]m-[d]d form; any other text throws
            // IllegalArgumentException.
            return Date.valueOf(text);
        }

        private static Long longOrNull(JsonNode node, String field) {
            if (!node.has(field) || node.get(field).isNull()) return null;
            // Only a missing field or JSON null becomes null; any other value goes through
            // Jackson's asLong conversion.
            return node.get(field).asLong();
        }

        private static Boolean boolOrNull(JsonNode node, String field) {
            if (!node.has(field) || node.get(field).isNull()) return null;
            return node.get(field).asBoolean();
        }

        private static Integer intOrNull(JsonNode node, String field) {
            if (!node.has(field) || node.get(field).isNull()) return null;
            return node.get(field).asInt();
        }

        /**
         * Parameter positions follow the column list of the cluster insert in loadOpinions.
         * Position 11, date_modified, also receives the filing date. Nullable non-string values
         * use setNull with an explicit SQL type.
         */
        void bindCluster(PreparedStatement stmt) throws SQLException {
            stmt.setLong(1, clusterId);
            stmt.setString(2, caseName);
            stmt.setString(3, caseNameFull);
            if (dateFiled != null) stmt.setDate(4, dateFiled); else stmt.setNull(4, Types.DATE);
            stmt.setString(5, judges);
            stmt.setString(6, natureOfSuit);
            stmt.setString(7, precedentialStatus);
            stmt.setString(8, syllabus);
            stmt.setString(9, attorneys);
            if (docketId != null) stmt.setLong(10, docketId); else stmt.setNull(10, Types.BIGINT);
            if (dateFiled != null) stmt.setDate(11, dateFiled); else stmt.setNull(11, Types.DATE);
        }

        /**
         * Positions follow the opinions insert; cluster_id comes last and ties the opinion to the
         * cluster bound by bindCluster.
         */
        void bindOpinion(PreparedStatement stmt) throws SQLException {
            stmt.setLong(1, opinionId);
            stmt.setString(2, opinionType);
            stmt.setString(3, author);
            if (perCuriam != null) stmt.setBoolean(4, perCuriam); else stmt.setNull(4, Types.BOOLEAN);
            stmt.setString(5, plainText);
            if (pageCount != null) stmt.setInt(6, pageCount); else stmt.setNull(6, Types.INTEGER);
            stmt.setLong(7, clusterId);
        }
    }

    private void loadOpinions(Connection conn) throws Exception {
        LOG.info("CourtListener seed: loading opinions_1000.jsonl");
        int clusterCount = 0;
        int opinionCount = 0;
        // Several opinions can share a cluster, so this set queues each cluster id at most once
        // per run. ON CONFLICT DO NOTHING covers ids already present in the table.
        Set<Long> insertedClusters = new HashSet<>();

        // Turns auto-commit off so every batch commits together at the end. If an exception
        // escapes, the commit is never reached.
        conn.setAutoCommit(false);

        try (PreparedStatement clusterStmt = conn.prepareStatement(
                "INSERT INTO opinion_clusters (id, case_name, case_name_full, date_filed, judges, nature_of_suit, "
                + "precedential_status, syllabus, attorneys, docket_id, date_modified) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT (id) DO NOTHING");
             PreparedStatement opinionStmt = conn.prepareStatement(
                "INSERT INTO opinions (id, type, author_str, per_curiam, plain_text, page_count, cluster_id) "
                + "VALUES (?,?,?,?,?,?,?) ON CONFLICT (id) DO NOTHING");
             BufferedReader reader = resourceReader(SEED_PATH + "opinions_1000.jsonl")) {

            String line;
            while ((line = reader.readLine()) != null) {
                OpinionRow row = OpinionRow.fromJson(objectMapper.readTree(line));

                // Example: lines with cluster ids 7, 7 and 9 queue clusters 7 and 9 (clusterCount
                // 2) and three opinions (opinionCount 3).
                if (!insertedClusters.contains(row.clusterId())) {
                    row.bindCluster(clusterStmt);
                    clusterStmt.addBatch();
                    insertedClusters.add(row.clusterId());
                    clusterCount++;
                }

                row.bindOpinion(opinionStmt);
                opinionStmt.addBatch();
                opinionCount++;

                // Flushes every 100 opinions, sending the cluster batch before the opinion batch
                // so the clusters of the queued opinions are written first. With 250 lines,
                // flushes happen at 100 and 200, and the final flush below sends the last 50.
                if (opinionCount % 100 == 0) {
                    clusterStmt.executeBatch();
                    opinionStmt.executeBatch();
                }
            }

            // Sends whatever was queued after the last multiple of 100, in the same
            // cluster-then-opinion order.
            clusterStmt.executeBatch();
            opinionStmt.executeBatch();
        }

        conn.commit();
        // Restores auto-commit only after a successful commit.
        conn.setAutoCommit(true);
        LOG.infof("CourtListener seed: loaded %d clusters, %d opinions", clusterCount, opinionCount);
    }

    /**
     * Reads the whole resource into memory as UTF-8 text. A missing resource raises
     * IllegalStateException, which onStart catches.
     */
    private String loadResource(String path) throws Exception {
        try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (is == null) {
                throw new IllegalStateException("Resource not found: " + path);
            }
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns a reader that owns the underlying stream, so the caller must close it; loadOpinions
     * does this through try-with-resources.
     */
    private BufferedReader resourceReader(String path) {
        InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        if (is == null) {
            throw new IllegalStateException("Resource not found: " + path);
        }
        return new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    private static String[] parseCsvLine(String line) {
        // Simple CSV parser that handles quoted fields containing commas
        List<String> fields = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                if (inQuotes && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    current.append('"');
                    i++; // skip escaped quote
                } else {
                    inQuotes = !inQuotes;
                }
            } else if (c == ',' && !inQuotes) {
                fields.add(current.toString());
                current = new StringBuilder();
            } else {
                current.append(c);
            }
        }
        fields.add(current.toString());
        return fields.toArray(new String[0]);
    }
}
