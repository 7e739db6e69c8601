/*
 * Talks to the engine's graph service over a blocking gRPC stub to make sure a pipeline graph is
 * active and a datasource is bound to it, reusing what already exists before creating anything.
 * Every RPC goes through GrpcRetry.call with the control-plane policy. The deadline is built
 * inside each supplier, so each time a supplier runs it starts a fresh 15-second deadline.
 * getOrCreateActiveGraph yields the graph version that the datasource-binding and cache-check
 * methods take as input.
 */
package ai.pipestream.module.pipelineprobe.grpc;

import ai.pipestream.config.v1.PipelineGraph;
import ai.pipestream.engine.v1.CreateAndActivateGraphRequest;
import ai.pipestream.engine.v1.CreateAndActivateGraphResponse;
import ai.pipestream.engine.v1.CreateDatasourceInstanceRequest;
import ai.pipestream.engine.v1.CreateDatasourceInstanceResponse;
import ai.pipestream.engine.v1.DatasourceInstance;
import ai.pipestream.engine.v1.DatasourceInstanceInfo;
import ai.pipestream.engine.v1.GetActiveGraphRequest;
import ai.pipestream.engine.v1.GetActiveGraphResponse;
import ai.pipestream.engine.v1.ListDatasourceInstancesByGraphRequest;
import ai.pipestream.engine.v1.ListDatasourceInstancesByGraphResponse;
import ai.pipestream.engine.v1.PipelineGraphServiceGrpc;
import ai.pipestream.module.pipelineprobe.pipelinecrawl.GrpcRetry;

import io.quarkus.grpc.GrpcClient;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.concurrent.TimeUnit;

import org.jboss.logging.Logger;

/**
 * Wraps engine RPCs for graph activation + datasource binding.
 * Idempotent: reuses active graph if same graphId, reuses datasource binding if present.
 */
@ApplicationScoped
public class EngineGraphClient {

    private static final Logger LOG = Logger.getLogger(EngineGraphClient.class);
    /**
     * Per-RPC deadline. Because it is attached inside each supplier, every run of a supplier gets
     * a new 15-second countdown rather than the time left over from an earlier run.
     */
    private static final long PER_CALL_DEADLINE_SECONDS = 15;

    /**
     * Blocking stub for the gRPC client named "engine", shared by all methods here. It is only
     * used through withDeadlineAfter copies, so the injected stub itself never carries a deadline.
     */
    @Inject
    @GrpcClient("engine")
    PipelineGraphServiceGrpc.PipelineGraphServiceBlockingStub stub;

