package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.connector.jdbc.v1.CreateCrawlDefinitionRequest;
import ai.pipestream.connector.jdbc.v1.CreateCrawlDefinitionResponse;
import ai.pipestream.connector.jdbc.v1.JdbcConnectorControlServiceGrpc;
import ai.pipestream.connector.jdbc.v1.JdbcCrawlMode;
import ai.pipestream.connector.jdbc.v1.StartCrawlRequest;
import ai.pipestream.connector.jdbc.v1.StartCrawlResponse;
import ai.pipestream.testing.harness.v1.JdbcSourceConfig;

import io.grpc.Metadata;
import io.grpc.stub.MetadataUtils;
import io.quarkus.grpc.GrpcClient;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.concurrent.TimeUnit;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.jboss.logging.Logger;

/**
 * Sets up a JDBC crawl definition for the CourtListener opinions table and
 * triggers the polling crawl.
 *
 * <p>Before calling {@code StartCrawl}, the probe registers the crawl
 * definition (parent and child queries, target database) via
 * {@code JdbcConnectorControlService.CreateCrawlDefinition}.
 *
 * <p>The current scope is <strong>opinions only</strong>. The parent query
 * walks every opinion with non-empty {@code plain_text} together with
 * cluster and docket metadata; the child query returns no rows.
 */
@ApplicationScoped
public class JdbcCrawlManager {

    private static final Logger LOG = Logger.getLogger(JdbcCrawlManager.class);

    /**
     * Watermark-based parent query.
     *
     * <p>Columns the connector treats specially are aliased with the
     * {@code _ps_*} prefix; the remaining columns are passed through as
     * additional metadata. Dockets are joined for {@code docket_number} and
     * {@code case_name_full}.
     */
    private static final String OPINIONS_PARENT_QUERY =
        "SELECT o.id AS _ps_doc_id,\n" +
        "       oc.case_name AS _ps_title,\n" +
        "       o.plain_text AS _ps_body,\n" +
        "       o.author_str AS _ps_authors,\n" +
        "       oc.precedential_status AS _ps_category,\n" +
        "       oc.date_filed AS _ps_created_at,\n" +
        "       oc.date_modified AS _ps_watermark,\n" +
        "       o.type AS opinion_type,\n" +
        "       o.per_curiam,\n" +
        "       o.page_count,\n" +
        "       oc.syllabus, oc.headnotes, oc.disposition,\n" +
        "       oc.nature_of_suit, oc.attorneys, oc.citation_count,\n" +
        "       d.docket_number, d.case_name_full\n" +
        "FROM opinions o\n" +
        "JOIN opinion_clusters oc ON oc.id = o.cluster_id\n" +
        "JOIN dockets d ON d.id = oc.docket_id\n" +
        "WHERE oc.date_modified > ?\n" +
        "  AND o.plain_text IS NOT NULL\n" +
        "  AND length(o.plain_text) > 0\n" +
        "ORDER BY oc.date_modified";

    /** Child query returning zero rows. */
    private static final String OPINIONS_CHILD_QUERY =
        "SELECT NULL AS _ps_chunk_text WHERE 1 = 0";

    /**
     * Local-source JDBC target, used when the caller doesn't supply an
     * external database. Injected via {@code pipeline-crawl.jdbc.local-*}
     * properties.
     */
    @ConfigProperty(name = "pipeline-crawl.jdbc.local-url",
            defaultValue = "jdbc:postgresql://localhost:5432/courtlistener_test")
    String localJdbcUrl;

    @ConfigProperty(name = "pipeline-crawl.jdbc.local-username",
            defaultValue = "pipeline")
    String localUsername;

    @ConfigProperty(name = "pipeline-crawl.jdbc.local-password",
            defaultValue = "password")
    String localPassword;

    /** Per-RPC deadline for the JDBC connector control plane. */
    private static final long CALL_DEADLINE_SECONDS = 30;

    /**
     * Each call derives a new stub via withInterceptors/withDeadlineAfter. The per-call API-key
     * header and deadline therefore never attach to this shared field.
     */
    @Inject
    @GrpcClient("jdbc-connector")
    JdbcConnectorControlServiceGrpc.JdbcConnectorControlServiceBlockingStub jdbcStub;

    /**
     * Result handed back to the caller.
     *
     * @param triggerId        id identifying this crawl run for
     *                         StreamCrawlStatus subscriptions
     * @param crawlName        name of the crawl definition
     */
    public record JdbcDispatch(String triggerId, String crawlName) { }

    /**
     * Provision the crawl definition for {@code accountId} and fire the
     * polling crawl. The returned trigger id can be followed via
     * {@link JdbcDispatchSubscriber}.
     *
     * @param accountId   used as the crawl-name suffix
     * @param datasourceId registered-datasource id set on the crawl
     *                    definition
     * @param apiKey      forwarded on the {@code createCrawlDefinition} RPC
     *                    via the {@code x-api-key} header
     * @param source      caller-supplied config — when
     *                    {@code use_external_db} is true and a
     *                    {@code jdbc_url} is set, the URL and any
     *                    username/password are copied into the crawl
     *                    definition's target fields
     * @return a {@link JdbcDispatch} carrying the trigger id plus the crawl
     *         name
     */
    public JdbcDispatch setupAndTrigger(String accountId, String datasourceId,
                                        String apiKey, JdbcSourceConfig source) {
        // The name depends only on accountId, so every run for one account targets the same
        // definition. Example: "a1" becomes "pipeline-crawl-a1".
        String crawlName = "pipeline-crawl-" + accountId;

        // Must run before startCrawl, because StartCrawl finds the definition only by this name.
        createCrawlDefinition(crawlName, datasourceId, apiKey, source);
        String triggerId = startCrawl(crawlName);
        return new JdbcDispatch(triggerId, crawlName);
    }

