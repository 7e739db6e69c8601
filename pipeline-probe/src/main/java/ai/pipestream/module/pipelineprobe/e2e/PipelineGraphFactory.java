package ai.pipestream.module.pipelineprobe.e2e;

import ai.pipestream.config.v1.GraphEdge;
import ai.pipestream.config.v1.GraphMode;
import ai.pipestream.config.v1.GraphNode;
import ai.pipestream.config.v1.NodeMode;
import ai.pipestream.config.v1.NodeType;
import ai.pipestream.config.v1.PipelineGraph;
import ai.pipestream.config.v1.TransportType;
import ai.pipestream.data.v1.ProcessConfiguration;
import ai.pipestream.testing.harness.v1.E2ETransportType;
import ai.pipestream.testing.harness.v1.PipelineSource;
import ai.pipestream.testing.harness.v1.PipelineStep;

import com.google.protobuf.Struct;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the testing {@link PipelineGraph} for the harness's
 * {@code RunPipelineCrawl} RPC.
 *
 * <p><b>Shape:</b>
 * <pre>
 *   INTAKE ──[gRPC]──► &lt;step-1&gt; ──[transport]──► … ──[transport]──► &lt;step-N&gt; ──[gRPC]──► testing-sidecar
 *                          ▼[gRPC]                                        ▼[gRPC]
 *                     tap-&lt;step-1&gt;                                  tap-&lt;step-N&gt;
 * </pre>
 * INTAKE subscribes to the datasource. The testing-sidecar terminal observes the
 * document after the last step. Every step gets a tap node fed from its output.
 *
 * <p><b>Per-edge transports:</b> the caller passes {@code List<E2ETransportType>}
 * sized exactly {@code N-1} — one transport per step_i → step_{i+1} edge. The
 * INTAKE → step_1 and step_N → testing-sidecar edges are always gRPC. When the
 * caller omits the list, every step-to-step edge defaults to KAFKA.
 */
@ApplicationScoped
public class PipelineGraphFactory {

    /** The {@code custom_config.config_params} key that enables transport persistence. */
    private static final String PARAM_PERSIST_TRANSPORT = "persist_transport";

    private static final String INTAKE_NODE_ID = "intake";

    @Inject E2ETuningHelper tuningHelper;

    /**
     * Output: the in-memory graph plus the node ids the caller needs to map
     * tap nodes back to their upstream pipeline steps. {@code richTapNodeIds} is the
     * subset of {@code tapNodeIds} (or {@code "testing-sidecar"} for a tap-only graph)
     * configured with {@code _observe_rich}.
     */
    public record Built(
            PipelineGraph graph,
            String entryNodeId,
            String terminalNodeId,
            List<String> mainFlowNodeIds,
            List<String> tapNodeIds,
            List<String> receiveNodeIds,
            Set<String> richTapNodeIds) {}

    /**
     * Validate the edge-transport list against the effective step set WITHOUT
     * building the graph. Throws {@link IllegalArgumentException} on a mismatch.
     */
    public void validateShape(PipelineSource source, Set<PipelineStep> requestedSteps,
                              List<E2ETransportType> edgeTransports) {
        // Uses the same step resolution as build. Example: S3 with {CHUNKER} gains a parser,
        // giving 2 nodes, so exactly 1 transport is expected.
        resolveEdgeTransports(effectiveSteps(source, requestedSteps).size(), edgeTransports);
    }

