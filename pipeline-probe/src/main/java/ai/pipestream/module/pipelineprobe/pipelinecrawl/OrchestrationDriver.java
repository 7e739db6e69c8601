package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.module.pipelineprobe.RichObservationCollector;
import ai.pipestream.module.pipelineprobe.TransportTestCounter;
import ai.pipestream.module.pipelineprobe.e2e.PipelineGraphFactory;
import ai.pipestream.module.pipelineprobe.grpc.EngineGraphClient;
import ai.pipestream.opensearch.v1.CreateIndexPlanRequest;
import ai.pipestream.opensearch.v1.GetIndexPlanRequest;
import ai.pipestream.opensearch.v1.GetIndexPlanResponse;
import ai.pipestream.opensearch.v1.IndexPlan;
import ai.pipestream.opensearch.v1.IndexPlanServiceGrpc;
import ai.pipestream.opensearch.v1.IndexPlanStatus;
import ai.pipestream.opensearch.v1.IndexingStrategy;
import ai.pipestream.opensearch.v1.ListIndexPlansRequest;
import ai.pipestream.opensearch.v1.ListIndexPlansResponse;
import ai.pipestream.testing.harness.v1.E2EStepOutcome;
import ai.pipestream.testing.harness.v1.ObservationSnapshot;
import ai.pipestream.testing.harness.v1.PipelineSource;
import ai.pipestream.testing.harness.v1.PipelineStep;
import ai.pipestream.testing.harness.v1.RunPipelineCrawlRequest;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.quarkus.grpc.GrpcClient;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jboss.logging.Logger;

/**
 * Sequences a single PipelineCrawl run from validated request to terminal
 * event. Owns the per-run lifecycle:
 * <ol>
 *   <li>Resolve the intake account (and, when split, the pipeline
 *       account).</li>
 *   <li>If sinking to OpenSearch: create or reuse a per-graph IndexPlan
 *       via opensearch-manager and wait for it to become READY.</li>
 *   <li>Create the datasource for the intake account.</li>
 *   <li>Build the pipeline graph and register it with the engine via
 *       {@code EngineGraphClient}.</li>
 *   <li>Dispatch the source (JDBC, S3 or single document) and poll every
 *       second until the run drains, the deadline elapses, or the thread
 *       is interrupted, emitting a {@code running} event each tick.</li>
 *   <li>When sinking to OpenSearch, wait for the indexing receipts to
 *       drain.</li>
 *   <li>Emit a final {@code summary} event.</li>
 * </ol>
 *
 * <p><b>Error policy.</b> Any unrecoverable error throws; the caller maps
 * it to a gRPC status. Run resources are cleaned up in every case unless
 * {@code skip_cleanup} is set.
 */
@ApplicationScoped
public class OrchestrationDriver {

    private static final Logger LOG = Logger.getLogger(OrchestrationDriver.class);

    /** Polling cadence of the wait loops. */
    private static final long POLL_INTERVAL_MS = 1_000L;

    /** Hard deadline when the caller didn't supply
     *  {@link RunPipelineCrawlRequest#getPollingTimeoutSeconds()}. */
    private static final long DEFAULT_DEADLINE_MS = 600_000L;

    /** Number of missing doc_ids listed per stage in the FAILED message. */
    private static final int MISSING_ID_SAMPLE = 20;

    /** S3 source: consecutive unchanged ticks required before declaring
     *  the run drained when the s3-connector's status is unavailable. */
    private static final int S3_STABILITY_TICKS = 10;

    /** S3 source: consecutive unchanged ticks required, with every
     *  dispatched doc resolved, before a connector-status-gated run
     *  drains. */
    private static final int S3_OUTCOME_SETTLE_TICKS = 3;

    @Inject AccountManager accountManager;
    @Inject DatasourceManager datasourceManager;
    @Inject TerminalDocCapture terminalDocCapture;
    @Inject JdbcCrawlManager jdbcCrawlManager;
    @Inject JdbcDispatchSubscriber jdbcDispatchSubscriber;
    @Inject S3CrawlManager s3CrawlManager;
    @Inject SingleDocDispatcher singleDocDispatcher;
    @Inject SidecarTapPoller sidecarTapPoller;
    @Inject S3DispatchSubscriber s3DispatchSubscriber;
    @Inject PipelineGraphFactory graphFactory;
    @Inject EngineGraphClient engineGraphClient;
    @Inject DefaultChunkerConfig defaultChunkerConfig;
    @Inject EmbedderFixturesRegistrar embedderFixtures;
    @Inject TransportTestCounter transportTestCounter;
    @Inject RichObservationCollector richCollector;
    @Inject ActiveCrawlRegistry activeCrawls;
    @Inject RunRedisStreamsCleanup runRedisStreamsCleanup;
    @Inject OpenSearchPoller osPoller;
    @Inject IndexingLedgerPoller ledgerPoller;
    @Inject CrawlCleanupService crawlCleanup;
    @GrpcClient("opensearch-manager") IndexPlanServiceGrpc.IndexPlanServiceBlockingStub indexPlanClient;

    /** Deadline applied to a single {@code IndexPlanService} unary RPC. */
    private static final long INDEX_PLAN_DEADLINE_SECONDS = 10L;

    /** opensearch-manager instance id put on the sink config. */
    private static final String OPENSEARCH_INSTANCE = "opensearch";

    /** How long to wait for opensearch-manager to report a freshly-created
     *  IndexPlan as READY, polled in {@link #waitForIndexPlanReady}. */
    private static final long INDEX_PLAN_READY_TIMEOUT_SECONDS = 180L;

    /** Tick cadence for the IndexPlan-READY poll loop. */
    private static final long INDEX_PLAN_READY_POLL_MS = 1_000L;

    /**
     * Execute one pipeline crawl synchronously. Blocks the calling
     * thread through the entire run. Throws on setup failure; the
     * caller maps that to a gRPC status.
     *
     * @param req         the run request; its source config and step
     *                    shape are validated here before anything is
     *                    provisioned.
     * @param emitter     Per-event sink for progress and completion
     *                    events.
     */
    public void run(RunPipelineCrawlRequest req, EventEmitter emitter) {
        long t0 = System.currentTimeMillis();

        // Source-config presence check runs before the shape check so a
        // missing source config block gets its own pointed error.
        switch (req.getSource()) {
            case PIPELINE_SOURCE_JDBC -> {
                if (!req.hasJdbc()) {
                    throw new IllegalArgumentException(
                            "Source=JDBC requires source_config.jdbc to be set on the request");
                }
            }
            case PIPELINE_SOURCE_S3 -> {
                if (!req.hasS3()) {
                    throw new IllegalArgumentException(
                            "Source=S3 requires source_config.s3 to be set on the request");
                }
            }
            case PIPELINE_SOURCE_SINGLE_DOC -> {
                // No source_config presence check for SINGLE_DOC.
            }
            default -> throw new IllegalArgumentException(
                    "PipelineSource is required");
        }

        // The shape check runs only after the source-config check, so a missing config block is
        // reported by its own message first.
        graphFactory.validateShape(
                req.getSource(),
                toEnumSet(req.getStepsList()),
                req.getEdgeTransportsList());

        emitter.emit("init", E2EStepOutcome.E2E_STEP_OUTCOME_STARTED,
                "Resolving account, building graph, binding datasource...",
                0L, List.of());

        // Two accounts back the run. The intake account owns the
        // datasource and the crawl trigger; the pipeline account owns
        // the engine graph. Without `separate_intake_pipeline` both are
        // the same account.
        String intakeAccount;
        String pipelineAccount;
        try {
            emitter.emit("init", E2EStepOutcome.E2E_STEP_OUTCOME_STARTED,
                    "Setup: resolving account(s)...", 0L, List.of());
            intakeAccount = accountManager.resolveAccount(
                    req.getAccountId(), "Pipeline Crawl (intake)");
            pipelineAccount = req.getSeparateIntakePipeline()
                    ? accountManager.resolveAccount(
                            req.getPipelineAccountId(), "Pipeline Crawl (pipeline cluster)")
                    : intakeAccount;
        } catch (RuntimeException e) {
            failSetup(emitter, t0, "Account setup failed: " + e.getMessage(), e);
            throw e;
        }

        // Per-run reset on the intake account so state from a prior run
        // doesn't leak into this one.
        sidecarTapPoller.resetAccount(intakeAccount);

        // This must match the graphId runInner derives, since cleanup deletes by this value. For
        // example, pipeline account "acct-7" gives graph "pipeline-crawl-acct-7", plan
        // "plan-pipeline-crawl-acct-7" and index "idx-pipeline-crawl-acct-7".
        String graphId = "pipeline-crawl-" + pipelineAccount;
        // Everything the run provisions gets recorded here the
        // moment it exists, so the ninja cleanup in the finally
        // block below can delete resources even when the run
        // fails part-way.
        RunProvisioned provisioned = new RunProvisioned();
        // The try starts only after both accounts resolve. An account failure rethrows above
        // without running any of the cleanup in this finally.
        try {
            runInner(req, emitter, t0, intakeAccount, pipelineAccount, provisioned);
        } finally {
            // Lifecycle + ninja cleanup, always. skip_cleanup=true
            // leaves ALL run resources behind.
            sidecarTapPoller.resetAccount(intakeAccount);
            terminalDocCapture.clear(intakeAccount);
            // A redis-streams failure is only logged, so it cannot stop the ninja cleanup below.
            // If runInner threw, that exception still propagates once this finally completes.
            try {
                runRedisStreamsCleanup.dropForGraph(graphId);
            } catch (RuntimeException cleanupError) {
                LOG.warnf(cleanupError,
                        "Run cleanup: redis-streams unlink failed for graphId=%s", graphId);
            }
            runNinjaCleanup(req, emitter, intakeAccount, pipelineAccount, graphId, provisioned);
        }
    }

