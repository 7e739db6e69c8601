/*
 * Runs one engine-perf load test at a time for a named module. It provisions an account, a
 * datasource with a fresh API key and a two-node intake-to-module graph, then streams corpus
 * documents through the connector intake service on a virtual thread. Upload results go into
 * shared atomic counters, and processing progress comes from the observation collector under the
 * run's crawl id. start, status and stop are synchronized on the session, so a start cannot
 * overlap a stop. The volatile fields carry run state between those callers and the publisher
 * thread.
 */
package ai.pipestream.module.pipelineprobe.moduletest.engineperf;

import ai.pipestream.config.v1.GraphEdge;
import ai.pipestream.config.v1.GraphMode;
import ai.pipestream.config.v1.GraphNode;
import ai.pipestream.config.v1.NodeMode;
import ai.pipestream.config.v1.NodeType;
import ai.pipestream.config.v1.PipelineGraph;
import ai.pipestream.config.v1.TransportType;
import ai.pipestream.connector.intake.v1.ConnectorIntakeServiceGrpc;
import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.data.v1.ProcessConfiguration;
import ai.pipestream.module.pipelineprobe.RichObservationCollector;
import ai.pipestream.module.pipelineprobe.grpc.EngineGraphClient;
import ai.pipestream.module.pipelineprobe.moduletest.scaffold.StepScaffold;
import ai.pipestream.module.pipelineprobe.moduletest.scaffold.StepScaffolds;
import ai.pipestream.module.pipelineprobe.opensearch.OpenSearchTestSetupService;
import ai.pipestream.module.pipelineprobe.pipelinecrawl.AccountManager;
import ai.pipestream.module.pipelineprobe.pipelinecrawl.ActiveCrawlRegistry;
import ai.pipestream.module.pipelineprobe.pipelinecrawl.DatasourceManager;
import ai.pipestream.module.pipelineprobe.pipelinecrawl.DefaultChunkerConfig;
import ai.pipestream.module.pipelineprobe.pipelinecrawl.EmbedderFixturesRegistrar;
import ai.pipestream.module.pipelineprobe.sampledata.SampleDataLoader;
import ai.pipestream.module.pipelineprobe.sampledata.SampleDataRegistry;
import ai.pipestream.opensearch.v1.IndexingStrategy;

import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import io.grpc.Channel;
import io.quarkus.grpc.GrpcClient;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.logging.Logger;

/**
 * Owns the engine-perf run's start/stop/progress end-to-end so the test UI is a
 * pure observer/driver. One session at a time.
 *
 * On start(): ensures an engine-perf account + datasource, rotates its key,
 * getOrCreates the single-step intake→module graph, then streams the corpus
 * through ConnectorIntakeService on a virtual thread. Progress is read live
 * from the RichObservationCollector.
 */
@ApplicationScoped
public class ModuleEnginePerfSession {

    private static final Logger LOG = Logger.getLogger(ModuleEnginePerfSession.class);

    /** Connector type the engine-perf datasources are created for. */
    public static final String CONNECTOR_TYPE = "testing-sidecar";
    /**
     * Upper bound on uploads sent but not yet acknowledged; the publisher blocks once this many
     * are pending.
     */
    private static final int IN_FLIGHT_CAP = 64;
    private static final String OPENSEARCH_INSTANCE = "opensearch";

    /**
     * Container-injected collaborators, shared by every run of this application-scoped session.
     */
    @Inject AccountManager accounts;
    @Inject DatasourceManager datasources;
    @Inject EngineGraphClient engineGraphClient;
    @Inject SampleDataRegistry registry;
    @Inject SampleDataLoader loader;
    @Inject StepScaffolds scaffolds;
    @Inject DefaultChunkerConfig defaultChunkerConfig;
    @Inject EmbedderFixturesRegistrar embedderFixtures;
    @Inject OpenSearchTestSetupService openSearchSetup;
    @Inject RichObservationCollector collector;
    @Inject ActiveCrawlRegistry activeCrawls;
    // Inject the Channel produced by @GrpcClient and build the stub on it.
    @GrpcClient("connector-intake") Channel intakeChannel;
    /**
     * Asynchronous stub that every run's IntakeDocStream is built on.
     */
    private ConnectorIntakeServiceGrpc.ConnectorIntakeServiceStub intakeStub;