    /**
     * Build the graph.
     *
     * @param edgeTransports per-edge transport types for the main flow. Must be empty
     *                       for a tap-only graph, exactly size N-1 otherwise. Empty /
     *                       null defaults every edge to KAFKA.
     */
    public Built build(String graphId, String clusterId,
                       PipelineSource source,
                       Set<PipelineStep> requestedSteps,
                       Set<PipelineStep> observedSteps,
                       Set<PipelineStep> persistedSteps,
                       List<E2ETransportType> edgeTransports,
                       int kafkaPartitions,
                       Struct parserCustomConfig,
                       Struct chunkerCustomConfig,
                       Struct embedderCustomConfig,
                       Struct semanticCustomConfig,
                       Struct sinkCustomConfig,
                       String datasourceId) {

        // Requested sets that are empty or contain only UNSPECIFIED or the testing-sidecar resolve
        // to empty here and take the tap-only path.
        Set<PipelineStep> effective = effectiveSteps(source, requestedSteps);

        // Tap-only topology: no requested module nodes.
        if (effective.isEmpty()) {
            // buildTapOnly never calls resolveEdgeTransports, so the empty-list rule has to be
            // checked here.
            if (edgeTransports != null && !edgeTransports.isEmpty()) {
                throw new IllegalArgumentException(
                        "edge_transports must be empty for a tap-only graph (no main-flow edges); got "
                                + edgeTransports.size());
            }
            return buildTapOnly(graphId, clusterId, observedSteps, persistedSteps, kafkaPartitions, datasourceId);
        }

        // Build the module-node chain in canonical pipeline order.
        List<NodeSpec> main = new ArrayList<>();
        // The order of these checks, not the set's iteration order, fixes the chain order of nodes
        // and edges.
        if (effective.contains(PipelineStep.PIPELINE_STEP_ECHO)) {
            main.add(new NodeSpec("echo", "Echo", "echo", null, NodeType.NODE_TYPE_PROCESSOR));
        }
        if (effective.contains(PipelineStep.PIPELINE_STEP_PARSER)) {
            main.add(new NodeSpec("parser", "Parser", "parser", parserCustomConfig, NodeType.NODE_TYPE_CONNECTOR));
        }
        if (effective.contains(PipelineStep.PIPELINE_STEP_CHUNKER)) {
            main.add(new NodeSpec("chunker", "Chunker", "chunker", chunkerCustomConfig, NodeType.NODE_TYPE_PROCESSOR));
        }
        if (effective.contains(PipelineStep.PIPELINE_STEP_EMBEDDER)) {
            main.add(new NodeSpec("embedder", "Embedder", "embedder", embedderCustomConfig, NodeType.NODE_TYPE_PROCESSOR));
        }
        if (effective.contains(PipelineStep.PIPELINE_STEP_SEMANTIC_GRAPH)) {
            main.add(new NodeSpec("semantic-graph", "Semantic Graph", "semantic-graph", semanticCustomConfig, NodeType.NODE_TYPE_PROCESSOR));
        }
        if (effective.contains(PipelineStep.PIPELINE_STEP_QUALITY)) {
            main.add(new NodeSpec("quality", "Quality", "quality", null, NodeType.NODE_TYPE_PROCESSOR));
        }
        if (effective.contains(PipelineStep.PIPELINE_STEP_OPENSEARCH_SINK)) {
            main.add(new NodeSpec("opensearch-sink", "OpenSearch Sink", "opensearch-sink", sinkCustomConfig, NodeType.NODE_TYPE_SINK));
        }

        // Resolved against the actual node count, which can differ from the requested set after
        // effectiveSteps adds or removes steps.
        List<E2ETransportType> resolvedTransports = resolveEdgeTransports(main.size(), edgeTransports);

        PipelineGraph.Builder graphBuilder = PipelineGraph.newBuilder()
                .setGraphId(graphId)
                .setClusterId(clusterId)
                .setName("Pipeline crawl (" + source.name().replace("PIPELINE_SOURCE_", "")
                        + " + " + main.size() + " step" + (main.size() == 1 ? "" : "s") + ")")
                .setDescription("Auto-built by RunPipelineCrawl. source=" + source.name()
                        + " steps=" + effective + " observe=" + observedSteps
                        + " edge_transports=" + resolvedTransports)
                .setMode(GraphMode.GRAPH_MODE_PRODUCTION)
                .setVersion(1);

        graphBuilder.addNodes(buildIntakeNode(datasourceId));
        // INTAKE → step_1 is always gRPC.
        graphBuilder.addEdges(GraphEdge.newBuilder()
                .setEdgeId("intake-to-" + main.get(0).nodeId())
                .setFromNodeId(INTAKE_NODE_ID)
                .setToNodeId(main.get(0).nodeId())
                .setPriority(10)
                .setTransportType(TransportType.TRANSPORT_TYPE_GRPC)
                .build());
        // "testing-sidecar" appears here only when PIPELINE_STEP_TESTING_SIDECAR is persisted. The
        // main-flow terminal is never built rich; only taps are.
        Set<String> persistedNodeIds = stepsToNodeIds(persistedSteps);
        for (NodeSpec spec : main) {
            graphBuilder.addNodes(spec.toNode(tuningHelper, kafkaPartitions,
                    persistedNodeIds.contains(spec.nodeId())));
        }

        // Terminal sink node.
        graphBuilder.addNodes(buildTapNode("testing-sidecar", "Testing Sidecar (Terminal)", false,
                persistedNodeIds.contains("testing-sidecar")));

        // Main-flow edges — per-edge transport from resolvedTransports. The
        // final step_N → testing-sidecar edge is always gRPC.
        for (int i = 0; i + 1 < main.size(); i++) {
            // transports[i] labels the edge main[i] → main[i+1]. Example: parser, chunker,
            // embedder with [KAFKA, REDIS] gives MESSAGING, then REDIS.
            graphBuilder.addEdges(GraphEdge.newBuilder()
                    .setEdgeId(main.get(i).nodeId() + "-to-" + main.get(i + 1).nodeId())
                    .setFromNodeId(main.get(i).nodeId())
                    .setToNodeId(main.get(i + 1).nodeId())
                    .setPriority(10)
                    .setTransportType(mapTransport(resolvedTransports.get(i)))
                    .build());
        }
        // With a single step, this edge leaves the same node the intake edge enters.
        graphBuilder.addEdges(GraphEdge.newBuilder()
                .setEdgeId(main.get(main.size() - 1).nodeId() + "-to-testing-sidecar")
                .setFromNodeId(main.get(main.size() - 1).nodeId())
                .setToNodeId("testing-sidecar")
                .setPriority(10)
                .setTransportType(TransportType.TRANSPORT_TYPE_GRPC)
                .build());

        // Tap nodes — one per step, fed from the step's output.
        List<String> tapIds = new ArrayList<>();
        Set<String> richTaps = new LinkedHashSet<>();
        Set<String> observedNodeIds = stepsToNodeIds(observedSteps);
        for (NodeSpec spec : main) {
            String tapId = "tap-" + spec.nodeId();
            // Observed steps that have no main-flow node produce no rich tap here.
            boolean rich = observedNodeIds.contains(spec.nodeId());
            // Taps never carry the persist flag; persistence applies only to module nodes and the
            // terminal.
            graphBuilder.addNodes(buildTapNode(tapId, "Tap (" + spec.name() + ")", rich, false));
            // module → tap edge.
            graphBuilder.addEdges(GraphEdge.newBuilder()
                    .setEdgeId(spec.nodeId() + "-to-" + tapId)
                    .setFromNodeId(spec.nodeId())
                    .setToNodeId(tapId)
                    .setPriority(20)
                    .setTransportType(TransportType.TRANSPORT_TYPE_GRPC)
                    .build());
            tapIds.add(tapId);
            if (rich) richTaps.add(tapId);
        }

        // Receivers are listed as taps in chain order, then the terminal last.
        List<String> receiveIds = new ArrayList<>(tapIds);
        receiveIds.add("testing-sidecar");
        return new Built(
                graphBuilder.build(),
                INTAKE_NODE_ID,
                "testing-sidecar",
                main.stream().map(NodeSpec::nodeId).toList(),
                Collections.unmodifiableList(tapIds),
                Collections.unmodifiableList(receiveIds),
                Collections.unmodifiableSet(richTaps));
    }

