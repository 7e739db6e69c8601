package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.connector.intake.v1.ConnectorRegistrationServiceGrpc;
import ai.pipestream.connector.intake.v1.CreateConnectorTypeRequest;
import ai.pipestream.connector.intake.v1.CreateConnectorTypeResponse;
import ai.pipestream.connector.intake.v1.CreateDataSourceRequest;
import ai.pipestream.connector.intake.v1.CreateDataSourceResponse;
import ai.pipestream.connector.intake.v1.DataSource;
import ai.pipestream.connector.intake.v1.DataSourceAdminServiceGrpc;
import ai.pipestream.connector.intake.v1.ListConnectorTypesRequest;
import ai.pipestream.connector.intake.v1.ListConnectorTypesResponse;
import ai.pipestream.connector.intake.v1.ListDataSourcesRequest;
import ai.pipestream.connector.intake.v1.ListDataSourcesResponse;
import ai.pipestream.connector.intake.v1.RotateApiKeyRequest;
import ai.pipestream.connector.intake.v1.RotateApiKeyResponse;
import ai.pipestream.connector.v1.Connector;
import ai.pipestream.testing.harness.v1.PipelineSource;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.quarkus.grpc.GrpcClient;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.concurrent.TimeUnit;

import org.jboss.logging.Logger;

/**
 * Creates or reuses one datasource per account and connector.
 *
 * <p>The caller supplies the {@link PipelineSource} enum on every crawl
 * request; the manager maps it to the matching {@code connector_type}
 * string + a registered {@code connector_id} via
 * {@code DataSourceAdminService.ListConnectorTypes}.</p>
 *
 * <table>
 *   <tr><th>PipelineSource</th><th>connector_type</th></tr>
 *   <tr><td>PIPELINE_SOURCE_S3</td><td>s3</td></tr>
 *   <tr><td>PIPELINE_SOURCE_SINGLE_DOC</td><td>s3</td></tr>
 *   <tr><td>PIPELINE_SOURCE_JDBC</td><td>jdbc</td></tr>
 * </table>
 *
 * <p>Returns both the datasource_id and the API key.</p>
 */
@ApplicationScoped
public class DatasourceManager {

    private static final Logger LOG = Logger.getLogger(DatasourceManager.class);

    /** Per-call deadline for control-plane calls. */
    private static final long PER_CALL_DEADLINE_SECONDS = 10;

    @Inject
    @GrpcClient("connector-admin")
    DataSourceAdminServiceGrpc.DataSourceAdminServiceBlockingStub datasourceStub;

    // Used by ensureConnectorType to register a connector type; same
    // connector-admin client as the datasource stub.
    @Inject
    @GrpcClient("connector-admin")
    ConnectorRegistrationServiceGrpc.ConnectorRegistrationServiceBlockingStub registrationStub;

    public record DatasourceCredentials(String datasourceId, String apiKey) {}

    /**
     * Create or reuse a datasource for the given account + enum.
     */
    public DatasourceCredentials createDatasource(String accountId, PipelineSource source) {
        // connectorTypeFor throws for UNSPECIFIED and UNRECOGNIZED before any RPC is made.
        return createDatasourceForType(accountId, connectorTypeFor(source));
    }

