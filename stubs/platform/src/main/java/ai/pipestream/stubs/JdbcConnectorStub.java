// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import ai.pipestream.connector.jdbc.v1.CreateCrawlDefinitionRequest;
import ai.pipestream.connector.jdbc.v1.CreateCrawlDefinitionResponse;
import ai.pipestream.connector.jdbc.v1.JdbcConnectorControlServiceGrpc;
import ai.pipestream.connector.jdbc.v1.JdbcCrawlEventType;
import ai.pipestream.connector.jdbc.v1.StartCrawlRequest;
import ai.pipestream.connector.jdbc.v1.StartCrawlResponse;
import ai.pipestream.connector.jdbc.v1.StreamCrawlStatusRequest;
import ai.pipestream.connector.jdbc.v1.StreamCrawlStatusResponse;
import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.data.v1.SearchMetadata;

import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.logging.Logger;

/**
 * Stand-in for the jdbc-connector's JdbcConnectorControlService: keeps crawl definitions by name
 * and, on StartCrawl, runs the definition's parent query against its target database on a virtual
 * thread, uploading one PipeDoc per row through the intake with the trigger id as crawl id.
 *
 * <p>The parent query's single parameter is the watermark, always the start of time: the
 * sidecar only runs full crawls. A row becomes a document from {@code _ps_doc_id} (doc id, see {@link ConnectorSupport#docId}) and
 * {@code _ps_body} (search_metadata.body); PipeDoc has no fields for the other columns. Any cap is
 * the query's own (the sidecar appends a {@code LIMIT}). StreamCrawlStatus replays the crawl's
 * events to late subscribers: EXPECTED_COUNT_KNOWN with the row count, DOC_DISPATCHED per uploaded
 * doc, then DISPATCH_COMPLETE; a failed crawl ends the stream with INTERNAL. The child query is
 * stored but not run.
 */
public class JdbcConnectorStub extends JdbcConnectorControlServiceGrpc.JdbcConnectorControlServiceImplBase {

    private static final Logger LOG = Logger.getLogger(JdbcConnectorStub.class);

    /** A stored definition and the API key its uploads go out with (the latest one sent). */
    private record Definition(CreateCrawlDefinitionRequest request, String apiKey) {
    }

    /** One parent-query row, reduced to what a document is built from. */
    private record Row(String sourceId, String body) {
    }

    private final IntakeStub intake;
    private final Map<String, Definition> definitions = new ConcurrentHashMap<>();
    private final Map<String, ConnectorSupport.StatusLog<StreamCrawlStatusResponse>> crawls =
            new ConcurrentHashMap<>();

    public JdbcConnectorStub(IntakeStub intake) {
        this.intake = intake;
    }

    @Override
    public ServerServiceDefinition bindService() {
        return ConnectorSupport.withApiKey(super.bindService());
    }

    /**
     * Stores the definition. A name already taken keeps its definition and answers
     * success=false with "already exists" (the sidecar reuses it); only a newly sent API key
     * replaces the stored one.
     */
    @Override
    public void createCrawlDefinition(CreateCrawlDefinitionRequest req,
                                      StreamObserver<CreateCrawlDefinitionResponse> out) {
        String name = req.getCrawlName();
        String apiKey = ConnectorSupport.apiKey();
        CreateCrawlDefinitionResponse.Builder resp = CreateCrawlDefinitionResponse.newBuilder();
        if (name.isBlank() || req.getParentQuery().isBlank() || req.getTargetJdbcUrl().isBlank()
                || req.getDatasourceId().isBlank()) {
            resp.setMessage("crawl_name, parent_query, target_jdbc_url and datasource_id are required");
        } else {
            boolean[] created = {false};
            definitions.compute(name, (k, old) -> {
                created[0] = old == null;
                return old == null ? new Definition(req, apiKey)
                        : new Definition(old.request(), apiKey.isEmpty() ? old.apiKey() : apiKey);
            });
            resp.setSuccess(created[0]).setMessage(created[0]
                    ? "Crawl definition '" + name + "' created"
                    : "Crawl definition '" + name + "' already exists");
            LOG.infof("createCrawlDefinition %s: %s", name, resp.getMessage());
        }
        out.onNext(resp.build());
        out.onCompleted();
    }