    /**
     * Drop UNSPECIFIED and the testing-sidecar (always the terminal, never a
     * chain node), enforce implicit constraints, strip parser for
     * JDBC-source and add it for SINGLE_DOC / S3 sources.
     */
    Set<PipelineStep> effectiveSteps(PipelineSource source, Set<PipelineStep> requested) {
        EnumSet<PipelineStep> out = EnumSet.noneOf(PipelineStep.class);
        for (PipelineStep s : requested) {
            if (s == PipelineStep.PIPELINE_STEP_UNSPECIFIED
                    || s == PipelineStep.PIPELINE_STEP_TESTING_SIDECAR) continue;
            out.add(s);
        }
        // Enforce implicit constraints.
        if (out.contains(PipelineStep.PIPELINE_STEP_SEMANTIC_GRAPH)) out.add(PipelineStep.PIPELINE_STEP_EMBEDDER);
        if (out.contains(PipelineStep.PIPELINE_STEP_EMBEDDER))       out.add(PipelineStep.PIPELINE_STEP_CHUNKER);

        // Source-aware parser handling: JDBC never gets a parser node;
        // SINGLE_DOC and S3 always get one.
        if (source == PipelineSource.PIPELINE_SOURCE_JDBC) {
            // Removes parser even when the caller requested it explicitly.
            out.remove(PipelineStep.PIPELINE_STEP_PARSER);
        } else if (source == PipelineSource.PIPELINE_SOURCE_SINGLE_DOC
                || source == PipelineSource.PIPELINE_SOURCE_S3) {
            // Only auto-fill parser when other steps are requested.
            if (!out.isEmpty()) {
                out.add(PipelineStep.PIPELINE_STEP_PARSER);
            }
        }
        return out;
    }

