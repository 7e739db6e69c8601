// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import ai.pipestream.config.v1.GraphEdge;
import ai.pipestream.config.v1.GraphNode;
import ai.pipestream.config.v1.NodeType;
import ai.pipestream.config.v1.PipelineGraph;
import ai.pipestream.data.module.v1.PipeStepProcessorServiceGrpc;
import ai.pipestream.data.module.v1.ProcessDataRequest;
import ai.pipestream.data.module.v1.ProcessDataResponse;
import ai.pipestream.data.module.v1.ProcessingOutcome;
import ai.pipestream.data.module.v1.ServiceMetadata;
import ai.pipestream.data.v1.ErrorInfo;
import ai.pipestream.data.v1.Ownership;
import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.data.v1.StepExecutionRecord;
import ai.pipestream.engine.v1.CreateAndActivateGraphRequest;
import ai.pipestream.engine.v1.CreateAndActivateGraphResponse;
import ai.pipestream.engine.v1.CreateDatasourceInstanceRequest;
import ai.pipestream.engine.v1.CreateDatasourceInstanceResponse;
import ai.pipestream.engine.v1.DatasourceInstance;
import ai.pipestream.engine.v1.DatasourceInstanceInfo;
import ai.pipestream.engine.v1.DeleteAllGraphVersionsRequest;
import ai.pipestream.engine.v1.DeleteAllGraphVersionsResponse;
import ai.pipestream.engine.v1.GetActiveGraphRequest;
import ai.pipestream.engine.v1.GetActiveGraphResponse;
import ai.pipestream.engine.v1.ListDatasourceInstancesByGraphRequest;
import ai.pipestream.engine.v1.ListDatasourceInstancesByGraphResponse;
import ai.pipestream.engine.v1.PipelineGraphServiceGrpc;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import io.grpc.Grpc;
import io.grpc.InsecureChannelCredentials;
import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jboss.logging.Logger;

/**
 * Stand-in for the platform's engine: stores pipeline graphs ({@code PipelineGraphService}), with
 * numbered versions of which the newest is active, and datasource bindings, and routes each
 * uploaded document through the active graph its datasource enters.
 *
 * <p><b>Routing.</b> From the INTAKE node subscribed to the datasource (or the entry node of a
 * binding), the document walks the graph's edges breadth first, lower priority first. Each node
 * with a module gets the document through that module's {@code ProcessData} at
 * {@code stubs.module.<module_id>} with the node's custom config, and its {@code output_doc} goes
 * on to the next hops; a failed node ends its branch. Every node run publishes a
 * {@link StepExecutionRecord}. All transports (gRPC, messaging, redis) are direct gRPC calls here.
 * A node's {@code filter_conditions} of the form {@code document.<field path> ==|!= '<text>'} skip
 * the node (and its branch) when false.
 *
 * <p><b>Consul.</b> Activation writes {@code <stubs.consul.node-topics-path>/<cluster>.<graph>.<node>/topic}
 * and {@code .../lease} per node, the layout the sidecar's cleanup scans; deleting the graph removes them.
 */
public final class EngineStub extends PipelineGraphServiceGrpc.PipelineGraphServiceImplBase {

    private static final Logger LOG = Logger.getLogger(EngineStub.class);
    private static final int MAX_HOPS = 64;
    private static final long MODULE_DEADLINE_SECONDS = 120;
    private static final Pattern FILTER = Pattern.compile("^\\s*document((?:\\.\\w+)+)\\s*(==|!=)\\s*'(.*)'\\s*$");

    private record Binding(long version, DatasourceInstance instance) {}

    private record Entry(PipelineGraph graph, String nodeId) {}

    private record Hop(String nodeId, PipeDoc doc, int hop) {}