    @Override
    public void startCrawl(StartCrawlRequest req, StreamObserver<StartCrawlResponse> out) {
        Definition def = definitions.get(req.getCrawlName());
        StartCrawlResponse.Builder resp = StartCrawlResponse.newBuilder();
        if (def == null) {
            resp.setMessage("No crawl definition named '" + req.getCrawlName() + "'");
        } else if (!def.request().getEnabled()) {
            resp.setMessage("Crawl definition '" + req.getCrawlName() + "' is disabled");
        } else {
            String triggerId = UUID.randomUUID().toString();
            ConnectorSupport.StatusLog<StreamCrawlStatusResponse> log = new ConnectorSupport.StatusLog<>();
            crawls.put(triggerId, log);
            Thread.ofVirtual().name("jdbc-crawl-" + triggerId).start(() -> crawl(def, triggerId, log));
            resp.setAccepted(true).setTriggerId(triggerId).setMessage("Crawl started");
        }
        out.onNext(resp.build());
        out.onCompleted();
    }

    @Override
    public void streamCrawlStatus(StreamCrawlStatusRequest req, StreamObserver<StreamCrawlStatusResponse> out) {
        ConnectorSupport.StatusLog<StreamCrawlStatusResponse> log = crawls.get(req.getTriggerId());
        if (log == null) {
            out.onError(Status.NOT_FOUND.withDescription("No crawl with trigger id " + req.getTriggerId())
                    .asRuntimeException());
        } else {
            log.subscribe(out);
        }
    }

    private void crawl(Definition def, String triggerId, ConnectorSupport.StatusLog<StreamCrawlStatusResponse> log) {
        CreateCrawlDefinitionRequest d = def.request();
        try {
            List<Row> rows = query(d);
            LOG.infof("JDBC crawl %s (%s): %d row(s)", triggerId, d.getCrawlName(), rows.size());
            log.add(event(JdbcCrawlEventType.JDBC_CRAWL_EVENT_TYPE_EXPECTED_COUNT_KNOWN)
                    .setExpectedRowCount(rows.size()).build());
            for (Row row : rows) {
                PipeDoc doc = PipeDoc.newBuilder()
                        .setDocId(ConnectorSupport.docId(d.getDatasourceId(), row.sourceId()))
                        .setSearchMetadata(SearchMetadata.newBuilder().setBody(row.body()))
                        .build();
                String docId = intake.upload(d.getDatasourceId(), def.apiKey(), doc, triggerId);
                log.add(event(JdbcCrawlEventType.JDBC_CRAWL_EVENT_TYPE_DOC_DISPATCHED)
                        .setEmittedDocId(docId).build());
            }
            log.add(event(JdbcCrawlEventType.JDBC_CRAWL_EVENT_TYPE_DISPATCH_COMPLETE).build());
            log.end(null);
        } catch (Exception e) {
            LOG.errorf(e, "JDBC crawl %s (%s) failed", triggerId, d.getCrawlName());
            log.end(Status.INTERNAL.withDescription("JDBC crawl " + triggerId + " failed: " + e.getMessage())
                    .withCause(e).asRuntimeException());
        }
    }

    /** Runs the parent query with the watermark bound to its parameter, in the query's row order. */
    private static List<Row> query(CreateCrawlDefinitionRequest d) throws SQLException {
        Properties props = new Properties();
        if (!d.getTargetUsername().isEmpty()) {
            props.setProperty("user", d.getTargetUsername());
        }
        if (!d.getTargetPassword().isEmpty()) {
            props.setProperty("password", d.getTargetPassword());
        }
        try (Connection conn = DriverManager.getConnection(d.getTargetJdbcUrl(), props);
             PreparedStatement ps = conn.prepareStatement(d.getParentQuery())) {
            if (ps.getParameterMetaData().getParameterCount() > 0) {
                // LocalDate.MIN goes to PostgreSQL as -infinity, below every date and timestamp.
                ps.setObject(1, LocalDate.MIN);
            }
            List<Row> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String sourceId = rs.getString("_ps_doc_id");
                    if (sourceId == null || sourceId.isEmpty()) {
                        throw new IllegalStateException("Row " + (rows.size() + 1) + " has no _ps_doc_id");
                    }
                    String body = rs.getString("_ps_body");
                    rows.add(new Row(sourceId, body == null ? "" : body));
                }
            }
            return rows;
        }
    }

    private static StreamCrawlStatusResponse.Builder event(JdbcCrawlEventType type) {
        return StreamCrawlStatusResponse.newBuilder().setEventType(type);
    }
}