    /**
     * Tap-only topology: no requested module nodes. INTAKE connects
     * directly to the testing-sidecar.
     */
    private Built buildTapOnly(String graphId, String clusterId,
                                Set<PipelineStep> observed, Set<PipelineStep> persisted,
                                int kafkaPartitions, String datasourceId) {
        String sidecarId = "testing-sidecar";
        // In tap-only mode the terminal is the only receiver, so observing any step makes it rich.
        boolean rich = !observed.isEmpty();
        // Persists only when PIPELINE_STEP_TESTING_SIDECAR is in the persisted set.
        boolean persist = stepsToNodeIds(persisted).contains(sidecarId);
        PipelineGraph graph = PipelineGraph.newBuilder()
                .setGraphId(graphId)
                .setClusterId(clusterId)
                .setName("Pipeline crawl (transport-floor — no modules)")
                .setDescription("Auto-built by RunPipelineCrawl with no steps selected.")
                .setMode(GraphMode.GRAPH_MODE_PRODUCTION)
                .setVersion(1)
                .addNodes(buildIntakeNode(datasourceId))
                .addNodes(buildTapNode(sidecarId, "Testing Sidecar (Terminal)", rich, persist))
                .addEdges(GraphEdge.newBuilder()
                        .setEdgeId("intake-to-" + sidecarId)
                        .setFromNodeId(INTAKE_NODE_ID)
                        .setToNodeId(sidecarId)
                        .setPriority(10)
                        .setTransportType(TransportType.TRANSPORT_TYPE_GRPC)
                        .build())
                .build();
        return new Built(graph, INTAKE_NODE_ID, sidecarId,
                List.of(), List.of(), List.of(sidecarId),
                rich ? Set.of(sidecarId) : Set.of());
    }

    /** INTAKE node — datasource subscription entry point. */
    private GraphNode buildIntakeNode(String datasourceId) {
        return GraphNode.newBuilder()
                .setNodeId(INTAKE_NODE_ID)
                .setName("Intake (datasource subscription)")
                .setNodeType(NodeType.NODE_TYPE_INTAKE)
                .setDatasourceId(datasourceId == null ? "" : datasourceId)
                .setMode(NodeMode.NODE_MODE_PRODUCTION)
                .build();
    }

    private GraphNode buildTapNode(String nodeId, String displayName, boolean rich, boolean persist) {
        GraphNode.Builder b = GraphNode.newBuilder()
                .setNodeId(nodeId)
                .setName(displayName)
                .setNodeType(NodeType.NODE_TYPE_SINK)
                .setModuleId("module-testing-sidecar")
                .setMode(NodeMode.NODE_MODE_PRODUCTION);
        // custom_config is set only when a flag applies; otherwise the field stays absent.
        if (rich || persist) {
            // BOTH feature-gate flags ride on custom_config.config_params.
            ProcessConfiguration.Builder cc = ProcessConfiguration.newBuilder();
            if (rich) cc.putConfigParams("_observe_rich", "1");
            if (persist) cc.putConfigParams(PARAM_PERSIST_TRANSPORT, "true");
            b.setCustomConfig(cc.build());
        }
        return b.build();
    }

