package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.engine.v1.CreateDatasourceInstanceRequest;
import ai.pipestream.engine.v1.CreateDatasourceInstanceResponse;
import ai.pipestream.engine.v1.DatasourceInstance;
import ai.pipestream.engine.v1.DatasourceInstanceInfo;
import ai.pipestream.engine.v1.ListDatasourceInstancesByGraphRequest;
import ai.pipestream.engine.v1.ListDatasourceInstancesByGraphResponse;
import ai.pipestream.engine.v1.PipelineGraphServiceGrpc;

import io.quarkus.grpc.GrpcClient;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.concurrent.TimeUnit;

import org.jboss.logging.Logger;

/**
 * Binds a datasource to a pipeline graph entry node.
 *
 * <p>This binder owns the reuse-or-create lifecycle:
 * <ol>
 *   <li>Fetch existing bindings for the graph at the given version.</li>
 *   <li>If a binding exists for this datasource, reuse it (skip
 *       creation).</li>
 *   <li>Otherwise call {@code createDatasourceInstance} and return the
 *       new {@code datasource_instance_id}.</li>
 * </ol>
 * Client-level retries on UNAVAILABLE / DEADLINE_EXCEEDED /
 * RESOURCE_EXHAUSTED are supplied by {@link GrpcRetry#call}.
 */
@ApplicationScoped
public class GraphBinder {

    private static final Logger LOG = Logger.getLogger(GraphBinder.class);

    /** Per-call deadline — bind is control-plane, not bulk. */
    private static final long PER_CALL_DEADLINE_SECONDS = 10;

    /**
     * Blocking stub, so both bind RPCs run on the caller's thread, one after the other.
     */
    @Inject
    @GrpcClient("engine")
    PipelineGraphServiceGrpc.PipelineGraphServiceBlockingStub graphStub;

    /**
     * Reuse an existing binding for the given datasource if one is present at
     * this graph version; otherwise create a new binding at the given entry
     * node.
     *
     * @param graphId       the engine-assigned graph id
     * @param graphVersion  the version the binding attaches to
     * @param datasourceId  the registered-datasource id the ingestion used
     * @param entryNodeId   the entry node the engine will route documents to
     * @return the {@code datasource_instance_id} of the reused or created
     *         binding
     * @throws io.grpc.StatusRuntimeException if a bind RPC fails after
     *         client-level retries
     * @throws IllegalStateException if the engine reports the create as
     *         unsuccessful
     */
    public String bindDatasourceToGraph(String graphId, long graphVersion,
                                        String datasourceId, String entryNodeId) {
        // --- 1. Reuse-if-exists -----------------------------------------
        ListDatasourceInstancesByGraphRequest listReq = ListDatasourceInstancesByGraphRequest.newBuilder()
                .setGraphId(graphId)
                .setVersion(graphVersion)
                .build();

        // Each attempt runs the lambda again, so withDeadlineAfter gives every attempt its own 10s
        // deadline. With the control-plane policy (3 attempts, sleeps of 200ms then 400ms) the
        // worst case is about 3 x 10s + 0.6s.
        ListDatasourceInstancesByGraphResponse listResp = GrpcRetry.call(
                "engine.listDatasourceInstancesByGraph(" + graphId + ")",
                () -> graphStub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS)
                        .listDatasourceInstancesByGraph(listReq),
                GrpcRetry.RetryPolicy.controlPlane());

        // Only the datasource id is compared. An existing binding at a different entry node or
        // with a different creator still counts as a match. The first match wins and any later
        // duplicates are ignored. An empty list falls through to the create step.
        for (DatasourceInstanceInfo info : listResp.getInstancesList()) {
            DatasourceInstance inst = info.getInstance();
            if (inst.getDatasourceId().equals(datasourceId)) {
                LOG.infof("Datasource binding reused: ds=%s → graph=%s entry=%s instance=%s",
                        // The stored binding's entry node is logged, not the
                        // caller-supplied one — the existing binding is
                        // authoritative.
                        datasourceId, graphId, inst.getEntryNodeId(),
                        inst.getDatasourceInstanceId());
                // The returned id comes from the stored binding. The caller's entryNodeId is not
                // applied or checked on this path.
                return inst.getDatasourceInstanceId();
            }
        }

        // --- 2. Create new binding --------------------------------------
        CreateDatasourceInstanceRequest createReq = CreateDatasourceInstanceRequest.newBuilder()
                .setGraphId(graphId)
                .setVersion(graphVersion)
                .setDatasourceId(datasourceId)
                .setEntryNodeId(entryNodeId)
                .setCreatedBy("pipeline-crawl")
                .build();

        // GrpcRetry does not retry non-retryable codes, so such a failure
        // surfaces immediately.
        CreateDatasourceInstanceResponse createResp = GrpcRetry.call(
                "engine.createDatasourceInstance(graph=" + graphId + " ds=" + datasourceId + ")",
                () -> graphStub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS)
                        .createDatasourceInstance(createReq),
                GrpcRetry.RetryPolicy.controlPlane());

        // success=false is a normal reply, not a gRPC status, so GrpcRetry has already returned
        // and nothing is retried. It surfaces only as this IllegalStateException.
        if (!createResp.getSuccess()) {
            throw new IllegalStateException(
                    "createDatasourceInstance failed: " + createResp.getMessage());
        }
        // Read only after success is confirmed. The id is taken from the nested instance message.
        String instanceId = createResp.getInstance().getDatasourceInstanceId();
        LOG.infof("Datasource bound: ds=%s → graph=%s entry=%s instance=%s",
                datasourceId, graphId, entryNodeId, instanceId);
        return instanceId;
    }
}
