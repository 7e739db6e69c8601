package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.connector.intake.v1.CleanupTestDataSourcesRequest;
import ai.pipestream.connector.intake.v1.CleanupTestDataSourcesResponse;
import ai.pipestream.connector.intake.v1.DataSourceAdminServiceGrpc;
import ai.pipestream.connector.intake.v1.DeleteDataSourceRequest;
import ai.pipestream.engine.v1.DeleteAllGraphVersionsRequest;
import ai.pipestream.engine.v1.DeleteAllGraphVersionsResponse;
import ai.pipestream.engine.v1.PipelineGraphServiceGrpc;
import ai.pipestream.opensearch.v1.DeleteIndexPlanRequest;
import ai.pipestream.opensearch.v1.DeleteIndexPlanResponse;
import ai.pipestream.opensearch.v1.IndexPlan;
import ai.pipestream.opensearch.v1.IndexPlanServiceGrpc;
import ai.pipestream.opensearch.v1.ListIndexPlansRequest;
import ai.pipestream.opensearch.v1.ListIndexPlansResponse;
import ai.pipestream.repository.account.v1.AccountServiceGrpc;
import ai.pipestream.repository.account.v1.InactivateAccountRequest;
import ai.pipestream.repository.filesystem.v1.DeleteDriveRequest;
import ai.pipestream.repository.filesystem.v1.DeleteDriveResponse;
import ai.pipestream.repository.filesystem.v1.Drive;
import ai.pipestream.repository.filesystem.v1.FilesystemServiceGrpc;
import ai.pipestream.repository.filesystem.v1.ListDrivesRequest;
import ai.pipestream.repository.filesystem.v1.ListDrivesResponse;

import io.quarkus.grpc.GrpcClient;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jboss.logging.Logger;

/**
 * Tears down every upstream artifact minted for a crawl.
 *
 * <p>Leaf-first order:
 * <ol>
 *   <li>Per-request IndexPlan, deleted together with its indices unless
 *       {@code retain_index} is set.</li>
 *   <li>Per-run pipeline graph ({@code DeleteAllGraphVersions}).</li>
 *   <li>Drive(s) owned by a minted account or carrying the per-request
 *       {@code idx-<graph-id>} claim-check drive — {@code index:} drives are
 *       kept when {@code retain_index} is set.</li>
 *   <li>The intake datasource (only when the intake account was minted).</li>
 *   <li>Inactivate every account this crawl minted.</li>
 * </ol>
 * Each step is best-effort: a failure is recorded and the next step
 * still runs, so a partially-missing artifact doesn't leave the rest of
 * the chain stranded.</p>
 */
@ApplicationScoped
public class CrawlCleanupService {

    private static final Logger LOG = Logger.getLogger(CrawlCleanupService.class);

    /**
     * The crawl account namespace. {@link #sweepLeakedRuns} reaps only
     * accounts whose id starts with this prefix.
     */
    public static final String CRAWL_PREFIX = "pipeline-crawl-";

    @GrpcClient("opensearch-manager")
    IndexPlanServiceGrpc.IndexPlanServiceBlockingStub indexPlanStub;

    @GrpcClient("repository")
    FilesystemServiceGrpc.FilesystemServiceBlockingStub filesystemStub;

    @GrpcClient("connector-admin")
    DataSourceAdminServiceGrpc.DataSourceAdminServiceBlockingStub datasourceStub;

    @GrpcClient("engine")
    PipelineGraphServiceGrpc.PipelineGraphServiceBlockingStub pipelineGraphStub;

    @GrpcClient("account-manager")
    AccountServiceGrpc.AccountServiceBlockingStub accountStub;

    /** Read by {@link #sweepLeakedRuns} to refuse while any crawl is mid-flight. Same sidecar process. */
    @Inject
    ActiveCrawlRegistry activeCrawls;

    /**
     * Snapshot of the resources the crawl minted (or trusted) so cleanup
     * has a single source of truth instead of re-deriving each leg from
     * the request.
     */
    public record RunResources(
            String intakeAccount,
            boolean intakeMinted,           // false === caller-supplied, don't touch
            String pipelineAccount,
            boolean pipelineMinted,         // false === caller-supplied, don't touch
            String graphId,
            String planId,
            String datasourceId,
            boolean retainIndex) {
    }