    /**
     * Resolve the per-edge transport list. Empty/null input defaults every edge
     * to KAFKA. Non-empty input must be sized exactly N-1.
     */
    private List<E2ETransportType> resolveEdgeTransports(int mainNodeCount, List<E2ETransportType> edgeTransports) {
        // Example: 1 node expects 0 transports and 4 nodes expect 3. The max guards a count of 0.
        int expected = Math.max(0, mainNodeCount - 1);
        if (expected == 0) {
            // No main-flow edges between steps, so no transports may be given.
            if (edgeTransports != null && !edgeTransports.isEmpty()) {
                throw new IllegalArgumentException(
                        "edge_transports must be empty for a tap-only graph (no main-flow edges); got "
                                + edgeTransports.size());
            }
            return List.of();
        }
        if (edgeTransports == null || edgeTransports.isEmpty()) {
            // Returns an immutable list of KAFKA entries, one per edge.
            return Collections.nCopies(expected, E2ETransportType.E2E_TRANSPORT_TYPE_KAFKA);
        }
        if (edgeTransports.size() != expected) {
            throw new IllegalArgumentException(
                    "edge_transports size mismatch: expected " + expected
                            + " (one per main-flow edge), got " + edgeTransports.size());
        }
        // The caller's list is returned as is.
        return edgeTransports;
    }

    private TransportType mapTransport(E2ETransportType t) {
        // GRPC, UNSPECIFIED and any unlisted value map to gRPC. A null element throws
        // NullPointerException.
        return switch (t) {
            case E2E_TRANSPORT_TYPE_KAFKA -> TransportType.TRANSPORT_TYPE_MESSAGING;
            case E2E_TRANSPORT_TYPE_REDIS -> TransportType.TRANSPORT_TYPE_REDIS;
            default -> TransportType.TRANSPORT_TYPE_GRPC;
        };
    }

    private Set<String> stepsToNodeIds(Set<PipelineStep> steps) {
        Set<String> out = new LinkedHashSet<>();
        for (PipelineStep s : steps) {
            // UNSPECIFIED and any unlisted step contribute no node id.
            switch (s) {
                case PIPELINE_STEP_ECHO              -> out.add("echo");
                case PIPELINE_STEP_PARSER            -> out.add("parser");
                case PIPELINE_STEP_CHUNKER           -> out.add("chunker");
                case PIPELINE_STEP_EMBEDDER          -> out.add("embedder");
                case PIPELINE_STEP_SEMANTIC_GRAPH    -> out.add("semantic-graph");
                case PIPELINE_STEP_QUALITY           -> out.add("quality");
                case PIPELINE_STEP_OPENSEARCH_SINK   -> out.add("opensearch-sink");
                case PIPELINE_STEP_TESTING_SIDECAR   -> out.add("testing-sidecar");
                default -> {}
            }
        }
        return out;
    }

    /** Lightweight helper to keep node construction terse and the persist-flag injection in one place. */
    private record NodeSpec(String nodeId, String name, String moduleId, Struct customConfig, NodeType type) {
        /**
         * The JSON config goes into json_config and the persist flag into config_params, both on
         * one ProcessConfiguration.
         */
        GraphNode toNode(E2ETuningHelper helper, int kafkaPartitions, boolean persistTransport) {
            GraphNode.Builder b = GraphNode.newBuilder()
                    .setNodeId(nodeId)
                    .setName(name)
                    .setNodeType(type)
                    .setModuleId(moduleId)
                    .setMode(NodeMode.NODE_MODE_PRODUCTION);
            if (customConfig != null || persistTransport) {
                ProcessConfiguration.Builder cc = ProcessConfiguration.newBuilder();
                if (customConfig != null) cc.setJsonConfig(customConfig);
                if (persistTransport) cc.putConfigParams(PARAM_PERSIST_TRANSPORT, "true");
                b.setCustomConfig(cc.build());
            }
            // Only embedder / semantic-graph filter out documents with an
            // empty body.
            if (type == NodeType.NODE_TYPE_PROCESSOR
                    && (nodeId.equals("embedder") || nodeId.equals("semantic-graph"))) {
                b.addFilterConditions("document.search_metadata.body != ''");
            }
            // Partitions are applied last, after the config and filters are set.
            return helper.applyKafkaPartitions(b, kafkaPartitions).build();
        }
    }
}