    private final StubSettings settings;
    private final ConsulKvStub consul;
    private final StepEvents events;
    private final String topicsPath;
    /** graph id → stored versions, oldest first; the last one is active. */
    private final Map<String, List<PipelineGraph>> graphs = new ConcurrentHashMap<>();
    /** graph id → activation order, to pick the newest graph a datasource enters. */
    private final Map<String, Long> activatedAt = new ConcurrentHashMap<>();
    private final Map<String, List<Binding>> bindings = new ConcurrentHashMap<>();
    private final Map<String, ManagedChannel> channels = new ConcurrentHashMap<>();
    private final AtomicLong activations = new AtomicLong();
    private final ExecutorService routing = Executors.newVirtualThreadPerTaskExecutor();

    public EngineStub(StubSettings settings, ConsulKvStub consul, StepEvents events) {
        this.settings = settings;
        this.consul = consul;
        this.events = events;
        this.topicsPath = settings.get("stubs.consul.node-topics-path").replaceAll("/+$", "");
    }

    // ---- PipelineGraphService ------------------------------------------------------------

    @Override
    public void getActiveGraph(GetActiveGraphRequest req, StreamObserver<GetActiveGraphResponse> out) {
        PipelineGraph g;
        if (!req.getGraphId().isEmpty()) {
            g = active(req.getGraphId());
            if (g != null && !req.getClusterId().isEmpty() && !req.getClusterId().equals(g.getClusterId())) {
                g = null;
            }
        } else if (!req.getClusterId().isEmpty()) {
            g = activeGraphs().stream().filter(a -> a.getClusterId().equals(req.getClusterId())).findFirst().orElse(null);
        } else {
            out.onError(Status.INVALID_ARGUMENT.withDescription("graph_id or cluster_id is required").asRuntimeException());
            return;
        }
        GetActiveGraphResponse.Builder resp = GetActiveGraphResponse.newBuilder().setFound(g != null);
        if (g != null) {
            resp.setGraph(g);
        }
        out.onNext(resp.build());
        out.onCompleted();
    }

    @Override
    public void createAndActivateGraph(CreateAndActivateGraphRequest req, StreamObserver<CreateAndActivateGraphResponse> out) {
        String problem = validate(req.getGraph());
        if (problem != null) {
            out.onError(Status.INVALID_ARGUMENT.withDescription(problem).asRuntimeException());
            return;
        }
        PipelineGraph stored;
        synchronized (this) {
            List<PipelineGraph> versions = graphs.computeIfAbsent(req.getGraph().getGraphId(), k -> new ArrayList<>());
            PipelineGraph previous = versions.isEmpty() ? null : versions.get(versions.size() - 1);
            stored = req.getGraph().toBuilder().setVersion(previous == null ? 1 : previous.getVersion() + 1).build();
            if (previous != null) {
                removeNodeKeys(previous);
            }
            versions.add(stored);
            activatedAt.put(stored.getGraphId(), activations.incrementAndGet());
            writeNodeKeys(stored);
        }
        LOG.infof("Graph %s v%d activated by %s (cluster %s, %d nodes, %d edges)", stored.getGraphId(),
                stored.getVersion(), req.getCreatedBy(), stored.getClusterId(), stored.getNodesCount(), stored.getEdgesCount());
        out.onNext(CreateAndActivateGraphResponse.newBuilder().setGraph(stored).build());
        out.onCompleted();
    }

    @Override
    public void listDatasourceInstancesByGraph(ListDatasourceInstancesByGraphRequest req,
                                               StreamObserver<ListDatasourceInstancesByGraphResponse> out) {
        List<DatasourceInstanceInfo> found = bindings.getOrDefault(req.getGraphId(), List.of()).stream()
                .filter(b -> req.getVersion() == 0 || b.version() == req.getVersion())
                .map(b -> DatasourceInstanceInfo.newBuilder().setInstance(b.instance()).build()).toList();
        out.onNext(ListDatasourceInstancesByGraphResponse.newBuilder().addAllInstances(found).build());
        out.onCompleted();
    }