    /**
     * Ensure the named {@code connector_type} exists on connector-admin so a
     * subsequent {@link #createDatasourceForType} can mint a datasource for it.
     *
     * <p>A gRPC {@code ALREADY_EXISTS} is treated as the idempotent no-op; any
     * other gRPC failure throws.</p>
     *
     * @param connectorType the registry {@code connector_type} key
     * @param displayName   friendly name for the connector type
     * @throws IllegalStateException if the registration call fails for any
     *         reason other than {@code ALREADY_EXISTS}
     */
    public void ensureConnectorType(String connectorType, String displayName) {
        try {
            // A single attempt with no GrpcRetry. Any status other than ALREADY_EXISTS, including
            // a deadline expiry, becomes an IllegalStateException.
            CreateConnectorTypeResponse resp = registrationStub
                    .withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS)
                    .createConnectorType(CreateConnectorTypeRequest.newBuilder()
                            .setConnectorType(connectorType)
                            .setName(displayName)
                            .setDescription("Self-registered by module-testing-sidecar")
                            .build());
            // Surface the server's message when success is not reported.
            LOG.infof("Connector type '%s' %s", connectorType,
                    resp.getSuccess() ? "registered" : "create returned: " + resp.getMessage());
        } catch (StatusRuntimeException sre) {
            // This lets the method be called every time without first checking whether the type
            // exists.
            if (sre.getStatus().getCode() == Status.Code.ALREADY_EXISTS) {
                LOG.debugf("Connector type '%s' already registered", connectorType);
                return;
            }
            throw new IllegalStateException(
                    "CreateConnectorType '" + connectorType + "' failed: "
                            + sre.getStatus(), sre);
        }
    }

    /**
     * Rotate the API key for an existing datasource and return the new key.
     * {@code invalidate_old_immediately=true} so the previous key is
     * invalidated right away. The new key is not logged here.
     *
     * @throws IllegalStateException if rotation fails (server returned
     *         success=false).
     */
    public String rotateApiKey(String datasourceId) {
        // The deadline is built inside the lambda, so each run of it gets its own 10-second
        // window.
        RotateApiKeyResponse resp = GrpcRetry.call(
                "connector-admin.rotateApiKey(" + datasourceId + ")",
                () -> datasourceStub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS)
                        .rotateApiKey(RotateApiKeyRequest.newBuilder()
                                .setDatasourceId(datasourceId)
                                .setInvalidateOldImmediately(true)
                                .build()),
                GrpcRetry.RetryPolicy.controlPlane());
        // A call that returns success=false is not retried; it throws here.
        if (!resp.getSuccess()) {
            throw new IllegalStateException("RotateApiKey failed: " + resp.getMessage());
        }
        return resp.getNewApiKey();
    }

    /**
     * Same as {@link #createDatasource(String, PipelineSource)} but keyed by an
     * explicit {@code connector_type} string rather than a {@link PipelineSource}
     * enum.
     */
    public DatasourceCredentials createDatasourceForType(String accountId, String connectorType) {
        // Throws before any datasource lookup when the type is not among the listed connectors.
        String connectorId = resolveConnectorId(connectorType);

        // Reuse the account's existing datasource for this connector when one
        // exists, returning its datasource_id and apiKey, before minting a
        // fresh one.
        DataSource existing = findExistingDatasource(accountId, connectorId);
        // The reused path returns the API key exactly as the list response carries it. No rotation
        // happens here.
        if (existing != null) {
            LOG.infof("Datasource reused: %s (connector=%s/%s) for account %s",
                    existing.getDatasourceId(), connectorType, connectorId, accountId);
            return new DatasourceCredentials(existing.getDatasourceId(), existing.getApiKey());
        }

        String name = "Pipeline Crawl Datasource (" + connectorType + ")";
        // Every minted datasource names the drive "default".
        CreateDataSourceRequest req = CreateDataSourceRequest.newBuilder()
                .setAccountId(accountId)
                .setConnectorId(connectorId)
                .setName(name)
                .setDriveName("default")
                .build();

        // retry-on-transient: control-plane policy.
        CreateDataSourceResponse resp = GrpcRetry.call(
                "connector-admin.createDataSource(account=" + accountId + " type=" + connectorType + ")",
                () -> datasourceStub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS)
                        .createDataSource(req),
                GrpcRetry.RetryPolicy.controlPlane());
        // Here success=false throws, unlike ensureConnectorType, which only logs it.
        if (!resp.getSuccess()) {
            throw new IllegalStateException("CreateDataSource failed: " + resp.getMessage());
        }
        DataSource ds = resp.getDatasource();
        LOG.infof("Datasource ready: %s (connector=%s/%s) for account %s",
                ds.getDatasourceId(), connectorType, connectorId, accountId);
        return new DatasourceCredentials(ds.getDatasourceId(), ds.getApiKey());
    }

    /**
     * Find an existing datasource in {@code accountId} for the given
     * connector, or {@code null} if none. Filters by connector_id server-side,
     * then matches the connector_id again client-side. Only the first page
     * (up to 100) is inspected.
     */
    private DataSource findExistingDatasource(String accountId, String connectorId) {
        // With more than 100 datasources for this connector, a match beyond the first page is
        // missed, and a new datasource is created instead.
        ListDataSourcesRequest req = ListDataSourcesRequest.newBuilder()
                .setAccountId(accountId)
                .setConnectorId(connectorId)
                .setPageSize(100)
                .build();
        // retry-on-transient: control-plane policy, read-only lookup.
        ListDataSourcesResponse resp = GrpcRetry.call(
                "connector-admin.listDataSources(account=" + accountId + " connector=" + connectorId + ")",
                () -> datasourceStub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS)
                        .listDataSources(req),
                GrpcRetry.RetryPolicy.controlPlane());
        for (DataSource ds : resp.getDatasourcesList()) {
            // The server filter is matched again here, so a datasource for another connector is
            // never reused.
            if (ds.getConnectorId().equals(connectorId)) {
                return ds;
            }
        }
        return null;
    }

    private String resolveConnectorId(String connectorType) {
        // Only the first 100 connector types are searched. A type past that is reported as
        // unregistered.
        ListConnectorTypesRequest req = ListConnectorTypesRequest.newBuilder()
                .setPageSize(100)
                .build();
        // retry-on-transient: control-plane only — read-only connector-type lookup.
        ListConnectorTypesResponse resp = GrpcRetry.call(
                "connector-admin.listConnectorTypes",
                () -> datasourceStub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS)
                        .listConnectorTypes(req),
                GrpcRetry.RetryPolicy.controlPlane());
        for (Connector c : resp.getConnectorsList()) {
            // Precondition: connectorType is non-null; equals is called on it.
            if (connectorType.equals(c.getConnectorType())) {
                return c.getConnectorId();
            }
        }
        throw new IllegalStateException(
                "No connector registered with connector_type=" + connectorType
                        + " — seed connectors-seed.json or run Flyway migrations on connector-admin");
    }

    /**
     * Map the generic {@link PipelineSource} enum onto the registered
     * {@code connector_type} string. Exhaustive by design — adding a new
     * enum value without an explicit case fails compilation here.
     */
    private static String connectorTypeFor(PipelineSource source) {
        // A null source throws NullPointerException, as a Java switch does on a null enum.
        return switch (source) {
            // Single-doc crawls share the s3 connector, and so share the same reused datasource
            // per account.
            case PIPELINE_SOURCE_S3, PIPELINE_SOURCE_SINGLE_DOC -> "s3";
            case PIPELINE_SOURCE_JDBC -> "jdbc";
            case PIPELINE_SOURCE_UNSPECIFIED, UNRECOGNIZED ->
                    throw new IllegalArgumentException("PipelineSource is required");
        };
    }
}