    /**
     * Register the crawl definition with the connector. Responses whose
     * message contains "already" are treated as success, so re-running
     * against the same accountId reuses the existing definition.
     */
    private void createCrawlDefinition(String crawlName, String datasourceId,
                                       String apiKey, JdbcSourceConfig source) {
        // Apply a LIMIT to the parent query when the caller set a positive
        // document cap; otherwise the query stays uncapped.
        String parentQuery = OPINIONS_PARENT_QUERY;
        // A value that is unset, 0 or negative leaves the query uncapped. The LIMIT follows ORDER
        // BY oc.date_modified, so it keeps the earliest-modified rows. Example: 50 appends " LIMIT
        // 50".
        if (source.hasMaxDocuments() && source.getMaxDocuments() > 0) {
            parentQuery = parentQuery + " LIMIT " + source.getMaxDocuments();
        }

        // Source table, batch size 100 and enabled are fixed here. Only the query cap, datasource
        // and target vary per call.
        CreateCrawlDefinitionRequest.Builder builder =
            CreateCrawlDefinitionRequest.newBuilder()
                .setCrawlName(crawlName)
                .setParentQuery(parentQuery)
                .setChildQuery(OPINIONS_CHILD_QUERY)
                .setDatasourceId(datasourceId)
                .setSourceTable("opinions")
                .setBatchSize(100)
                .setEnabled(true);

        // use_external_db without a jdbc_url falls back to the local target. On the external path
        // a missing username or password is left unset rather than filled from the local settings.
        if (source.getUseExternalDb() && source.hasJdbcUrl()) {
            builder.setTargetJdbcUrl(source.getJdbcUrl());
            if (source.hasJdbcUsername()) {
                builder.setTargetUsername(source.getJdbcUsername());
            }
            if (source.hasJdbcPassword()) {
                builder.setTargetPassword(source.getJdbcPassword());
            }
        } else {
            // Local-source path: the configured local database.
            builder.setTargetJdbcUrl(localJdbcUrl);
            builder.setTargetUsername(localUsername);
            builder.setTargetPassword(localPassword);
        }

        // The API-key header is sent on this call only. startCrawl goes out without it.
        CreateCrawlDefinitionResponse resp = jdbcStub
                .withInterceptors(MetadataUtils.newAttachHeadersInterceptor(
                        apiKeyHeaders(apiKey)))
                .withDeadlineAfter(CALL_DEADLINE_SECONDS, TimeUnit.SECONDS)
                .createCrawlDefinition(builder.build());

        // When the definition is reused, nothing further is sent. The connector keeps whatever
        // definition it already stored, whatever query, cap or target this request carried.
        if (!resp.getSuccess()) {
            // Idempotent-create: treat "already exists" as success by
            // substring-matching the message.
            String msg = resp.getMessage() == null ? "" : resp.getMessage();
            // Any failure message containing "already", in any case, counts as reuse. Every other
            // failure message ends in the IllegalStateException below.
            if (msg.toLowerCase().contains("already")) {
                LOG.infof("Crawl definition '%s' already exists — reusing", crawlName);
                return;
            }
            throw new IllegalStateException(
                    "createCrawlDefinition failed for " + crawlName + ": " + resp.getMessage());
        }
        LOG.infof("Crawl definition created: %s (datasource=%s)", crawlName, datasourceId);
    }

    /**
     * Fire the polling crawl as a full crawl. Returns the connector-assigned
     * {@code trigger_id}, used for {@code streamCrawlStatus}.
     */
    private String startCrawl(String crawlName) {
        // No GrpcRetry and no header here. A StatusRuntimeException or a rejected reply ends
        // setupAndTrigger after the definition has already been created or reused.
        StartCrawlResponse resp = jdbcStub
                .withDeadlineAfter(CALL_DEADLINE_SECONDS, TimeUnit.SECONDS)
                .startCrawl(StartCrawlRequest.newBuilder()
                        .setCrawlName(crawlName)
                        .setCrawlMode(JdbcCrawlMode.JDBC_CRAWL_MODE_POLLING)
                        .setFullCrawl(true)
                        .build());
        if (!resp.getAccepted()) {
            throw new IllegalStateException(
                    "StartCrawl rejected for " + crawlName + ": " + resp.getMessage());
        }
        LOG.infof("JDBC crawl triggered: name=%s triggerId=%s", crawlName, resp.getTriggerId());
        // This trigger id is what JdbcDispatchSubscriber.subscribe expects.
        return resp.getTriggerId();
    }

    /** Build a {@code Metadata} with {@code x-api-key: apiKey}. */
    private static Metadata apiKeyHeaders(String apiKey) {
        Metadata md = new Metadata();
        // ASCII marshaller, so the key value must be printable ASCII.
        md.put(Metadata.Key.of("x-api-key", Metadata.ASCII_STRING_MARSHALLER), apiKey);
        return md;
    }
}