    /**
     * Check whether the given graph+version is active in the engine's cache.
     * Returns false if not found OR if the cached version doesn't match.
     */
    public boolean isGraphCached(String graphId, long graphVersion) {
        GetActiveGraphResponse resp = GrpcRetry.call(
                "engine.getActiveGraph(" + graphId + ")",
                () -> stub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS)
                        .getActiveGraph(GetActiveGraphRequest.newBuilder()
                                .setGraphId(graphId)
                                .setClusterId("")
                                .build()),
                GrpcRetry.RetryPolicy.controlPlane());
        // Both conditions are needed: a graph that is found but at another version counts as not
        // cached. For example, asking for v3 while the engine holds v2 returns false.
        return resp.getFound() && resp.getGraph().getVersion() == graphVersion;
    }

    /**
     * Checks (with the control-plane retry policy) that the engine has the graph+version active.
     * Throws RuntimeException if it is not found or the version differs.
     */
    public void requireGraphCached(String graphId, long graphVersion) {
        // Any retrying happens only inside the single lookup in isGraphCached; this method makes
        // one check and does not loop.
        if (!isGraphCached(graphId, graphVersion)) {
            throw new RuntimeException("Graph not cached after retry budget: "
                    + graphId + " v" + graphVersion);
        }
    }

    /**
     * Result of an active-graph lookup-or-create. {@code created} is true only when this call
     * created and activated the graph (a reused graph returns {@code created=false}).
     */
    public record ActiveGraph(String graphId, int version, boolean created) {}

    /**
     * Resolve an active graph for the given clusterId: reuse if already active, otherwise
     * create-and-activate.
     */
    public ActiveGraph getOrCreateActiveGraph(PipelineGraph graph, String graphId,
                                              String clusterId, String createdBy) {
        LOG.infof("Engine getActiveGraph: graphId=%s clusterId=%s", graphId, clusterId);
        // First step of lookup-or-create: ask the engine for the graph active on this cluster, so
        // an existing one is reused instead of a second one being created.
        GetActiveGraphResponse getResp = GrpcRetry.call(
                "engine.getActiveGraph(" + graphId + ")",
                () -> stub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS)
                        .getActiveGraph(GetActiveGraphRequest.newBuilder()
                                .setGraphId(graphId)
                                .setClusterId(clusterId)
                                .build()),
                GrpcRetry.RetryPolicy.controlPlane());

        // When a graph is found, the supplied PipelineGraph is neither sent nor compared with the
        // active one. The engine's version is returned with created=false.
        if (getResp.getFound()) {
            // The engine reports the version as a long; it is cast to int to fit ActiveGraph.
            int version = (int) getResp.getGraph().getVersion();
            LOG.infof("Graph reused (already active): %s v%d", graphId, version);
            return new ActiveGraph(graphId, version, false);
        }

        LOG.infof("Engine createAndActivateGraph: graphId=%s nodes=%d edges=%d",
                graphId, graph.getNodesCount(), graph.getEdgesCount());
        // Only reached when nothing is active. Creation and activation happen in one RPC, with
        // createdBy recorded alongside.
        CreateAndActivateGraphResponse createResp = GrpcRetry.call(
                "engine.createAndActivateGraph(" + graphId + ")",
                () -> stub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS)
                        .createAndActivateGraph(CreateAndActivateGraphRequest.newBuilder()
                                .setGraph(graph)
                                .setCreatedBy(createdBy)
                                .build()),
                GrpcRetry.RetryPolicy.controlPlane());
        // The version is taken from the engine's response, not from the supplied graph, so
        // ActiveGraph.version reflects what the engine assigned.
        int version = (int) createResp.getGraph().getVersion();
        LOG.infof("Graph created and activated: %s v%d", graphId, version);
        return new ActiveGraph(graphId, version, true);
    }

    /**
     * Returns the instance_id for an existing datasource binding, or creates a new one.
     */
    public String getOrCreateDatasourceInstance(String graphId, long graphVersion,
                                                 String datasourceId, String entryNodeId,
                                                 String createdBy) {
        // Lists bindings for this exact graph id and version only. Bindings made for another
        // version of the same graph are not seen, so a new one would be created for this version.
        ListDatasourceInstancesByGraphResponse listResp = GrpcRetry.call(
                "engine.listDatasourceInstancesByGraph(" + graphId + ")",
                () -> stub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS)
                        .listDatasourceInstancesByGraph(
                                ListDatasourceInstancesByGraphRequest.newBuilder()
                                        .setGraphId(graphId)
                                        .setVersion(graphVersion)
                                        .build()),
                GrpcRetry.RetryPolicy.controlPlane());

        for (DatasourceInstanceInfo info : listResp.getInstancesList()) {
            DatasourceInstance inst = info.getInstance();
            // Matching is on datasourceId alone. An existing binding is returned even if its entry
            // node differs from entryNodeId, and the first match in list order wins.
            if (inst.getDatasourceId().equals(datasourceId)) {
                LOG.infof("Datasource binding reused: %s → %s (instance=%s)",
                        datasourceId, inst.getEntryNodeId(), inst.getDatasourceInstanceId());
                return inst.getDatasourceInstanceId();
            }
        }

        // No binding for this datasource was found, so one is created that points the datasource
        // at entryNodeId on this graph version.
        CreateDatasourceInstanceResponse createResp = GrpcRetry.call(
                "engine.createDatasourceInstance(graph=" + graphId + " ds=" + datasourceId + ")",
                () -> stub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS)
                        .createDatasourceInstance(CreateDatasourceInstanceRequest.newBuilder()
                                .setGraphId(graphId)
                                .setVersion(graphVersion)
                                .setDatasourceId(datasourceId)
                                .setEntryNodeId(entryNodeId)
                                .setCreatedBy(createdBy)
                                .build()),
                GrpcRetry.RetryPolicy.controlPlane());
        // The RPC can complete normally while the engine reports failure in the response body.
        // That case is turned into a RuntimeException carrying the engine's message.
        if (!createResp.getSuccess()) {
            throw new RuntimeException("CreateDatasourceInstance failed: " + createResp.getMessage());
        }
        LOG.infof("Datasource bound: %s → %s", datasourceId, entryNodeId);
        // The instance id comes from the creation response, so the caller gets the same kind of id
        // as on the reuse path.
        return createResp.getInstance().getDatasourceInstanceId();
    }
}