    @Override
    public void createDatasourceInstance(CreateDatasourceInstanceRequest req,
                                         StreamObserver<CreateDatasourceInstanceResponse> out) {
        PipelineGraph g = graphs.getOrDefault(req.getGraphId(), List.of()).stream()
                .filter(v -> req.getVersion() == 0 || v.getVersion() == req.getVersion()).reduce((a, b) -> b).orElse(null);
        String problem = g == null ? "graph " + req.getGraphId() + " v" + req.getVersion() + " not found"
                : req.getDatasourceId().isBlank() ? "datasource_id is required"
                : g.getNodesList().stream().noneMatch(n -> n.getNodeId().equals(req.getEntryNodeId()))
                        ? "entry node " + req.getEntryNodeId() + " is not in graph " + req.getGraphId()
                : null;
        CreateDatasourceInstanceResponse.Builder resp = CreateDatasourceInstanceResponse.newBuilder();
        if (problem != null) {
            resp.setSuccess(false).setMessage(problem);
        } else {
            DatasourceInstance inst = DatasourceInstance.newBuilder().setDatasourceInstanceId(UUID.randomUUID().toString())
                    .setDatasourceId(req.getDatasourceId()).setEntryNodeId(req.getEntryNodeId()).build();
            bindings.computeIfAbsent(req.getGraphId(), k -> new java.util.concurrent.CopyOnWriteArrayList<>())
                    .add(new Binding(g.getVersion(), inst));
            LOG.infof("Datasource %s bound to %s v%d at %s by %s", req.getDatasourceId(), req.getGraphId(),
                    g.getVersion(), req.getEntryNodeId(), req.getCreatedBy());
            resp.setSuccess(true).setMessage("bound").setInstance(inst);
        }
        out.onNext(resp.build());
        out.onCompleted();
    }

    @Override
    public void deleteAllGraphVersions(DeleteAllGraphVersionsRequest req, StreamObserver<DeleteAllGraphVersionsResponse> out) {
        List<PipelineGraph> gone;
        synchronized (this) {
            gone = graphs.remove(req.getGraphId());
            activatedAt.remove(req.getGraphId());
            bindings.remove(req.getGraphId());
            if (gone != null) {
                gone.forEach(this::removeNodeKeys);
            }
        }
        int count = gone == null ? 0 : gone.size();
        LOG.infof("Graph %s: %d version(s) deleted", req.getGraphId(), count);
        out.onNext(DeleteAllGraphVersionsResponse.newBuilder().setSuccess(true).setDeletedCount(count).build());
        out.onCompleted();
    }

    private static String validate(PipelineGraph g) {
        if (g.getGraphId().isBlank()) {
            return "graph.graph_id is required";
        }
        Set<String> ids = new HashSet<>();
        for (GraphNode n : g.getNodesList()) {
            if (n.getNodeId().isBlank() || !ids.add(n.getNodeId())) {
                return "node ids must be non-empty and unique (" + n.getNodeId() + ")";
            }
            if (n.getNodeType() == NodeType.NODE_TYPE_INTAKE && n.getDatasourceId().isBlank()) {
                return "INTAKE node " + n.getNodeId() + " has no datasource_id";
            }
        }
        for (GraphEdge e : g.getEdgesList()) {
            if (!ids.contains(e.getFromNodeId()) || !ids.contains(e.getToNodeId())) {
                return "edge " + e.getEdgeId() + " joins unknown nodes " + e.getFromNodeId() + " -> " + e.getToNodeId();
            }
        }
        return null;
    }

    private String nodeKey(PipelineGraph g, GraphNode n) {
        return topicsPath + "/" + g.getClusterId() + "." + g.getGraphId() + "." + n.getNodeId() + "/";
    }

    private void writeNodeKeys(PipelineGraph g) {
        for (GraphNode n : g.getNodesList()) {
            String key = nodeKey(g, n);
            consul.put(key + "topic", "pipestream." + g.getGraphId() + "." + n.getNodeId());
            consul.put(key + "lease", ModuleDoors.toJson(Map.of("graph_id", g.getGraphId(), "version", g.getVersion(),
                    "node_id", n.getNodeId(), "module_id", n.getModuleId())));
        }
    }

    private void removeNodeKeys(PipelineGraph g) {
        g.getNodesList().forEach(n -> consul.deletePrefix(nodeKey(g, n)));
    }