    /** Resources a single run provisions, recorded for cleanup. */
    private static final class RunProvisioned {
        /**
         * These fields stay null until each resource exists. Cleanup receives whatever was
         * recorded, so a run that failed before a stage passes null for it.
         */
        volatile String planId;
        volatile String datasourceId;
    }

    /**
     * Per-run ninja cleanup: deletes the run's resources through
     * {@link CrawlCleanupService}, unless the run set
     * {@code skip_cleanup}. With {@code retain_index} the OpenSearch
     * indices and plan are kept. Cleanup failures never fail the run;
     * they are logged and reported as a FAILED cleanup event.
     */
    private void runNinjaCleanup(RunPipelineCrawlRequest req,
                                 EventEmitter emitter,
                                 String intakeAccount,
                                 String pipelineAccount,
                                 String graphId,
                                 RunProvisioned provisioned) {
        // This return skips only the CrawlCleanupService deletions. The tap reset, terminal-doc
        // clear and redis-streams drop in run's finally have already happened by this point.
        if (req.getSkipCleanup()) {
            emitter.emit("cleanup",
                    E2EStepOutcome.E2E_STEP_OUTCOME_SUCCESS,
                    "Cleanup skipped (skip_cleanup=true) — all run resources retained",
                    0L, List.of());
            return;
        }
        long c0 = System.currentTimeMillis();
        emitter.emit("cleanup",
                E2EStepOutcome.E2E_STEP_OUTCOME_STARTED,
                "Ninja cleanup: deleting run resources"
                        + (req.getRetainIndex() ? " (retaining OS indices + plan)" : "") + "...",
                0L, List.of());
        try {
            List<String> audit = crawlCleanup.cleanupRun(
                    new CrawlCleanupService.RunResources(
                            intakeAccount, req.getAccountId().isEmpty(),
                            pipelineAccount,
                            req.getSeparateIntakePipeline()
                                    ? req.getPipelineAccountId().isEmpty()
                                    : req.getAccountId().isEmpty(),
                            graphId, provisioned.planId, provisioned.datasourceId,
                            req.getRetainIndex()));
            long elapsed = System.currentTimeMillis() - c0;
            // Per-step cleanup audit rides the event's details payload.
            com.google.protobuf.Struct.Builder auditStruct = com.google.protobuf.Struct.newBuilder();
            for (int i = 0; i < audit.size(); i++) {
                // Struct fields are a map. The zero-padded keys ("00", "01", ...) let a consumer
                // recover step order by sorting, which holds for up to 100 steps.
                auditStruct.putFields(String.format("%02d", i),
                        com.google.protobuf.Value.newBuilder().setStringValue(audit.get(i)).build());
            }
            emitter.emit("cleanup",
                    E2EStepOutcome.E2E_STEP_OUTCOME_SUCCESS,
                    "Cleanup complete in " + elapsed + "ms (" + audit.size() + " step(s)"
                            + (req.getRetainIndex() ? ", index retained" : "") + ")",
                    elapsed, List.of(),
                    auditStruct.build());
        } catch (RuntimeException cleanupError) {
            long elapsed = System.currentTimeMillis() - c0;
            LOG.errorf(cleanupError, "Ninja cleanup failed for graph=%s", graphId);
            emitter.emit("cleanup",
                    E2EStepOutcome.E2E_STEP_OUTCOME_FAILED,
                    "Cleanup FAILED: " + cleanupError.getMessage()
                            + " — leaked resources; run the /cleanup/crawl-runs sweep",
                    elapsed, List.of());
        }
    }