    /**
     * Run the full teardown for a single crawl.
     *
     * @param run the resources minted by this crawl + the operator
     *            retention choice; cleanup steps no-op for caller-
     *            supplied or skipped artifacts.
     * @return human-readable audit lines, one per step. Also logged at INFO.
     */
    public List<String> cleanupRun(RunResources run) {
        List<String> audit = new ArrayList<>();
        // Precondition: intakeAccount and pipelineAccount are non-null, because equals is called
        // on pipelineAccount. The pipeline account is left out of the line when it is the same as
        // the intake account.
        audit.add("cleanup target graph=" + run.graphId()
                + " intake=" + run.intakeAccount()
                + (run.intakeMinted() ? " (minted)" : " (caller-supplied)")
                + (run.pipelineAccount().equals(run.intakeAccount())
                        ? "" : " pipeline=" + run.pipelineAccount())
                + (run.retainIndex() ? " [retain_index]" : ""));

        // 1. Per-request IndexPlan, dropped with its indices (delete_indices=true)
        //    unless retain_index was set.
        if (run.planId() != null && !run.planId().isEmpty()) {
            // Retaining skips the plan, so it keeps its indices. The index: drives are kept too,
            // in step 3.
            if (run.retainIndex()) {
                audit.add("indexPlan " + run.planId()
                        + " RETAINED with its indices (retain_index)");
            } else {
                deletePlan(run.planId(), audit);
            }
        }

        // 2. Per-run pipeline graph — DeleteAllGraphVersions.
        try {
            // graphId must be non-null; the protobuf setter rejects null.
            DeleteAllGraphVersionsResponse resp = pipelineGraphStub.deleteAllGraphVersions(
                    DeleteAllGraphVersionsRequest.newBuilder()
                            .setGraphId(run.graphId()).build());
            audit.add("graph " + run.graphId() + " deleted=" + resp.getSuccess()
                    + " versions=" + resp.getDeletedCount());
        } catch (RuntimeException e) {
            LOG.warnf(e, "cleanup: deleteAllGraphVersions %s failed", run.graphId());
            audit.add("graph " + run.graphId() + " delete FAILED: " + e.getMessage());
        }

        // 3. Drives owned by the MINTED accounts, plus the per-request
        //    claim-check drive `index:idx-<graph-id>`.
        Set<String> mintedAccounts = new LinkedHashSet<>();
        if (run.intakeMinted()) mintedAccounts.add(run.intakeAccount());
        if (run.pipelineMinted()) mintedAccounts.add(run.pipelineAccount());
        // The claim-check drive is matched by name whatever its owner. For graph "g1" the name is
        // "index:idx-g1", so it is deleted even when both accounts were supplied by the caller.
        deleteDrives(mintedAccounts, "idx-" + run.graphId(), run.retainIndex(), audit);

        // 4. Intake datasource (intake-minted only), hard-deleted.
        if (run.intakeMinted() && run.datasourceId() != null && !run.datasourceId().isEmpty()) {
            try {
                datasourceStub.deleteDataSource(
                        DeleteDataSourceRequest.newBuilder()
                                .setDatasourceId(run.datasourceId())
                                .setHardDelete(true)
                                .build());
                audit.add("datasource " + run.datasourceId() + " deleted");
            } catch (RuntimeException e) {
                LOG.warnf(e, "cleanup: deleteDataSource %s failed", run.datasourceId());
                audit.add("datasource " + run.datasourceId() + " delete FAILED: "
                        + e.getMessage());
            }
        }

        // 5. Accounts (minted only) are inactivated rather than deleted.
        for (String account : mintedAccounts) {
            try {
                accountStub.inactivateAccount(
                        InactivateAccountRequest.newBuilder()
                                .setAccountId(account)
                                .setReason("pipeline-crawl ninja cleanup")
                                .build());
                audit.add("account " + account + " inactivated");
            } catch (RuntimeException e) {
                LOG.warnf(e, "cleanup: inactivateAccount %s failed", account);
                audit.add("account " + account + " inactivate FAILED: " + e.getMessage());
            }
        }

        LOG.infof("crawl cleanup: %s", String.join("; ", audit));
        return audit;
    }