    private PipelineGraph active(String graphId) {
        List<PipelineGraph> versions = graphs.get(graphId);
        synchronized (this) {
            return versions == null || versions.isEmpty() ? null : versions.get(versions.size() - 1);
        }
    }

    /** Active graphs, newest activation first. */
    private List<PipelineGraph> activeGraphs() {
        return activatedAt.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .map(e -> active(e.getKey())).filter(java.util.Objects::nonNull).toList();
    }

    // ---- routing -------------------------------------------------------------------------

    /**
     * Routes {@code doc}, uploaded through {@code datasourceId} of {@code accountId}, through the
     * newest active graph that datasource enters. Returns at once; the walk runs on a virtual
     * thread. Returns false when no active graph takes the datasource.
     */
    public boolean route(String datasourceId, String accountId, String crawlId, PipeDoc doc) {
        Entry entry = entryFor(datasourceId);
        if (entry == null) {
            LOG.warnf("No active graph takes datasource %s — doc %s not routed", datasourceId, doc.getDocId());
            return false;
        }
        PipeDoc owned = doc.toBuilder().setOwnership(Ownership.newBuilder().setAccountId(accountId)).build();
        String streamId = UUID.randomUUID().toString();
        routing.execute(() -> {
            try {
                walk(entry, owned, crawlId == null ? "" : crawlId, streamId);
            } catch (RuntimeException e) {
                LOG.errorf(e, "Routing doc %s through %s failed", doc.getDocId(), entry.graph().getGraphId());
            }
        });
        return true;
    }

    private Entry entryFor(String datasourceId) {
        for (PipelineGraph g : activeGraphs()) {
            for (GraphNode n : g.getNodesList()) {
                if (n.getNodeType() == NodeType.NODE_TYPE_INTAKE && n.getDatasourceId().equals(datasourceId)) {
                    return new Entry(g, n.getNodeId());
                }
            }
            for (Binding b : bindings.getOrDefault(g.getGraphId(), List.of())) {
                if (b.version() == g.getVersion() && b.instance().getDatasourceId().equals(datasourceId)) {
                    return new Entry(g, b.instance().getEntryNodeId());
                }
            }
        }
        return null;
    }

    private void walk(Entry entry, PipeDoc doc, String crawlId, String streamId) {
        PipelineGraph g = entry.graph();
        Map<String, GraphNode> nodes = g.getNodesList().stream()
                .collect(Collectors.toMap(GraphNode::getNodeId, Function.identity()));
        Map<String, List<GraphEdge>> outgoing = g.getEdgesList().stream()
                .sorted(Comparator.comparingInt(GraphEdge::getPriority))
                .collect(Collectors.groupingBy(GraphEdge::getFromNodeId));
        Deque<Hop> queue = new ArrayDeque<>(List.of(new Hop(entry.nodeId(), doc, 0)));
        while (!queue.isEmpty()) {
            Hop h = queue.poll();
            GraphNode node = nodes.get(h.nodeId());
            PipeDoc next = h.doc();
            if (!node.getModuleId().isEmpty()) {
                String failed = failedFilter(node, next);
                if (failed != null) {
                    LOG.debugf("Doc %s skips %s/%s: filter %s", next.getDocId(), g.getGraphId(), node.getNodeId(), failed);
                    continue;
                }
                next = runNode(g, node, h, crawlId, streamId);
                if (next == null) {
                    continue;
                }
            }
            if (h.hop() >= MAX_HOPS) {
                LOG.warnf("Doc %s stopped at %s/%s after %d hops", next.getDocId(), g.getGraphId(), node.getNodeId(), h.hop());
                continue;
            }
            for (GraphEdge e : outgoing.getOrDefault(node.getNodeId(), List.of())) {
                queue.add(new Hop(e.getToNodeId(), next, h.hop() + 1));
            }
        }
    }