    /** Everything after account setup. Separated so {@link #run}'s
     *  finally block wraps it. */
    private void runInner(RunPipelineCrawlRequest req,
                          EventEmitter emitter,
                          long t0,
                          String intakeAccount,
                          String pipelineAccount,
                          RunProvisioned provisioned) {
        Set<PipelineStep> reqSteps = toEnumSet(req.getStepsList());
        Set<PipelineStep> obsSteps = toEnumSet(req.getObserveStepsList());
        Set<PipelineStep> persistSteps = toEnumSet(req.getPersistStepsList());

        // The graph and cluster live on the pipeline account.
        String graphId = "pipeline-crawl-" + pipelineAccount;
        // The cluster id is the pipeline account itself, so every run on the same pipeline account
        // shares one graph and cluster id.
        String clusterId = pipelineAccount;

        // Stage 1 — chunker config (only when chunker is in the requested set).
        Struct chunkerConfig = reqSteps.contains(PipelineStep.PIPELINE_STEP_CHUNKER)
                ? defaultChunkerConfig.sentence10x3OnBody(
                        reqSteps.contains(PipelineStep.PIPELINE_STEP_EMBEDDER))
                : null;

        // Stage 1.5 — OpenSearch sink. Provision a per-graph IndexPlan,
        // wait for it to be READY, then build the sink config carrying
        // the instance id and the plan ids (as a JSON array string).
        Struct sinkConfig = null;
        if (reqSteps.contains(PipelineStep.PIPELINE_STEP_OPENSEARCH_SINK)) {
            IndexingStrategy strategy = resolveIndexingStrategy(req);

            // Embedder fixtures register before the IndexPlan so their
            // vector set ids can be enrolled on the plan.
            List<String> planVsIds = reqSteps.contains(PipelineStep.PIPELINE_STEP_EMBEDDER)
                    ? embedderFixtures.registerForEmbedderPipeline()
                    : List.of();

            // The returned value is the plan id. On reuse it is the existing row's id, not
            // necessarily the name built here, and everything below keys off it.
            String planId = ensureIndexPlanForCrawl(graphId, planVsIds, strategy);
            // Record before the readiness wait so cleanup can delete the
            // plan even when the wait fails.
            provisioned.planId = planId;
            // The readiness wait comes before the semantic-config and sink setup, so nothing is
            // pointed at the index until the plan reports READY.
            waitForIndexPlanReady(planId, emitter);
            if (reqSteps.contains(PipelineStep.PIPELINE_STEP_SEMANTIC_GRAPH)) {
                emitter.emit("init",
                        E2EStepOutcome.E2E_STEP_OUTCOME_STARTED,
                        "Provisioning semantic centroid indices for idx-" + graphId + "...",
                        0L, List.of());
                embedderFixtures.registerSemanticConfigsForIndex("idx-" + graphId, strategy);
            }
            // The sink takes plan ids as a JSON array string, for example
            // ["plan-pipeline-crawl-acct-7"].
            String planIdsJson = "[\"" + planId + "\"]";
            sinkConfig = Struct.newBuilder()
                    .putFields("opensearch_instance", Value.newBuilder().setStringValue(OPENSEARCH_INSTANCE).build())
                    .putFields("plan_ids", Value.newBuilder().setStringValue(planIdsJson).build())
                    .build();
        }

        // Stage 1.7 — semantic_graph config (only when semantic_graph is
        // in the requested set).
        Struct semanticConfig = null;
        if (reqSteps.contains(PipelineStep.PIPELINE_STEP_SEMANTIC_GRAPH)) {
            semanticConfig = com.google.protobuf.Struct.newBuilder()
                    .putFields("compute_semantic_boundaries", com.google.protobuf.Value.newBuilder().setBoolValue(true).build())
                    .putFields("boundary_embedding_model_id", com.google.protobuf.Value.newBuilder().setStringValue("minilm").build())
                    .build();
        }

        // Stage 2 — datasource + per-run credentials.
        emitter.emit("init", E2EStepOutcome.E2E_STEP_OUTCOME_STARTED,
                "Setup: resolving datasource...", System.currentTimeMillis() - t0, List.of());
        DatasourceManager.DatasourceCredentials creds = datasourceManager.createDatasource(
                intakeAccount, req.getSource());
        // The id is recorded immediately after creation, so a failure in graph build or
        // registration still deletes the datasource.
        provisioned.datasourceId = creds.datasourceId();

        // Stage 3 — graph build.
        emitter.emit("init", E2EStepOutcome.E2E_STEP_OUTCOME_STARTED,
                "Setup: building pipeline graph...", System.currentTimeMillis() - t0, List.of());
        // Caller-supplied parser config, if any.
        Struct parserConfig = req.hasParserConfig() ? req.getParserConfig() : null;
        PipelineGraphFactory.Built built = graphFactory.build(
                graphId, clusterId, req.getSource(),
                reqSteps, obsSteps, persistSteps,
                req.getEdgeTransportsList(),
                req.getKafkaPartitions(),
                parserConfig,
                chunkerConfig,
                null,
                semanticConfig,
                sinkConfig,
                creds.datasourceId());

        emitter.emit("init", E2EStepOutcome.E2E_STEP_OUTCOME_STARTED,
                "Setup: registering graph with engine (graphId=" + graphId
                        + ", intake subscription on " + built.entryNodeId() + ")...",
                System.currentTimeMillis() - t0, List.of());

        // Stage 4 — engine registration.
        engineGraphClient.getOrCreateActiveGraph(built.graph(), graphId, clusterId, "pipeline-crawl");

        long initElapsed = System.currentTimeMillis() - t0;
        emitter.emit("init", E2EStepOutcome.E2E_STEP_OUTCOME_SUCCESS,
                "Setup complete in " + initElapsed + "ms — entry=" + built.entryNodeId()
                        + " terminal=" + built.terminalNodeId(),
                initElapsed, List.of());

        // Stage 5 — kick the crawl.
        DispatchOutcome dispatched;
        // The branches match the sources accepted in run's switch, so the else branch only catches
        // a source added there but not here.
        if (req.getSource() == PipelineSource.PIPELINE_SOURCE_JDBC) {
            dispatched = runJdbcDispatch(req, intakeAccount, creds, built, emitter, t0);
        } else if (req.getSource() == PipelineSource.PIPELINE_SOURCE_S3) {
            dispatched = runS3Dispatch(req, intakeAccount, creds, built, emitter, t0);
        } else if (req.getSource() == PipelineSource.PIPELINE_SOURCE_SINGLE_DOC) {
            dispatched = runSingleDocDispatch(req, intakeAccount, creds, built, emitter, t0);
        } else {
            throw new IllegalStateException(
                    "Unhandled source in runInner: " + req.getSource());
        }

        // Stage 6 — optional OpenSearch drain + summary.
        long pipelineMs = System.currentTimeMillis() - t0;

        // Wait for the indexing receipts to drain when the
        // opensearch_sink step was requested.
        OsDrainResult drain = null;
        if (reqSteps.contains(PipelineStep.PIPELINE_STEP_OPENSEARCH_SINK)) {
            // dispatchedDocs may be negative for JDBC when no expected count was announced. The
            // drain phase treats any value <= 0 as an unknown target.
            drain = runOsDrainPhase(req, dispatched, "idx-" + graphId, emitter, t0);
        }

        long total = System.currentTimeMillis() - t0;
        Struct.Builder summaryDetails = Struct.newBuilder()
                .putFields("pipeline_ms",
                        Value.newBuilder().setNumberValue(pipelineMs).build())
                .putFields("total_ms",
                        Value.newBuilder().setNumberValue(total).build())
                .putFields("dispatched_docs",
                        Value.newBuilder().setNumberValue(dispatched.dispatchedDocs()).build());
        String summaryMsg = "Pipeline crawl complete in " + total + "ms";
        if (drain != null) {
            summaryDetails.putFields("os_drain_ms",
                            Value.newBuilder().setNumberValue(drain.drainMs()).build())
                    .putFields("os_docs_indexed",
                            Value.newBuilder().setNumberValue(drain.receiptsTerminal()).build());
            summaryMsg += String.format(
                    " (pipeline %dms + OS drain %dms, %d/%d docs indexed)",
                    pipelineMs, drain.drainMs(), drain.receiptsTerminal(), dispatched.dispatchedDocs());
        }
        emitter.emit("summary", E2EStepOutcome.E2E_STEP_OUTCOME_SUCCESS,
                summaryMsg,
                total, List.of(), summaryDetails.build());
    }

    /** Per-run dispatch result: the crawl id and the number of docs the
     *  dispatch reported (feeds the OS-drain phase's target). */
    private record DispatchOutcome(String crawlId, int dispatchedDocs) {}

    /** JDBC source: trigger the crawl, subscribe to dispatch stream,
     *  then run the shared wait loop. */
    private DispatchOutcome runJdbcDispatch(RunPipelineCrawlRequest req,
                                    String accountId,
                                    DatasourceManager.DatasourceCredentials creds,
                                    PipelineGraphFactory.Built built,
                                    EventEmitter emitter,
                                    long t0) {
        emitter.emit("dispatch", E2EStepOutcome.E2E_STEP_OUTCOME_STARTED,
                "Triggering JDBC crawl...", 0L, List.of());
        long dispatchStart = System.currentTimeMillis();
        JdbcCrawlManager.JdbcDispatch dispatch = jdbcCrawlManager.setupAndTrigger(
                accountId, creds.datasourceId(), creds.apiKey(), req.getJdbc());
        long dispatchElapsed = System.currentTimeMillis() - dispatchStart;
        emitter.emit("dispatch", E2EStepOutcome.E2E_STEP_OUTCOME_SUCCESS,
                "JDBC crawl triggered: trigger=" + dispatch.triggerId(),
                dispatchElapsed, List.of());

        // The crawl id is the trigger id.
        String crawlId = dispatch.triggerId();
        RunLedger ledger = new RunLedger(crawlId);
        // Pre-register every receive-step stage so the ledger can't
        // close successfully until each stage has been observed.
        for (String receiveId : built.receiveNodeIds()) {
            // Each stage is registered before subscribing, so no dispatch event can arrive for a
            // ledger that is missing stages.
            ledger.registerStage(new StageLedger(receiveId));
        }
        JdbcDispatchSubscriber.Subscription subscription =
                jdbcDispatchSubscriber.subscribe(crawlId, ledger);
        // The crawl is registered only after subscribe returns. If subscribe throws, there is
        // nothing to unregister and the finally is never entered.
        activeCrawls.register(crawlId);
        try {
            runWaitLoop(req, accountId, crawlId, built, ledger, subscription, emitter, t0);
            // expectedRowCountOrNegative can be -1 here. The summary then reports -1 dispatched
            // docs, and the drain target counts as unknown.
            return new DispatchOutcome(crawlId, ledger.expectedRowCountOrNegative());
        } finally {
            // The subscription is cancelled before the crawl is unregistered, so the dispatch
            // stream stops feeding the ledger before the crawl is dropped from the active set.
            subscription.cancel();
            activeCrawls.unregister(crawlId);
            // Clear per-crawl rich metrics.
            richCollector.reset(crawlId);
        }
    }