    /**
     * Runs after injection, so intakeChannel is already set when the stub is built.
     */
    @PostConstruct
    void initStub() {
        this.intakeStub = ConnectorIntakeServiceGrpc.newStub(intakeChannel);
    }

    /**
     * Per-run state, volatile because the publisher thread reads running and status() reads the
     * counters while the run is in progress.
     */
    private volatile String module;
    private volatile String crawlId;
    private volatile boolean running;
    private volatile boolean publishDone;
    private volatile long startMs;
    private volatile int requested;

    private final AtomicInteger uploadedOk = new AtomicInteger();
    private final AtomicInteger uploadFailed = new AtomicInteger();
    /**
     * Shared across runs; each permit taken before an upload is given back in that upload's
     * completion callback.
     */
    private final Semaphore inFlight = new Semaphore(IN_FLIGHT_CAP);
    private volatile IntakeDocStream stream;
    private volatile Thread publisher;

    /**
     * Starts a perf run for {@code module}. {@code docs <= 0} drives the full
     * corpus; otherwise {@code docs} documents are sent, cycling through the corpus.
     */
    public synchronized Map<String, Object> start(String module, int docs) {
        // A second start while running is refused rather than starting a parallel publisher on the
        // same counters.
        if (running) {
            throw new IllegalStateException(
                "engine-perf for '" + this.module + "' is already running — stop it first");
        }

        // Resolved before any account or datasource is created, so a module with no corpus fails
        // here with nothing provisioned.
        int corpus = corpusSize(module);
        // With a corpus of 50: docs 0 sends 50 documents, and docs 120 sends 120, cycling through
        // indices 1..50 about 2.4 times.
        int total = docs <= 0 ? corpus : docs;

        // The account and the graph id are the same per-module string, which also becomes the
        // graph's cluster id in buildGraph.
        String account = "engineperf-" + module;
        String graphId = "engineperf-" + module;
        accounts.getOrCreate(account, "Engine perf (" + module + ")");
        datasources.ensureConnectorType(CONNECTOR_TYPE, "Testing Sidecar (module engine-perf)");
        DatasourceManager.DatasourceCredentials creds =
            datasources.createDatasourceForType(account, CONNECTOR_TYPE);
        // The datasource's key is rotated on every start, and only this new key is handed to the
        // stream.
        String apiKey = datasources.rotateApiKey(creds.datasourceId());

        // Graph id is fixed per module, so a re-Start reuses the same graph id.
        engineGraphClient.getOrCreateActiveGraph(
            buildGraph(graphId, account, module, creds.datasourceId()),
            graphId, account, "module-engine-perf");

        this.module = module;
        // A new crawl id per start, "engineperf-" plus the first 8 characters of a random UUID,
        // keeps each run's collector observations separate.
        this.crawlId = "engineperf-" + UUID.randomUUID().toString().substring(0, 8);
        this.requested = total;
        // Counters are reset only after the graph is in place, so a failure in provisioning leaves
        // the previous run's figures visible.
        this.uploadedOk.set(0);
        this.uploadFailed.set(0);
        this.publishDone = false;
        this.startMs = System.currentTimeMillis();
        // This is set before the publisher starts, because its loop exits as soon as running is
        // false.
        this.running = true;
        // Register the run's crawl id so its observations are tracked as an active crawl.
        activeCrawls.register(crawlId);
        this.stream = new IntakeDocStream(intakeStub, creds.datasourceId(),
            apiKey, crawlId, Duration.ofSeconds(15), Duration.ofSeconds(60));

        // These are captured as locals so the publisher and its log line keep this run's crawl id
        // and stream, which stop() clears.
        final String runCrawl = this.crawlId;
        final IntakeDocStream runStream = this.stream;
        this.publisher = Thread.ofVirtual().name("engineperf-publish-" + module).start(() -> {
            try {
                // Checking running on each iteration lets stop() end the loop even when no upload
                // is blocking.
                for (int i = 0; i < total && running; i++) {
                    // Corpus indices are 1-based: for corpus 50, i = 49 gives 50 and i = 50 gives
                    // 1 again.
                    Optional<PipeDoc> doc = fetchDoc(module, (i % corpus) + 1);
                    if (doc.isEmpty()) {
                        // A missing document is skipped without counting as a failure, so
                        // uploadedOk plus uploadFailed can end below requested.
                        continue;
                    }
                    // Ownership is cleared from the fetched document before it is sent.
                    PipeDoc clean = doc.get().toBuilder().clearOwnership().build();
                    // Blocks while 64 uploads are pending; stop()'s interrupt throws
                    // InterruptedException here.
                    inFlight.acquire();
                    // The id combines the crawl id with the loop index, so a corpus document sent
                    // twice in one run gets two distinct ids.
                    final String sourceDocId = runCrawl + "-" + i;
                    runStream.upload(clean, sourceDocId).whenComplete((ack, err) -> {
                        inFlight.release();
                        // An error, a null ack and an unsuccessful ack all count as one failure.
                        if (err != null || ack == null || !ack.success()) {
                            uploadFailed.incrementAndGet();
                        } else {
                            uploadedOk.incrementAndGet();
                        }
                    });
                }
            } catch (InterruptedException stopped) {
                // Restores the interrupt flag that the InterruptedException cleared.
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                // A runtime error ends the publishing loop, but the finally block still marks
                // publishing done.
                LOG.errorf(e, "engine-perf publish failed for %s", module);
            } finally {
                // This is set in finally, so drained can still become true after an interrupt or
                // an error. Only while this run is current: after stop() and a new start() the
                // flag is the new run's.
                synchronized (ModuleEnginePerfSession.this) {
                    if (runCrawl.equals(crawlId)) publishDone = true;
                }
                LOG.infof("engine-perf publish done: module=%s crawl=%s ok=%d failed=%d",
                    module, runCrawl, uploadedOk.get(), uploadFailed.get());
            }
        });
        return status();
    }