    /**
     * Discover and reap every leaked crawl run.
     *
     * <p>Leaked accounts are found by scanning all drives for account ids
     * starting with {@value #CRAWL_PREFIX}; crawl index plans are found by
     * the {@code plan-pipeline-crawl-} name prefix and kept to those of the
     * leaked accounts, so a plan a finished run retained stays.</p>
     *
     * <p>Refuses outright (returns a single skip audit line, mutates nothing)
     * if any crawl is active on this sidecar.</p>
     *
     * @param dryRun if true, report what WOULD be deleted without mutating any
     *               upstream.
     * @return human-readable audit lines, one per step.
     */
    public List<String> sweepLeakedRuns(boolean dryRun) {
        List<String> audit = new ArrayList<>();

        // Checked before listing drives or plans, so a refused sweep makes no upstream calls at
        // all.
        if (activeCrawls.hasActiveCrawls()) {
            // Refuse before ANY enumeration: no crawls in flight, no sweep.
            audit.add("sweep refused: crawl(s) currently active on this sidecar"
                    + " — retry when idle");
            return audit;
        }

        // ---- Enumerate leaked accounts by prefix scan over the drives. ----
        List<Drive> allDrives = listAllDrives();
        Set<String> accounts = new LinkedHashSet<>();
        for (Drive d : allDrives) {
            String account = d.getAccountId();
            // Only the drive's account id is checked. An account that owns no drives is never
            // found by this scan.
            if (account.startsWith(CRAWL_PREFIX)) {
                accounts.add(account);
            }
        }

        audit.add((dryRun ? "DRY RUN — would sweep " : "sweeping ")
                + accounts.size() + " leaked crawl account(s)");

        // ---- IndexPlans for crawl accounts, deleted with their indices. ----
        List<IndexPlan> crawlPlans = listCrawlPlans();
        // Plan "plan-pipeline-crawl-<account>" belongs to graph "pipeline-crawl-<account>".
        crawlPlans.removeIf(p -> !accounts.contains(
                stripPlanPrefix(p.getName()).substring(CRAWL_PREFIX.length())));
        audit.add((dryRun ? "would delete " : "deleting ") + crawlPlans.size()
                + " index plan(s) [plan-" + CRAWL_PREFIX + "*] with their indices");
        if (!dryRun) {
            for (IndexPlan p : crawlPlans) {
                deletePlan(p.getId(), audit);
            }
        }

        for (String account : accounts) {
            if (dryRun) {
                // No mutation — report the blast radius per leaked account.
                long driveCount = allDrives.stream()
                        .filter(d -> d.getAccountId().equals(account)).count();
                audit.add("would clean account " + account + ": " + driveCount
                        + " drive(s), datasources, graph " + CRAWL_PREFIX + account
                        + ", account inactivation");
                continue;
            }

            // 1. Drives owned by this account.
            deleteDrives(Set.of(account), null, false, audit);

            // 2. Per-crawl pipeline graph.
            String graphId = CRAWL_PREFIX + account;
            try {
                DeleteAllGraphVersionsResponse resp = pipelineGraphStub.deleteAllGraphVersions(
                        DeleteAllGraphVersionsRequest.newBuilder().setGraphId(graphId).build());
                audit.add("graph " + graphId + " deleted=" + resp.getSuccess()
                        + " versions=" + resp.getDeletedCount());
            } catch (RuntimeException e) {
                audit.add("graph " + graphId + " delete FAILED: " + e.getMessage());
            }

            // 3. Every datasource the account owns.
            try {
                CleanupTestDataSourcesResponse resp = datasourceStub.cleanupTestDataSources(
                        CleanupTestDataSourcesRequest.newBuilder().setAccountId(account).build());
                audit.add("datasources for " + account + " deleted="
                        + resp.getDatasourcesDeleted());
            } catch (RuntimeException e) {
                audit.add("datasources for " + account + " delete FAILED: " + e.getMessage());
            }

            // 4. The account (best-effort — last, after its resources are gone).
            try {
                accountStub.inactivateAccount(
                        InactivateAccountRequest.newBuilder()
                                .setAccountId(account).setReason("pipeline-crawl leaked-run sweep").build());
                audit.add("account " + account + " inactivated");
            } catch (RuntimeException e) {
                audit.add("account " + account + " inactivate FAILED: " + e.getMessage());
            }
        }

        // Counts every audit line that contains " FAILED", including those from deletePlan and
        // deleteDrives, and a failed drive enumeration that is reported as "drive cleanup FAILED".
        long failures = audit.stream().filter(a -> a.contains(" FAILED")).count();
        audit.add(dryRun
                ? "dry run complete: " + accounts.size() + " account(s) reported"
                : "sweep complete: " + accounts.size() + " account(s), "
                        + failures + " failed step(s)"
                        + (failures > 0 ? " — search audit for FAILED" : ""));
        LOG.infof("crawl sweep (dryRun=%s): %s", dryRun, String.join("; ", audit));
        return audit;
    }

    /** DeleteIndexPlan(plan_id, delete_indices=true) — drops the plan row + its backing indices. */
    private void deletePlan(String planId, List<String> audit) {
        try {
            DeleteIndexPlanResponse resp = indexPlanStub.deleteIndexPlan(
                    DeleteIndexPlanRequest.newBuilder()
                            .setId(planId)
                            .setDeleteIndices(true)
                            .build());
            audit.add("indexPlan " + planId + " deleted=" + resp.getDeleted()
                    + " (indices dropped)");
        } catch (RuntimeException e) {
            LOG.warnf(e, "cleanup: DeleteIndexPlan %s failed", planId);
            audit.add("indexPlan " + planId + " delete FAILED: " + e.getMessage());
        }
    }