    /** S3 source: optionally hydrate the bucket, trigger the crawl,
     *  subscribe to the s3-connector's status, then run the S3 wait
     *  loop. {@code dispatchedDocs} is the count that reached the
     *  terminal node. */
    private DispatchOutcome runS3Dispatch(RunPipelineCrawlRequest req,
                                  String accountId,
                                  DatasourceManager.DatasourceCredentials creds,
                                  PipelineGraphFactory.Built built,
                                  EventEmitter emitter,
                                  long t0) {
        boolean hydrate = req.getS3().getHydrateSampleData();
        emitter.emit("dispatch", E2EStepOutcome.E2E_STEP_OUTCOME_STARTED,
                hydrate ? "Hydrating bucket + triggering S3 crawl..." : "Triggering S3 crawl...",
                0L, List.of());
        long dispatchStart = System.currentTimeMillis();
        S3CrawlManager.S3Dispatch dispatch = s3CrawlManager.hydrateAndTrigger(
                accountId, creds.datasourceId(), creds.apiKey(), req.getS3());
        long dispatchElapsed = System.currentTimeMillis() - dispatchStart;
        emitter.emit("dispatch", E2EStepOutcome.E2E_STEP_OUTCOME_SUCCESS,
                "S3 crawl triggered: request=" + dispatch.requestId()
                        + (hydrate ? " (hydrated " + dispatch.hydratedCount() + " docs)" : ""),
                dispatchElapsed, List.of());

        String crawlId = dispatch.requestId();
        // The s3-connector's status drives the dispatched / total
        // counters of the wait loop.
        S3DispatchSubscriber.S3DispatchState connectorState =
                s3DispatchSubscriber.subscribe(crawlId);
        activeCrawls.register(crawlId);
        try {
            // The S3 outcome count is the number of distinct docs at terminal, not the connector's
            // total. Rejected docs are not included.
            int terminalCount = runS3WaitLoop(req, accountId, built, dispatch,
                    connectorState, emitter, t0);
            return new DispatchOutcome(crawlId, terminalCount);
        } finally {
            activeCrawls.unregister(crawlId);
            // Clear per-crawl rich metrics.
            richCollector.reset(crawlId);
        }
    }