    /** Runs the node's module on the hop's doc; returns the doc for the next hops, or null when the node failed. */
    private PipeDoc runNode(PipelineGraph g, GraphNode node, Hop h, String crawlId, String streamId) {
        PipeDoc in = h.doc();
        String error;
        try {
            ManagedChannel ch = channel(node.getModuleId());
            ProcessDataRequest req = ProcessDataRequest.newBuilder()
                    .setDocument(in)
                    .setConfig(node.getCustomConfig())
                    .setMetadata(ServiceMetadata.newBuilder().setPipelineName(g.getGraphId())
                            .setPipeStepName(node.getNodeId()).setStreamId(streamId)
                            .setCurrentHopNumber(h.hop()).setCrawlId(crawlId))
                    .build();
            ProcessDataResponse resp = PipeStepProcessorServiceGrpc.newBlockingStub(ch)
                    .withDeadlineAfter(MODULE_DEADLINE_SECONDS, TimeUnit.SECONDS).processData(req);
            if (resp.getOutcome() == ProcessingOutcome.PROCESSING_OUTCOME_SUCCESS) {
                publish(crawlId, in, node, "SUCCESS", null);
                PipeDoc out = resp.hasOutputDoc() ? resp.getOutputDoc() : in;
                return out.toBuilder().setOwnership(in.getOwnership()).build();
            }
            error = describeFailure(resp);
        } catch (StatusRuntimeException e) {
            error = node.getModuleId() + " call failed: " + e.getStatus();
        } catch (IllegalStateException e) {
            error = e.getMessage();
        }
        LOG.warnf("Doc %s failed at %s/%s: %s", in.getDocId(), g.getGraphId(), node.getNodeId(), error);
        publish(crawlId, in, node, "FAILED", error);
        return null;
    }

    private static String describeFailure(ProcessDataResponse resp) {
        StringBuilder sb = new StringBuilder("outcome ").append(resp.getOutcome());
        if (resp.hasErrorDetails()) {
            try {
                sb.append(": ").append(JsonFormat.printer().omittingInsignificantWhitespace().print(resp.getErrorDetails()));
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                sb.append(": ").append(resp.getErrorDetails());
            }
        }
        resp.getLogEntriesList().forEach(l -> sb.append("; ").append(l.getMessage()));
        return sb.toString();
    }

    private void publish(String crawlId, PipeDoc doc, GraphNode node, String disposition, String error) {
        StepExecutionRecord.Builder r = StepExecutionRecord.newBuilder().setCrawlId(crawlId)
                .setDocumentId(doc.getDocId()).setNodeId(node.getNodeId()).setDisposition(disposition);
        if (error != null) {
            r.setDispositionReason(error).setErrorInfo(ErrorInfo.newBuilder().setErrorMessage(error));
        }
        events.publish(r.build());
    }

    private ManagedChannel channel(String moduleId) {
        String address = settings.moduleAddress(moduleId);
        if (address == null) {
            throw new IllegalStateException("no address for module " + moduleId + " (stubs.module." + moduleId + ")");
        }
        return channels.computeIfAbsent(address, a -> Grpc.newChannelBuilder(a, InsecureChannelCredentials.create())
                .maxInboundMessageSize(256 * 1024 * 1024).build());
    }

    /** The first of the node's filter conditions the doc fails, or null when it passes them all. */
    private static String failedFilter(GraphNode node, PipeDoc doc) {
        for (String cond : node.getFilterConditionsList()) {
            Matcher m = FILTER.matcher(cond);
            if (!m.matches()) {
                LOG.debugf("Filter '%s' of %s not understood — ignored", cond, node.getNodeId());
                continue;
            }
            Object v = doc;
            for (String part : m.group(1).substring(1).split("\\.")) {
                FieldDescriptor f = v instanceof Message msg ? msg.getDescriptorForType().findFieldByName(part) : null;
                v = f == null || f.isRepeated() ? null : ((Message) v).getField(f);
            }
            boolean equal = v != null && String.valueOf(v).equals(m.group(3));
            if (v == null || equal != m.group(2).equals("==")) {
                return cond;
            }
        }
        return null;
    }

    /** Closes the module channels and stops routing. */
    public void close() {
        routing.shutdownNow();
        channels.values().forEach(ManagedChannel::shutdownNow);
    }
}