    /**
     * Delete every drive owned by {@code mintedAccounts}, plus the per-run
     * claim-check drive {@code index:<claimCheckIndex>} when given. With
     * {@code retainIndex} true every matching {@code index:} drive is
     * preserved — its payloads back the retained index.
     */
    private void deleteDrives(Set<String> mintedAccounts, String claimCheckIndex,
                              boolean retainIndex, List<String> audit) {
        // Only the listing failure reaches this outer catch. Per-drive failures are caught below,
        // so one bad drive doesn't stop the rest.
        try {
            int deleted = 0;
            for (Drive d : listAllDrives()) {
                boolean ownedByMinted = mintedAccounts.contains(d.getAccountId());
                boolean runClaimCheck = claimCheckIndex != null
                        && d.getName().equals("index:" + claimCheckIndex);
                if (!ownedByMinted && !runClaimCheck) continue;
                // The retain check runs after matching, so a retained drive is reported but not
                // counted as deleted.
                if (retainIndex && d.getName().startsWith("index:")) {
                    audit.add("drive " + d.getAccountId() + ":" + d.getName()
                            + " RETAINED (claim-check payloads back the retained index)");
                    continue;
                }
                // For example, account "a1" and drive "default" give "a1:default". A drive with an
                // empty account id is addressed by its bare name.
                String qualified = d.getAccountId().isEmpty()
                        ? d.getName()
                        : d.getAccountId() + ":" + d.getName();
                try {
                    DeleteDriveResponse del = filesystemStub.deleteDrive(
                            DeleteDriveRequest.newBuilder()
                                    .setName(qualified)
                                    .setConfirmation("DELETE_DRIVE_DATA")
                                    .build());
                    audit.add("drive " + qualified + " deleted=" + del.getSuccess()
                            + " nodes=" + del.getNodesDeleted());
                    deleted++;
                } catch (RuntimeException e) {
                    audit.add("drive " + qualified + " delete FAILED: " + e.getMessage());
                }
            }
            // deleted stays 0 when every match was retained or failed, so this line can appear
            // next to RETAINED or FAILED lines.
            if (deleted == 0) {
                audit.add("no drives to delete for "
                        + mintedAccounts + (claimCheckIndex == null ? "" : " / index:" + claimCheckIndex));
            }
        } catch (RuntimeException e) {
            LOG.warnf(e, "cleanup: drive enumeration failed");
            audit.add("drive cleanup FAILED: " + e.getMessage());
        }
    }

    /** Enumerate every drive on the repository (paginated). */
    private List<Drive> listAllDrives() {
        List<Drive> drives = new ArrayList<>();
        // Starts without a token and stops when the server returns no next token. Any page failure
        // propagates to the caller.
        String pageToken = "";
        do {
            ListDrivesResponse resp = filesystemStub.listDrives(
                    ListDrivesRequest.newBuilder()
                            .setPageSize(100)
                            .setPageToken(pageToken)
                            .build());
            drives.addAll(resp.getDrivesList());
            pageToken = resp.getNextPageToken();
        } while (!pageToken.isEmpty());
        return drives;
    }

    /**
     * Enumerate every crawl-owned IndexPlan (paginated). Pages through the
     * full plan set and narrows client-side to the crawl prefix
     * {@code plan-pipeline-crawl-}. A page-enumeration failure propagates.
     */
    private List<IndexPlan> listCrawlPlans() {
        List<IndexPlan> out = new ArrayList<>();
        int page = 0;
        while (true) {
            ListIndexPlansResponse resp = indexPlanStub.listIndexPlans(
                    ListIndexPlansRequest.newBuilder()
                            .setPage(page)
                            .setPageSize(200)
                            .build());
            for (IndexPlan p : resp.getPlansList()) {
                // The plan name prefix here is "plan-pipeline-crawl-". Plans whose names lack it
                // are never returned, whatever account they serve.
                if (p.getName().startsWith("plan-" + CRAWL_PREFIX)) {
                    out.add(p);
                }
            }
            // A short page ends the loop. With exactly 400 crawl-sized pages of data, pages 0 and
            // 1 are full, and an empty page 2 ends it.
            if (resp.getPlansList().size() < 200) break;
            page++;
        }
        return out;
    }

    /**
     * Strip the leading {@code plan-} from a plan name. Returns the input
     * unchanged if it does not carry that prefix.
     */
    private static String stripPlanPrefix(String planName) {
        return planName.startsWith("plan-")
                ? planName.substring("plan-".length())
                : planName;
    }

    /** True when any crawl is active on this sidecar and the id is non-null. */
    private boolean isActive(String graphOrAccountId) {
        return activeCrawls.hasActiveCrawls() && graphOrAccountId != null;
    }
}
