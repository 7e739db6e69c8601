// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import ai.pipestream.connector.intake.v1.CleanupTestDataSourcesRequest;
import ai.pipestream.connector.intake.v1.CleanupTestDataSourcesResponse;
import ai.pipestream.connector.intake.v1.ConnectorRegistrationServiceGrpc;
import ai.pipestream.connector.intake.v1.CreateConnectorTypeRequest;
import ai.pipestream.connector.intake.v1.CreateConnectorTypeResponse;
import ai.pipestream.connector.intake.v1.CreateDataSourceRequest;
import ai.pipestream.connector.intake.v1.CreateDataSourceResponse;
import ai.pipestream.connector.intake.v1.DataSource;
import ai.pipestream.connector.intake.v1.DataSourceAdminServiceGrpc;
import ai.pipestream.connector.intake.v1.DeleteDataSourceRequest;
import ai.pipestream.connector.intake.v1.DeleteDataSourceResponse;
import ai.pipestream.connector.intake.v1.ListConnectorTypesRequest;
import ai.pipestream.connector.intake.v1.ListConnectorTypesResponse;
import ai.pipestream.connector.intake.v1.ListDataSourcesRequest;
import ai.pipestream.connector.intake.v1.ListDataSourcesResponse;
import ai.pipestream.connector.intake.v1.RotateApiKeyRequest;
import ai.pipestream.connector.intake.v1.RotateApiKeyResponse;
import ai.pipestream.connector.v1.Connector;

import io.grpc.BindableService;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.jboss.logging.Logger;

/**
 * Stand-in for the platform's connector admin ({@code DataSourceAdminService} and
 * {@code ConnectorRegistrationService}): connector types (the {@code s3} and {@code jdbc} types
 * are registered at start, since the sidecar only looks those two up and never registers them),
 * and datasources, each owned by an account, with an API key and a drive of that account the
 * uploaded documents land in.
 *
 * <p>Datasources and keys are in memory. A rotated key replaces the old one at once.
 */
public final class ConnectorAdminStub extends DataSourceAdminServiceGrpc.DataSourceAdminServiceImplBase {

    private static final Logger LOG = Logger.getLogger(ConnectorAdminStub.class);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A datasource as the stand-in keeps it. */
    public record Source(String datasourceId, String accountId, String connectorId, String driveName,
                         String apiKey) {

        DataSource toProto() {
            return DataSource.newBuilder().setDatasourceId(datasourceId).setConnectorId(connectorId)
                    .setApiKey(apiKey).build();
        }
    }

    private final AccountStub accounts;
    private final FilesystemStub filesystem;
    /** connector_type → connector. */
    private final Map<String, Connector> connectors = new ConcurrentSkipListMap<>();
    private final Map<String, Source> sources = new ConcurrentHashMap<>();

    public ConnectorAdminStub(AccountStub accounts, FilesystemStub filesystem) {
        this.accounts = accounts;
        this.filesystem = filesystem;
        registerType("s3");
        registerType("jdbc");
    }

    private boolean registerType(String type) {
        String id = UUID.nameUUIDFromBytes(("connector-type:" + type).getBytes(StandardCharsets.UTF_8)).toString();
        return connectors.putIfAbsent(type, Connector.newBuilder().setConnectorId(id).setConnectorType(type).build()) == null;
    }

    /** The filesystem the datasources' drives are in. */
    FilesystemStub filesystem() {
        return filesystem;
    }

    /** The datasource, or null when unknown or deleted. */
    public Source find(String datasourceId) {
        return datasourceId == null ? null : sources.get(datasourceId);
    }

    /**
     * The datasource {@code apiKey} opens. Throws NOT_FOUND for an unknown datasource,
     * UNAUTHENTICATED for a missing key and PERMISSION_DENIED for a key that is not the
     * datasource's.
     */
    public Source authorize(String datasourceId, String apiKey) {
        if (datasourceId == null || datasourceId.isBlank()) {
            throw Status.INVALID_ARGUMENT.withDescription("datasource_id is required").asRuntimeException();
        }
        Source s = find(datasourceId);
        if (s == null) {
            throw Status.NOT_FOUND.withDescription("datasource " + datasourceId + " not found").asRuntimeException();
        }
        if (apiKey == null || apiKey.isBlank()) {
            throw Status.UNAUTHENTICATED.withDescription("x-api-key is required").asRuntimeException();
        }
        if (!apiKey.equals(s.apiKey())) {
            throw Status.PERMISSION_DENIED.withDescription("API key does not open datasource " + datasourceId)
                    .asRuntimeException();
        }
        return s;
    }