    /** Live progress from the collector's per-crawl terminal counts + rate bands. */
    public synchronized Map<String, Object> status() {
        // LinkedHashMap keeps the keys in insertion order for the caller.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("running", running);
        m.put("module", module);
        m.put("crawlId", crawlId);
        m.put("requested", requested);
        m.put("uploadedOk", uploadedOk.get());
        m.put("uploadFailed", uploadFailed.get());
        m.put("publishDone", publishDone);
        // Reported as 0 once the run is stopped, not as the final duration.
        m.put("elapsedMs", running ? (System.currentTimeMillis() - startMs) : 0L);
        // Snapshots are keyed by the run's crawl id and "tap-" plus the module name; there is no
        // snapshot before the first start.
        var snap = crawlId == null ? null : collector.snapshot(crawlId, "tap-" + module);
        if (snap != null) {
            // Every terminal outcome counts toward done, including duplicates, no-ops, rejects and
            // errors.
            long done = snap.totalCount() + snap.duplicateCount() + snap.noOpCount()
                + snap.rejectCount() + snap.errorCount();
            m.put("processed", snap.totalCount());
            m.put("updates", snap.duplicateCount());
            m.put("noOp", snap.noOpCount());
            m.put("reject", snap.rejectCount());
            m.put("errors", snap.errorCount());
            // With 100 uploads acknowledged and 93 done, backlog is 7; it is clamped at 0 if done
            // runs ahead.
            m.put("backlog", Math.max(0, uploadedOk.get() - done));
            m.put("ratePerSecRecent", snap.rateRecent());
            m.put("ratePerSecOverall", snap.rateOverall());
            // Drained needs both the end of publishing and every acknowledged upload reaching a
            // terminal count.
            m.put("drained", publishDone && done >= uploadedOk.get());
            if (snap.lastErrorMessage() != null && !snap.lastErrorMessage().isEmpty()) {
                m.put("lastError", snap.lastErrorMessage());
            }
        } else {
            // Without a snapshot only processed, backlog and drained are added, so callers must
            // allow for the other keys being absent.
            m.put("processed", 0);
            m.put("backlog", uploadedOk.get());
            m.put("drained", false);
        }
        return m;
    }

    /** Stops the publisher and closes the stream. Idempotent. */
    public synchronized Map<String, Object> stop() {
        // The status is captured before anything is torn down, so the returned map keeps the run's
        // last counts and elapsed time.
        Map<String, Object> last = status();
        this.running = false;
        if (publisher != null) {
            // Interrupting wakes a publisher blocked on inFlight.acquire; clearing the reference
            // makes a repeated stop skip this step.
            publisher.interrupt();
            publisher = null;
        }
        IntakeDocStream s = this.stream;
        if (s != null) {
            try {
                // A failed close is logged and does not stop the rest of the teardown, which still
                // unregisters the crawl.
                s.close();
            } catch (RuntimeException e) {
                LOG.warnf(e, "engine-perf stream close failed");
            }
            this.stream = null;
        }
        // crawlId is left set after stop, so status() still reads the stopped run's snapshot.
        if (crawlId != null) {
            activeCrawls.unregister(crawlId);
        }
        last.put("running", false);
        return last;
    }