    /** S3 wait loop. With connector status available, the run is done
     *  once the connector reports complete, every dispatched doc is
     *  resolved (reached the terminal node or was rejected) and the
     *  counts have held for {@link #S3_OUTCOME_SETTLE_TICKS} ticks.
     *
     *  <p>If the connector status is unavailable, the loop falls back to
     *  a stability gate: at least one doc at terminal and no progress
     *  for {@link #S3_STABILITY_TICKS} consecutive ticks.
     *
     *  <p>A connector-reported failure or the deadline fails the run.
     */
    private int runS3WaitLoop(RunPipelineCrawlRequest req,
                      String accountId,
                      PipelineGraphFactory.Built built,
                      S3CrawlManager.S3Dispatch dispatch,
                      S3DispatchSubscriber.S3DispatchState connectorState,
                      EventEmitter emitter,
                      long t0) {
        long start = System.currentTimeMillis();
        // The seconds value is widened to long before multiplying. An explicit 0 puts the deadline
        // at loop start, so the run fails on the first tick unless it is already done. The
        // deadline counts from loop start, not t0, so setup time is not charged against it;
        // elapsed in the messages still counts from t0.
        long pollingTimeoutMs = req.hasPollingTimeoutSeconds()
                ? req.getPollingTimeoutSeconds() * 1_000L
                : DEFAULT_DEADLINE_MS;
        long deadline = start + pollingTimeoutMs;
        String terminal = built.terminalNodeId();
        String crawlId = dispatch.requestId();
        emitter.emit("running", E2EStepOutcome.E2E_STEP_OUTCOME_STARTED,
                "Waiting for S3 crawl to drain to terminal (connector-status gated)...",
                0L, List.of());
        // The -1 sentinels make the first tick always register as movement, so stableTicks starts
        // counting from the first real observation.
        int lastCount = -1;
        // Sum of the per-stage outcome counters; together with the
        // terminal count it decides whether a tick was stable.
        long lastOutcomeSum = -1L;
        int stableTicks = 0;
        while (true) {
            int count = transportTestCounter.getUniqueCount(accountId, terminal);
            long now = System.currentTimeMillis();
            long elapsed = now - t0;
            List<ObservationSnapshot> snapshots = collectObservations(
                    crawlId, built, null, false);
            long outcomeSum = outcomeSum(snapshots);

            if (count != lastCount || outcomeSum != lastOutcomeSum) {
                stableTicks = 0;
                lastCount = count;
                lastOutcomeSum = outcomeSum;
            } else {
                stableTicks++;
            }

            // The failure check comes before the done check, so a connector-reported failure wins
            // even on a tick where every count looks complete.
            if (connectorState.isFailed()) {
                String msg = String.format(
                        "FAILED: s3-connector reported crawl failure after %d object(s): %s",
                        connectorState.dispatched(), connectorState.error());
                emitter.emit("running",
                        E2EStepOutcome.E2E_STEP_OUTCOME_FAILED,
                        msg, elapsed, snapshots);
                throw new RunSubscriptionFailed(msg, null);
            }

            boolean done;
            String doneMessage = null;
            if (connectorState.unavailable()) {
                // count > 0 keeps a run where nothing has arrived yet from passing the stability
                // gate on its tenth idle tick. Without connector status, an S3 run that never
                // delivers a doc can only end at the deadline. At the 1s poll, this gate means
                // about 10s with no change.
                done = count > 0 && stableTicks >= S3_STABILITY_TICKS;
                if (done) {
                    doneMessage = String.format(
                            "S3 crawl drained: %d doc(s) reached terminal "
                                    + "(stability gate — connector status unavailable; "
                                    + "stable %d ticks, hydrated %d, elapsed %ds)",
                            count, stableTicks, dispatch.hydratedCount(), elapsed / 1000);
                }
            } else {
                // Resolved = distinct doc_ids at terminal ∪ rejected doc_ids.
                long total = connectorState.total();
                // The counter's set is copied because addAll below mutates the set it is called
                // on. The union must not write rejected ids into the set returned by the counter.
                Set<String> resolvedIds = new HashSet<>(
                        transportTestCounter.getReceivedDocIds(accountId, terminal));
                Set<String> rejectedIds = richCollector.rejectedDocIds(crawlId);
                resolvedIds.addAll(rejectedIds);
                long rejected = rejectedIds.size();
                // A negative total means the connector has not reported one, so the run cannot
                // close that way. resolvedIds is a set, so a doc that is both at terminal and
                // rejected counts once. For example, total 50 is met by 47 terminal plus 3
                // rejected, but not by 48 terminal plus 3 rejected that overlap in 2 ids.
                done = connectorState.isComplete()
                        && total >= 0L
                        && resolvedIds.size() >= total
                        && stableTicks >= S3_OUTCOME_SETTLE_TICKS;
                if (done) {
                    doneMessage = String.format(
                            "S3 crawl drained: connector dispatched %d → %d at terminal + %d rejected, "
                                    + "%d distinct resolved (hydrated %d, elapsed %ds)",
                            total, count, rejected, resolvedIds.size(),
                            dispatch.hydratedCount(), elapsed / 1000);
                }
            }
            if (done) {
                // The snapshots are collected again with runDrained=true so the success event
                // marks every stage input-drained, which the per-tick snapshots above do not.
                List<ObservationSnapshot> drainedSnapshots = collectObservations(
                        crawlId, built, null, true);
                emitter.emit("running",
                        E2EStepOutcome.E2E_STEP_OUTCOME_SUCCESS,
                        doneMessage, elapsed, drainedSnapshots);
                return count;
            }

            // The deadline is checked after the done check. A run that drains on the same tick the
            // deadline passes still succeeds.
            if (now >= deadline) {
                String msg = String.format(
                        "FAILED: S3 polling deadline (%ds) exceeded — "
                                + "connector %s (dispatched %d, total %d), "
                                + "%d at terminal + %d rejected, hydrated %d. "
                                + "Elapsed %ds.",
                        pollingTimeoutMs / 1000,
                        connectorState.unavailable()
                                ? "status unavailable"
                                : connectorState.phase(),
                        connectorState.dispatched(), connectorState.total(),
                        count, richCollector.totalRejectedDocs(crawlId),
                        dispatch.hydratedCount(), elapsed / 1000);
                emitter.emit("running",
                        E2EStepOutcome.E2E_STEP_OUTCOME_FAILED,
                        msg, elapsed, snapshots);
                throw new RunDeadlineExceeded(msg);
            }

            emitter.emit("running", E2EStepOutcome.E2E_STEP_OUTCOME_STARTED,
                    connectorState.unavailable()
                            ? String.format("S3 terminal=%d (stability %d/%d) hydrated=%d (%ds)",
                                    count, stableTicks, S3_STABILITY_TICKS,
                                    dispatch.hydratedCount(),
                                    elapsed / 1000)
                            : String.format(
                                    "S3 connector=%s dispatched=%d terminal=%d rejected=%d hydrated=%d (%ds)",
                                    connectorState.phase(),
                                    connectorState.dispatched(), count,
                                    richCollector.totalRejectedDocs(crawlId),
                                    dispatch.hydratedCount(),
                                    elapsed / 1000),
                    elapsed, snapshots);
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RunInterrupted("S3 wait loop interrupted", e);
            }
        }
    }

    /** Single-doc source: upload the document through connector-intake.
     *  The ledger is pre-seeded with the uploaded doc_id, so the run
     *  closes once every stage has received it. */
    private DispatchOutcome runSingleDocDispatch(RunPipelineCrawlRequest req,
                                    String accountId,
                                    DatasourceManager.DatasourceCredentials creds,
                                    PipelineGraphFactory.Built built,
                                    EventEmitter emitter,
                                    long t0) {
        emitter.emit("dispatch", E2EStepOutcome.E2E_STEP_OUTCOME_STARTED,
                "Uploading single document to connector-intake...", 0L, List.of());

        // The run's crawl id — also the metrics key + active-crawls key.
        String crawlId = "single-doc-" + accountId;

        long dispatchStart = System.currentTimeMillis();
        SingleDocDispatcher.SingleDocDispatch dispatch = singleDocDispatcher.uploadAndDispatch(
                accountId, creds.datasourceId(), creds.apiKey(), req.getSingleDoc(), crawlId);
        long dispatchElapsed = System.currentTimeMillis() - dispatchStart;
        emitter.emit("dispatch", E2EStepOutcome.E2E_STEP_OUTCOME_SUCCESS,
                "Single-doc upload complete: doc_id=" + dispatch.docId(),
                dispatchElapsed, List.of());

        // Pre-seed the ledger with the single doc_id.
        RunLedger ledger = RunLedger.forKnownDocs(crawlId, List.of(dispatch.docId()));
        for (String receiveId : built.receiveNodeIds()) {
            ledger.registerStage(new StageLedger(receiveId));
        }
        activeCrawls.register(crawlId);
        try {
            // No dispatch stream for single-doc, so no subscription.
            runWaitLoop(req, accountId, crawlId, built, ledger, null, emitter, t0);
            // Output is emitted only after the wait loop succeeds. A deadline, interrupt or
            // failure throws past it.
            emitTerminalOutput(accountId, dispatch.docId(), emitter);
            return new DispatchOutcome(crawlId, 1);
        } finally {
            activeCrawls.unregister(crawlId);
            // Clear per-crawl rich metrics.
            richCollector.reset(crawlId);
        }
    }

    /**
     * Emit the most recent terminal-stage PipeDoc captured for
     * {@code accountId} as an output event. Skipped when nothing has
     * been captured; rendering failures are logged and swallowed.
     */
    private void emitTerminalOutput(String accountId, String docId, EventEmitter emitter) {
        // The lookup is by account only. docId is used only in the log and event text.
        PipeDoc finalDoc = terminalDocCapture.last(accountId);
        if (finalDoc == null) {
            LOG.debugf("No terminal doc captured for account=%s doc_id=%s — "
                    + "skipping output event", accountId, docId);
            return;
        }
        try {
            emitter.emitOutput(
                    "Final output for doc_id=" + docId,
                    PipeDocOutputSummary.toStruct(finalDoc));
        } catch (RuntimeException | InvalidProtocolBufferException e) {
            LOG.warnf(e, "Failed to render terminal output for doc_id=%s account=%s",
                    docId, accountId);
        }
    }

    /** Shared wait loop. Polls every {@link #POLL_INTERVAL_MS} until
     *  the ledger reports closed-successfully, the deadline elapses,
     *  OR the subscription fails. The subscription is checked first
     *  each tick. */
    private void runWaitLoop(RunPipelineCrawlRequest req,
                             String accountId,
                             String crawlId,
                             PipelineGraphFactory.Built built,
                             RunLedger ledger,
                             JdbcDispatchSubscriber.Subscription subscription,
                             EventEmitter emitter,
                             long t0) {
        long start = System.currentTimeMillis();
        long pollingTimeoutMs = req.hasPollingTimeoutSeconds()
                ? req.getPollingTimeoutSeconds() * 1_000L
                : DEFAULT_DEADLINE_MS;
        long deadline = start + pollingTimeoutMs;
        emitter.emit("running", E2EStepOutcome.E2E_STEP_OUTCOME_STARTED,
                "Waiting for connector dispatch + tap receive...", 0L, List.of());

        while (true) {
            // The single-doc path passes subscription=null.
            Throwable subFailure = subscription == null
                    ? null
                    : subscription.terminalErrorIfReal();
            if (subFailure != null) {
                long elapsed = System.currentTimeMillis() - t0;
                String msg = "Dispatch-stream subscription failed: "
                        + subFailure.getClass().getSimpleName() + ": "
                        + subFailure.getMessage();
                emitter.emit("running",
                        E2EStepOutcome.E2E_STEP_OUTCOME_FAILED,
                        msg, elapsed, List.of());
                throw new RunSubscriptionFailed(msg, subFailure);
            }

            // The order matters: refresh the receive sets, then stamp the expected count, then
            // test closure. The closure test and the snapshots then see this tick's data, not the
            // previous tick's.
            refreshReceiveSets(accountId, ledger);
            propagateExpectedToStages(ledger);
            long now = System.currentTimeMillis();
            long elapsed = now - t0;
            boolean runDrained = ledger.isClosedSuccessfully();
            List<ObservationSnapshot> snapshots = collectObservations(
                    crawlId, built, ledger, runDrained);
            if (runDrained) {
                emitter.emit("running",
                        E2EStepOutcome.E2E_STEP_OUTCOME_SUCCESS,
                        formatSuccessMessage(ledger, elapsed),
                        elapsed, snapshots);
                return;
            }
            if (now >= deadline) {
                String msg = formatFailureMessage(ledger, elapsed,
                        "polling deadline (" + (pollingTimeoutMs / 1000) + "s) exceeded");
                emitter.emit("running",
                        E2EStepOutcome.E2E_STEP_OUTCOME_FAILED,
                        msg, elapsed, snapshots);
                throw new RunDeadlineExceeded(msg);
            }
            emitter.emit("running", E2EStepOutcome.E2E_STEP_OUTCOME_STARTED,
                    formatTickMessage(ledger, elapsed),
                    elapsed, snapshots);
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RunInterrupted("wait loop interrupted", e);
            }
        }
    }

    /** Replace every stage's received-doc set with the current
     *  {@link TransportTestCounter} set for (account, stage). */
    private void refreshReceiveSets(String accountId, RunLedger ledger) {
        for (StageLedger stage : ledger.stages().values()) {
            Set<String> received = transportTestCounter.getReceivedDocIds(
                    accountId, stage.stageId());
            stage.replaceReceived(received);
        }
    }

    /** Stamp the run's expected count onto every stage that doesn't
     *  have one yet, once the count is known. */
    private void propagateExpectedToStages(RunLedger ledger) {
        int expected = ledger.expectedRowCountOrNegative();
        // A negative value means the connector has not announced an expected count yet. Stages
        // keep no expected count until one exists, and a count already set on a stage is never
        // overwritten.
        if (expected < 0) return;
        for (StageLedger stage : ledger.stages().values()) {
            if (stage.expectedCountOrNegative() < 0) {
                stage.setExpectedCount(expected);
            }
        }
    }

    /** Sample each rich-tap's collector and project the per-tick
     *  {@link ObservationSnapshot}. Taps without a snapshot are skipped.
     *  When a ledger is supplied, the observation carries the matching
     *  stage's expected count.
     *
     *  @param runDrained whether the whole run drained; when true every
     *  snapshot is marked input-drained, otherwise a stage counts as
     *  drained once dispatch is complete and it has received at least
     *  its expected count. */
    private List<ObservationSnapshot> collectObservations(String crawlId,
                                                          PipelineGraphFactory.Built built,
                                                          RunLedger ledger,
                                                          boolean runDrained) {
        // A null ledger (the S3 path) gives dispatchComplete=false and expected=-1, so snapshots
        // there are marked drained only when runDrained is true.
        boolean dispatchComplete = ledger != null && ledger.isDispatchComplete();
        List<ObservationSnapshot> out = new ArrayList<>();
        for (String tapNodeId : built.richTapNodeIds()) {
            var snap = richCollector.snapshot(crawlId, tapNodeId);
            if (snap == null) {
                continue;
            }
            StageLedger stage = ledger != null
                    ? ledger.stages().get(tapNodeId)
                    : null;
            int expected = stage != null ? stage.expectedCountOrNegative() : -1;
            // stage cannot be null where it is dereferenced. expected is only >= 0 when a stage
            // was found, and && short-circuits before receivedCount().
            boolean drained = runDrained
                    || (expected >= 0
                        && dispatchComplete
                        && stage.receivedCount() >= expected);
            var b = ObservationSnapshot.newBuilder()
                    .setStep(stepForTap(tapNodeId))
                    .setTotalCount(snap.totalCount())
                    .setUniqueCount(snap.uniqueCount())
                    .setDuplicateCount(snap.duplicateCount())
                    .setRateDocsPerSecRecent(snap.rateRecent())
                    .setRateDocsPerSecOverall(snap.rateOverall())
                    .setLatencyP50Ms(snap.latencyP50Ms())
                    .setLatencyP95Ms(snap.latencyP95Ms())
                    .setLatencyP99Ms(snap.latencyP99Ms())
                    .setLatencyMaxMs(snap.latencyMaxMs())
                    .setErrorCount(snap.errorCount())
                    .setNoOpCount(snap.noOpCount())
                    .setRejectCount(snap.rejectCount())
                    .setSoftErrorCount(snap.softErrorCount())
                    .setExpectedCount(expected)
                    .setInputDrained(drained);
            if (snap.rejectReasons() != null) {
                b.putAllRejectReasons(snap.rejectReasons());
            }
            if (snap.lastErrorMessage() != null) {
                b.setLastErrorMessage(snap.lastErrorMessage());
            }
            if (snap.recentDocIds() != null) {
                b.addAllRecentDocIds(snap.recentDocIds());
            }
            out.add(b.build());
        }
        return out;
    }

    /**
     * Sum of all per-stage outcome counters (total, reject, no-op,
     * soft-error, error) across the snapshots.
     */
    private static long outcomeSum(List<ObservationSnapshot> snapshots) {
        long sum = 0L;
        for (ObservationSnapshot s : snapshots) {
            // Every counter is summed, so a shift from one outcome kind to another, such as a
            // retry becoming an error, still breaks stability.
            sum += s.getTotalCount() + s.getRejectCount()
                    + s.getNoOpCount() + s.getSoftErrorCount() + s.getErrorCount();
        }
        return sum;
    }

    private static PipelineStep stepForTap(String tapNodeId) {
        return switch (tapNodeId) {
            case "tap-echo" -> PipelineStep.PIPELINE_STEP_ECHO;
            case "tap-parser" -> PipelineStep.PIPELINE_STEP_PARSER;
            case "tap-chunker" -> PipelineStep.PIPELINE_STEP_CHUNKER;
            case "tap-embedder" -> PipelineStep.PIPELINE_STEP_EMBEDDER;
            case "tap-semantic-graph" -> PipelineStep.PIPELINE_STEP_SEMANTIC_GRAPH;
            case "tap-opensearch-sink" -> PipelineStep.PIPELINE_STEP_OPENSEARCH_SINK;
            // An unknown tap id maps to UNSPECIFIED instead of throwing, so a new tap still
            // produces a snapshot.
            default -> PipelineStep.PIPELINE_STEP_UNSPECIFIED;
        };
    }

    /** Running status message during the wait loop: dispatched count
     *  (X/Y once the expected count is known), a dispatch-complete
     *  marker, and each stage's received count. */
    private static String formatTickMessage(RunLedger ledger, long elapsedMs) {
        StringBuilder sb = new StringBuilder();
        int expected = ledger.expectedRowCountOrNegative();
        sb.append("dispatch: ").append(ledger.dispatchedCount());
        if (expected >= 0) {
            sb.append('/').append(expected);
        }
        // "✓" marks dispatch complete and "·" marks it still running. A tick might read "dispatch:
        // 40/50 · parser=38/50 chunker=30/50 (12s)".
        sb.append(ledger.isDispatchComplete() ? " ✓ " : " · ");
        for (Map.Entry<String, StageLedger> e : ledger.stages().entrySet()) {
            sb.append(stageShortName(e.getKey()))
              .append('=')
              .append(e.getValue().receivedCount());
            if (expected >= 0) {
                sb.append('/').append(expected);
            }
            sb.append(' ');
        }
        sb.append('(').append(elapsedMs / 1_000).append("s)");
        return sb.toString();
    }

    /** Success — every dispatched doc_id reached every receive-step
     *  stage. */
    private static String formatSuccessMessage(RunLedger ledger, long elapsedMs) {
        return String.format(
                "Pipeline complete: dispatched %d, every stage covered (elapsed %ds)",
                ledger.dispatchedCount(), elapsedMs / 1_000);
    }

    /** Failure message. Surfaces both dispatch-side gaps (connector
     *  promised N / dispatched M) and per-stage gaps (missing doc_ids,
     *  sampled up to {@link #MISSING_ID_SAMPLE}). */
    private static String formatFailureMessage(RunLedger ledger, long elapsedMs, String reason) {
        StringBuilder sb = new StringBuilder("FAILED: ").append(reason).append(". ");
        int expected = ledger.expectedRowCountOrNegative();
        if (expected < 0) {
            sb.append("Connector never emitted EXPECTED_COUNT_KNOWN — connector ")
                    .append("may not yet implement dispatch-ledger events. ");
        } else if (ledger.dispatchedCount() != expected) {
            sb.append("Dispatch-side gap: connector promised ")
                    .append(expected).append(" but dispatched ")
                    .append(ledger.dispatchedCount()).append(". ");
        }
        // With nothing dispatched, every stage would report all of zero ids missing, so the
        // per-stage lists are skipped.
        if (!ledger.dispatchedIdsSnapshot().isEmpty()) {
            // Per-stage missing lists only when something was dispatched.
            for (Map.Entry<String, StageLedger> e : ledger.stages().entrySet()) {
                Set<String> missing = ledger.missingAt(e.getKey());
                if (!missing.isEmpty()) {
                    sb.append("Stage ").append(e.getKey())
                            .append(" missing ").append(missing.size())
                            .append('/').append(ledger.dispatchedCount())
                            .append(": ")
                            .append(missing.stream().sorted().limit(MISSING_ID_SAMPLE).toList())
                            .append(missing.size() > MISSING_ID_SAMPLE ? " (truncated)" : "")
                            .append(". ");
                }
            }
        }
        sb.append("Elapsed ").append(elapsedMs / 1_000).append("s.");
        return sb.toString();
    }

    /** "tap-opensearch-sink" → "opensearch-sink", "tap-embedder" → "embedder", etc.
     *  Compact per-stage label for the running-progress message. */
    private static String stageShortName(String stageId) {
        // 4 is the length of "tap-". Ids without that prefix are shown unchanged.
        return stageId.startsWith("tap-") ? stageId.substring(4) : stageId;
    }

    private static void failSetup(EventEmitter emitter, long t0, String message, Throwable cause) {
        long elapsed = System.currentTimeMillis() - t0;
        LOG.errorf(cause, "Pipeline crawl setup failed: %s", message);
        emitter.emit("init", E2EStepOutcome.E2E_STEP_OUTCOME_FAILED,
                message, elapsed, List.of());
    }

    /**
     * Resolve the run's IndexingStrategy from the request's
     * opensearch_settings block. Unset or UNSPECIFIED → CHUNK_COMBINED.
     */
    private static IndexingStrategy resolveIndexingStrategy(RunPipelineCrawlRequest req) {
        IndexingStrategy s = req.hasOpensearchSettings()
                ? req.getOpensearchSettings().getIndexingStrategy()
                : IndexingStrategy.INDEXING_STRATEGY_UNSPECIFIED;
        // Both an absent settings block and an explicit UNSPECIFIED resolve to CHUNK_COMBINED.
        return s == IndexingStrategy.INDEXING_STRATEGY_UNSPECIFIED
                ? IndexingStrategy.INDEXING_STRATEGY_CHUNK_COMBINED
                : s;
    }

    /**
     * Create-or-reuse a per-graph IndexPlan dedicated to this crawl,
     * enrolling the given vector sets. On ALREADY_EXISTS the existing
     * plan with the same name is looked up and its id returned.
     */
    private String ensureIndexPlanForCrawl(String graphId,
                                           List<String> vectorSetIds,
                                           IndexingStrategy strategy) {
        // Plan id and name are both "plan-<graphId>"; the index is
        // "idx-<graphId>".
        String planName = "plan-" + graphId;
        String indexName = "idx-" + graphId;
        CreateIndexPlanRequest createReq = CreateIndexPlanRequest.newBuilder()
                .setId(planName)
                .setName(planName)
                .setIndexName(indexName)
                .setIndexingStrategy(strategy)
                .addAllVectorSetIds(vectorSetIds)
                .build();
        try {
            GrpcRetry.call("opensearch-manager.createIndexPlan(" + planName + ")",
                    () -> indexPlanClient
                            .withDeadlineAfter(INDEX_PLAN_DEADLINE_SECONDS, TimeUnit.SECONDS)
                            .createIndexPlan(createReq),
                    GrpcRetry.RetryPolicy.controlPlane());
            LOG.infof("Created IndexPlan id=%s name=%s -> index %s for graph %s",
                    planName, planName, indexName, graphId);
            return planName;
        } catch (StatusRuntimeException sre) {
            // Only ALREADY_EXISTS falls through to reuse. Every other status, including one left
            // after GrpcRetry gives up, is rethrown unchanged.
            if (sre.getStatus().getCode() != Status.Code.ALREADY_EXISTS) {
                throw sre;
            }
            // Already exists: list and reuse the existing row.
            ListIndexPlansRequest listReq = ListIndexPlansRequest.newBuilder()
                    .setPage(0).setPageSize(1000).build();
            ListIndexPlansResponse list = GrpcRetry.call("opensearch-manager.listIndexPlans",
                    () -> indexPlanClient
                            .withDeadlineAfter(INDEX_PLAN_DEADLINE_SECONDS, TimeUnit.SECONDS)
                            .listIndexPlans(listReq),
                    GrpcRetry.RetryPolicy.controlPlane());
            for (IndexPlan p : list.getPlansList()) {
                if (planName.equals(p.getName())) {
                    LOG.infof("Reusing existing IndexPlan id=%s name=%s for graph %s",
                            p.getId(), p.getName(), graphId);
                    // The returned value is the row's id, not planName. Callers record and poll by
                    // this id.
                    return p.getId();
                }
            }
            throw new IllegalStateException(
                    "IndexPlan name=" + planName
                  + " reported ALREADY_EXISTS but ListIndexPlans returned no row matching that name");
        }
    }

    /**
     * Block until opensearch-manager reports the IndexPlan as READY.
     *
     * <p>Polled via getIndexPlan every {@link #INDEX_PLAN_READY_POLL_MS}
     * ms, capped at {@link #INDEX_PLAN_READY_TIMEOUT_SECONDS}s. A FAILED
     * status aborts with the plan's last error; a timeout aborts with
     * the last status.
     *
     * @param planId IndexPlan id
     * @param emitter run-progress emitter
     */
    private void waitForIndexPlanReady(String planId, EventEmitter emitter) {
        long start = System.currentTimeMillis();
        long deadline = start + INDEX_PLAN_READY_TIMEOUT_SECONDS * 1_000L;
        emitter.emit("init", E2EStepOutcome.E2E_STEP_OUTCOME_STARTED,
                "Provisioning index plan " + planId + " (waiting for READY)...",
                0L, List.of());
        // The request is built once and reused for every poll, since the id never changes.
        GetIndexPlanRequest req = GetIndexPlanRequest.newBuilder().setId(planId).build();
        while (true) {
            GetIndexPlanResponse resp = GrpcRetry.call(
                    "opensearch-manager.getIndexPlan(" + planId + ")",
                    () -> indexPlanClient
                            .withDeadlineAfter(INDEX_PLAN_DEADLINE_SECONDS, TimeUnit.SECONDS)
                            .getIndexPlan(req),
                    GrpcRetry.RetryPolicy.controlPlane());
            // READY is checked before FAILED and before the deadline. A plan that turns READY on
            // the last allowed poll still succeeds.
            IndexPlanStatus status = resp.getPlan().getStatus();
            if (status == IndexPlanStatus.INDEX_PLAN_STATUS_READY) {
                long ms = System.currentTimeMillis() - start;
                LOG.infof("IndexPlan %s READY after %d ms", planId, ms);
                emitter.emit("init", E2EStepOutcome.E2E_STEP_OUTCOME_SUCCESS,
                        "Index plan " + planId + " READY",
                        ms, List.of());
                return;
            }
            if (status == IndexPlanStatus.INDEX_PLAN_STATUS_FAILED) {
                throw new IllegalStateException(
                        "IndexPlan " + planId + " provisioning FAILED: "
                                + resp.getPlan().getLastError());
            }
            // The deadline is checked only between polls. Each getIndexPlan may take up to 10s
            // plus retries, so the total wait can run past 180s.
            if (System.currentTimeMillis() >= deadline) {
                throw new IllegalStateException(
                        "IndexPlan " + planId + " did not reach READY within "
                                + INDEX_PLAN_READY_TIMEOUT_SECONDS + "s"
                                + " (last status=" + status + ")");
            }
            try {
                Thread.sleep(INDEX_PLAN_READY_POLL_MS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new RunInterrupted(
                        "Interrupted waiting for IndexPlan " + planId, ie);
            }
        }
    }

    /** Tick cadence for the OS-drain watch. */
    private static final long OS_DRAIN_POLL_MS = 2_000L;

    /** Unchanged ticks required after every expected receipt is terminal. */
    private static final int OS_DRAIN_STABILITY_TICKS = 2;

    /** Unchanged ticks after which the drain ends even though receipts
     *  are still missing (docs that never reach the sink never produce
     *  one). */
    private static final int OS_DRAIN_ALL_QUIET_TICKS = 10;

    /** Wait until the crawl's indexing ledger shows a terminal receipt
     *  for every dispatched document and the counts have settled, or
     *  until nothing has changed for {@link #OS_DRAIN_ALL_QUIET_TICKS}
     *  ticks. Any terminally failed doc fails the run, as does the
     *  deadline. */
    private OsDrainResult runOsDrainPhase(RunPipelineCrawlRequest req,
                                          DispatchOutcome dispatched,
                                          String baseIndexName,
                                          EventEmitter emitter,
                                          long t0) {
        long start = System.currentTimeMillis();
        long pollingTimeoutMs = req.hasPollingTimeoutSeconds()
                ? req.getPollingTimeoutSeconds() * 1_000L
                : DEFAULT_DEADLINE_MS;
        long deadline = start + pollingTimeoutMs;
        String crawlId = dispatched.crawlId();
        // For S3 this is the terminal count, for single-doc it is 1, and for JDBC it is the
        // announced expected count or -1.
        int target = dispatched.dispatchedDocs();
        emitter.emit("os-drain", E2EStepOutcome.E2E_STEP_OUTCOME_STARTED,
                "Sink reached — draining to OpenSearch (crawl=" + crawlId
                        + (target > 0 ? ", expecting " + target + " doc(s)" : "") + ")...",
                0L, List.of());
        long lastFamilyTotal = -1L;
        int lastTerminal = -1;
        int stableTicks = 0;
        while (true) {
            IndexingLedgerPoller.CrawlProgress receipts;
            OpenSearchPoller.FamilySnapshot family;
            // Only StatusRuntimeException and IllegalStateException are absorbed as a skipped
            // tick. Any other exception from the pollers ends the run.
            try {
                receipts = ledgerPoller.progress(crawlId);
                family = osPoller.familyCounts(crawlId, baseIndexName);
            } catch (StatusRuntimeException | IllegalStateException pollError) {
                // A failed poll only skips the tick; the deadline still
                // bounds the phase.
                LOG.warnf(pollError, "OS-drain poll tick failed for crawl=%s — retrying", crawlId);
                // The deadline is rechecked on the error path. Without this, views that stay
                // unreachable would loop forever, because the main deadline check below is never
                // reached.
                if (System.currentTimeMillis() >= deadline) {
                    throw new RunDeadlineExceeded("OS-drain polling deadline exceeded while the drain views were unreachable: " + pollError.getMessage());
                }
                sleepTick();
                continue;
            }

            long now = System.currentTimeMillis();
            long elapsed = now - t0;

            long familyTotal = family.familyTotal();
            int terminal = receipts.terminal();

            // Both the OS family total and the terminal receipt count must hold still for a tick
            // to count as stable. A late index refresh alone resets the counter. The -1 starting
            // values make the first tick always count as movement.
            boolean moved = familyTotal != lastFamilyTotal || terminal != lastTerminal;
            if (moved) {
                stableTicks = 0;
                lastFamilyTotal = familyTotal;
                lastTerminal = terminal;
            } else {
                stableTicks++;
            }

            Struct details = drainDetails(receipts, family, target);

            // Done: every dispatched doc has a terminal receipt and the
            // counts held for OS_DRAIN_STABILITY_TICKS, or at least one
            // receipt exists and nothing moved for OS_DRAIN_ALL_QUIET_TICKS.
            boolean receiptsComplete = target > 0 && terminal >= target;
            boolean allQuiet = terminal > 0 && stableTicks >= OS_DRAIN_ALL_QUIET_TICKS;
            if ((receiptsComplete && stableTicks >= OS_DRAIN_STABILITY_TICKS) || allQuiet) {
                // Any terminally failed doc fails the run.
                if (receipts.failed() > 0) {
                    String msg = String.format(
                            "OS drain FAILED: %d doc(s) terminally failed indexing "
                                    + "(%d ok, %d partial, %d skipped of %s dispatched) after %ds",
                            receipts.failed(), receipts.success(),
                            receipts.partialSuccess(), receipts.skipped(),
                            target > 0 ? String.valueOf(target) : "?", elapsed / 1000);
                    emitter.emit("os-drain",
                            E2EStepOutcome.E2E_STEP_OUTCOME_FAILED,
                            msg, elapsed, List.of(), details);
                    throw new RunOsDrainFailed(msg);
                }
                // Name the docs that never produced a receipt.
                String gap = target > 0 && terminal < target
                        ? String.format(" — %d doc(s) never produced a receipt "
                                + "(filtered or dropped before the sink)", target - terminal)
                        : "";
                // Receipts can be terminal while OS still reports zero docs, because counts lag
                // the index refresh. This note explains a zero in an otherwise successful drain.
                String osNote = familyTotal == 0L && terminal > 0
                        ? " (OS counts trail the index refresh interval)" : "";
                emitter.emit("os-drain", E2EStepOutcome.E2E_STEP_OUTCOME_SUCCESS,
                        String.format("OpenSearch drain complete in %ds: %d doc(s) indexed, "
                                        + "%d OS doc(s) across %d index(es)%s%s",
                                elapsed / 1000, terminal, familyTotal,
                                family.counts().size(), gap, osNote),
                        elapsed, List.of(), details);
                return new OsDrainResult(elapsed, terminal, familyTotal);
            }
            if (now >= deadline) {
                String msg = String.format(
                        "OS-drain deadline (%ds) exceeded: receipts %d/%s "
                                + "(in-flight %d, retrying %d), %d OS doc(s) landed",
                        pollingTimeoutMs / 1000, terminal,
                        target > 0 ? String.valueOf(target) : "?",
                        receipts.inFlight(), receipts.failedRetrying(),
                        familyTotal);
                emitter.emit("os-drain",
                        E2EStepOutcome.E2E_STEP_OUTCOME_FAILED,
                        msg, elapsed, List.of(), details);
                throw new RunDeadlineExceeded(msg);
            }
            emitter.emit("os-drain", E2EStepOutcome.E2E_STEP_OUTCOME_STARTED,
                    String.format(
                            "indexed %d/%s (ok %d, retrying %d) — %d OS doc(s) (%ds)",
                            terminal,
                            target > 0 ? String.valueOf(target) : "?",
                            receipts.success(), receipts.failedRetrying(),
                            familyTotal, elapsed / 1000),
                    elapsed, List.of(), details);
            sleepTick();
        }
    }

    /** Structured drain details: the receipt statuses (plus the expected
     *  count when known) and per-index OS counts. */
    private static Struct drainDetails(IndexingLedgerPoller.CrawlProgress receipts,
                                       OpenSearchPoller.FamilySnapshot family,
                                       int target) {
        var receiptsStruct = Struct.newBuilder()
                .putFields("success", Value.newBuilder().setNumberValue(receipts.success()).build())
                .putFields("partial_success", Value.newBuilder().setNumberValue(receipts.partialSuccess()).build())
                .putFields("failed_terminal", Value.newBuilder().setNumberValue(receipts.failedTerminal()).build())
                .putFields("failed_retrying", Value.newBuilder().setNumberValue(receipts.failedRetrying()).build())
                .putFields("skipped", Value.newBuilder().setNumberValue(receipts.skipped()).build())
                .putFields("terminal", Value.newBuilder().setNumberValue(receipts.terminal()).build());
        // The expected count is added only when the target is positive. Without it, consumers
        // should treat the target as unknown.
        if (target > 0) {
            receiptsStruct.putFields("expected", Value.newBuilder().setNumberValue(target).build());
        }
        Struct.Builder osStruct = Struct.newBuilder();
        family.counts().forEach((index, count) ->
                osStruct.putFields(index, Value.newBuilder().setNumberValue(count).build()));
        return Struct.newBuilder()
                .putFields("receipts", Value.newBuilder().setStructValue(receiptsStruct).build())
                .putFields("os_docs", Value.newBuilder().setStructValue(osStruct).build())
                .build();
    }

    private static void sleepTick() {
        // This uses the 2s OS-drain cadence, not the 1s cadence of the other loops.
        try {
            Thread.sleep(OS_DRAIN_POLL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RunInterrupted("OS-drain loop interrupted", e);
        }
    }

    /** Wait-outcome of the OS-drain phase, for the summary event. */
    private record OsDrainResult(long drainMs, int receiptsTerminal, long osFamilyTotal) {}

    /**
     * A polling deadline elapsed before the run closed successfully.
     */
    public static final class RunDeadlineExceeded extends RuntimeException {
        public RunDeadlineExceeded(String message) { super(message); }
    }

    /**
     * The running thread was interrupted while waiting.
     */
    public static final class RunInterrupted extends RuntimeException {
        public RunInterrupted(String message, Throwable cause) { super(message, cause); }
    }

    /**
     * The dispatch-stream subscription terminated with a real error, or
     * the s3-connector reported a crawl failure.
     *
     * <p>Not thrown on graceful stream shutdown — see
     * {@link JdbcDispatchSubscriber.Subscription#terminalErrorIfReal}.
     */
    public static final class RunSubscriptionFailed extends RuntimeException {
        public RunSubscriptionFailed(String message, Throwable cause) { super(message, cause); }
    }

    /** At least one doc terminally failed indexing during the OS drain. */
    public static final class RunOsDrainFailed extends RuntimeException {
        public RunOsDrainFailed(String message) { super(message); }
    }

    /** Convert the request's repeated PipelineStep list to an
     *  EnumSet, stripping {@code UNSPECIFIED}. */
    private static Set<PipelineStep> toEnumSet(List<PipelineStep> list) {
        // An EnumSet drops duplicates, so a step listed twice in the request is treated once.
        Set<PipelineStep> out = EnumSet.noneOf(PipelineStep.class);
        for (PipelineStep s : list) {
            if (s == PipelineStep.PIPELINE_STEP_UNSPECIFIED) continue;
            out.add(s);
        }
        return out;
    }
}