    /** The gRPC {@code ConnectorRegistrationService}: registers connector types, ALREADY_EXISTS on a repeat. */
    public BindableService registrationService() {
        return new ConnectorRegistrationServiceGrpc.ConnectorRegistrationServiceImplBase() {
            @Override
            public void createConnectorType(CreateConnectorTypeRequest req, StreamObserver<CreateConnectorTypeResponse> out) {
                if (req.getConnectorType().isBlank()) {
                    out.onError(Status.INVALID_ARGUMENT.withDescription("connector_type is required").asRuntimeException());
                } else if (!registerType(req.getConnectorType())) {
                    out.onError(Status.ALREADY_EXISTS
                            .withDescription("connector type " + req.getConnectorType() + " already exists").asRuntimeException());
                } else {
                    LOG.infof("Connector type %s registered (%s)", req.getConnectorType(), req.getName());
                    out.onNext(CreateConnectorTypeResponse.newBuilder().setSuccess(true)
                            .setMessage("connector_id=" + connectors.get(req.getConnectorType()).getConnectorId()).build());
                    out.onCompleted();
                }
            }
        };
    }

    @Override
    public void listConnectorTypes(ListConnectorTypesRequest req, StreamObserver<ListConnectorTypesResponse> out) {
        int size = req.getPageSize() <= 0 ? 100 : req.getPageSize();
        out.onNext(ListConnectorTypesResponse.newBuilder()
                .addAllConnectors(connectors.values().stream().limit(size).toList()).build());
        out.onCompleted();
    }

    @Override
    public void listDataSources(ListDataSourcesRequest req, StreamObserver<ListDataSourcesResponse> out) {
        int size = req.getPageSize() <= 0 ? 100 : req.getPageSize();
        List<DataSource> found = sources.values().stream()
                .filter(s -> req.getAccountId().isEmpty() || s.accountId().equals(req.getAccountId()))
                .filter(s -> req.getConnectorId().isEmpty() || s.connectorId().equals(req.getConnectorId()))
                .sorted(java.util.Comparator.comparing(Source::datasourceId))
                .limit(size).map(Source::toProto).toList();
        out.onNext(ListDataSourcesResponse.newBuilder().addAllDatasources(found).build());
        out.onCompleted();
    }

    @Override
    public void createDataSource(CreateDataSourceRequest req, StreamObserver<CreateDataSourceResponse> out) {
        String problem = req.getAccountId().isBlank() ? "account_id is required"
                : connectors.values().stream().noneMatch(c -> c.getConnectorId().equals(req.getConnectorId()))
                        ? "unknown connector_id " + req.getConnectorId()
                : accounts.find(req.getAccountId()) != null && !accounts.find(req.getAccountId()).active()
                        ? "account " + req.getAccountId() + " is inactive"
                : null;
        if (problem != null) {
            out.onNext(CreateDataSourceResponse.newBuilder().setSuccess(false).setMessage(problem).build());
            out.onCompleted();
            return;
        }
        String drive = req.getDriveName().isBlank() ? "default" : req.getDriveName();
        Source s = new Source(UUID.randomUUID().toString(), req.getAccountId(), req.getConnectorId(),
                drive, newKey());
        filesystem.createDrive(s.accountId(), drive);
        sources.put(s.datasourceId(), s);
        LOG.infof("Datasource %s created for account %s (connector %s, drive %s)",
                s.datasourceId(), s.accountId(), s.connectorId(), drive);
        out.onNext(CreateDataSourceResponse.newBuilder().setSuccess(true).setMessage("created")
                .setDatasource(s.toProto()).build());
        out.onCompleted();
    }

    @Override
    public void rotateApiKey(RotateApiKeyRequest req, StreamObserver<RotateApiKeyResponse> out) {
        String key = newKey();
        Source s = sources.computeIfPresent(req.getDatasourceId(), (id, old) -> new Source(id, old.accountId(),
                old.connectorId(), old.driveName(), key));
        out.onNext(s == null
                ? RotateApiKeyResponse.newBuilder().setSuccess(false)
                        .setMessage("datasource " + req.getDatasourceId() + " not found").build()
                : RotateApiKeyResponse.newBuilder().setSuccess(true).setNewApiKey(key)
                        .setMessage("old key invalidated").build());
        out.onCompleted();
    }

    @Override
    public void deleteDataSource(DeleteDataSourceRequest req, StreamObserver<DeleteDataSourceResponse> out) {
        if (sources.remove(req.getDatasourceId()) == null) {
            out.onError(Status.NOT_FOUND.withDescription("datasource " + req.getDatasourceId() + " not found").asRuntimeException());
            return;
        }
        LOG.infof("Datasource %s deleted", req.getDatasourceId());
        out.onNext(DeleteDataSourceResponse.getDefaultInstance());
        out.onCompleted();
    }

    @Override
    public void cleanupTestDataSources(CleanupTestDataSourcesRequest req, StreamObserver<CleanupTestDataSourcesResponse> out) {
        if (req.getAccountId().isBlank()) {
            out.onError(Status.INVALID_ARGUMENT.withDescription("account_id is required").asRuntimeException());
            return;
        }
        int before = sources.size();
        sources.values().removeIf(s -> s.accountId().equals(req.getAccountId()));
        int deleted = before - sources.size();
        LOG.infof("Deleted %d datasource(s) of account %s", deleted, req.getAccountId());
        out.onNext(CleanupTestDataSourcesResponse.newBuilder().setDatasourcesDeleted(deleted).build());
        out.onCompleted();
    }

    private static String newKey() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return "psk_" + HexFormat.of().formatHex(b);
    }
}