    private int corpusSize(String module) {
        // A scaffold that declares its own corpus size takes precedence over the sample-data
        // registry; fetchDoc picks its source the same way.
        StepScaffold sc = scaffolds.forStep(module);
        if (sc.corpusSize().isPresent()) {
            return sc.corpusSize().getAsInt();
        }
        return registry.expectedDocCount(module).orElseThrow(() ->
            new IllegalArgumentException("No corpus dataset feeds module '" + module + "'"));
    }

    private Optional<PipeDoc> fetchDoc(String module, int index) {
        StepScaffold sc = scaffolds.forStep(module);
        return sc.corpusSize().isPresent() ? sc.corpusDoc(index) : loader.loadDoc(module, index);
    }

    private PipelineGraph buildGraph(String graphId, String clusterId, String module, String datasourceId) {
        GraphNode intake = GraphNode.newBuilder()
            .setNodeId("intake").setName("Intake (engine-perf subscription)")
            .setNodeType(NodeType.NODE_TYPE_INTAKE).setDatasourceId(datasourceId)
            .setMode(NodeMode.NODE_MODE_PRODUCTION).build();
        GraphNode.Builder mod = GraphNode.newBuilder()
            .setNodeId(module).setName("Engine perf: " + module)
            .setNodeType("opensearch-sink".equals(module) ? NodeType.NODE_TYPE_SINK : NodeType.NODE_TYPE_PROCESSOR)
            .setModuleId(module).setMode(NodeMode.NODE_MODE_PRODUCTION);
        Struct config = nodeConfig(module);
        // Without custom config the node is left to its schema defaults.
        if (config != null) {
            mod.setCustomConfig(ProcessConfiguration.newBuilder().setJsonConfig(config).build());
        }
        return PipelineGraph.newBuilder()
            .setGraphId(graphId).setClusterId(clusterId)
            .setName("Module engine-perf: " + module)
            .setDescription("Single-step intake→module graph for engine-path perf.")
            .setMode(GraphMode.GRAPH_MODE_PRODUCTION)
            .addNodes(intake).addNodes(mod.build())
            .addEdges(GraphEdge.newBuilder()
                .setEdgeId("intake-to-" + module).setFromNodeId("intake").setToNodeId(module)
                .setPriority(10).setTransportType(TransportType.TRANSPORT_TYPE_MESSAGING).build())
            .build();
    }

    /**
     * Per-step node config for the module under test (null = schema defaults).
     * chunker: sentence strategy on the body.
     * semantic-graph: semantic boundaries computed with the "minilm" model.
     * opensearch-sink: sets up the index fixtures and points plan_ids at the planned setup.
     */
    private Struct nodeConfig(String module) {
        return switch (module) {
            case "chunker" -> defaultChunkerConfig.sentence10x3OnBody(true);
            case "semantic-graph" -> Struct.newBuilder()
                .putFields("compute_semantic_boundaries", Value.newBuilder().setBoolValue(true).build())
                .putFields("boundary_embedding_model_id", Value.newBuilder().setStringValue("minilm").build())
                .build();
            // This case provisions index fixtures and a plan on every start, not only when
            // building the config.
            case "opensearch-sink" -> {
                String indexName = "idx-engineperf-opensearch-sink";
                // Vector set ids from the embedder pipeline fixtures, registered in one plan.
                List<String> vsIds = embedderFixtures.registerForEmbedderPipeline();
                OpenSearchTestSetupService.SinkPerfSetup setup =
                    openSearchSetup.setupForSink(indexName,
                        IndexingStrategy.INDEXING_STRATEGY_CHUNK_COMBINED, vsIds);
                // Semantic configs for the chunk-combined index.
                embedderFixtures.registerSemanticConfigsForIndex(indexName,
                    IndexingStrategy.INDEXING_STRATEGY_CHUNK_COMBINED);
                yield Struct.newBuilder()
                    .putFields("opensearch_instance",
                        Value.newBuilder().setStringValue(OPENSEARCH_INSTANCE).build())
                    .putFields("plan_ids", Value.newBuilder()
                        .setStringValue("[\"" + setup.planId() + "\"]").build())
                    .build();
            }
            default -> null;
        };
    }
}
