package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.repository.account.v1.AccountServiceGrpc;
import ai.pipestream.repository.account.v1.CreateAccountRequest;
import ai.pipestream.repository.account.v1.CreateAccountResponse;

import io.quarkus.grpc.GrpcClient;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.jboss.logging.Logger;

/**
 * Resolves the account for a pipeline crawl and provisions it when missing.
 *
 * <p>Resolution order:</p>
 * <ol>
 *   <li><b>Caller-supplied {@code account_id}</b> &mdash; reuse it
 *       unconditionally; the account is not touched.</li>
 *   <li><b>Auto-generated account id</b>
 *       {@code pipeline-crawl-{uuid8}} &mdash; generate it and ensure the
 *       account exists via {@code AccountService.CreateAccount}.</li>
 * </ol>
 */
@ApplicationScoped
public class AccountManager {

    /**
     * Each call to resolveAccount can add one generated account. An account id supplied by the
     * caller never reaches this class's RPC.
     */
    private static final Logger LOG = Logger.getLogger(AccountManager.class);

    /** Per-call deadline for control-plane calls. */
    private static final long PER_CALL_DEADLINE_SECONDS = 10;

    /**
     * Uses the same "account-manager" client name as the inactivation stub in CrawlCleanupService,
     * so accounts are created and inactivated through one client.
     */
    @Inject
    @GrpcClient("account-manager")
    AccountServiceGrpc.AccountServiceBlockingStub accountStub;

    /**
     * Resolve the account the crawl should use.
     *
     * @param requestedAccountId account_id from {@code PipelineCrawlRequest.account_id}.
     *                           Empty/null → generate (and provision).
     * @param fallbackName       name to use when provisioning a freshly-generated account.
     * @return the caller-supplied account id, or the generated one.
     */
    public String resolveAccount(String requestedAccountId, String fallbackName) {
        // An empty id is treated like null. A non-empty id is returned without any call, so its
        // existence is never checked here.
        if (requestedAccountId != null && !requestedAccountId.isEmpty()) {
            LOG.infof("Reusing caller-supplied account: %s", requestedAccountId);
            return requestedAccountId;
        }

        // The first 8 hex characters of a random UUID, for example "pipeline-crawl-1a2b3c4d". The
        // id starts with CrawlCleanupService.CRAWL_PREFIX, so a leaked account can later be found
        // by sweepLeakedRuns.
        String generated = "pipeline-crawl-" + UUID.randomUUID().toString().substring(0, 8);
        return getOrCreate(generated, fallbackName);
    }

    /**
     * Ensures the account exists by calling {@code CreateAccount} (with
     * control-plane retries) and returns its id.
     */
    public String getOrCreate(String accountId, String name) {
        CreateAccountRequest req = CreateAccountRequest.newBuilder()
                .setAccountId(accountId)
                .setName(name)
                .setDescription("Auto-created by module-testing-sidecar at " + Instant.now())
                .build();
        // The deadline is built inside the lambda, so each run of it gets its own 10-second
        // window.
        CreateAccountResponse resp = GrpcRetry.call(
                "account-manager.createAccount(" + accountId + ")",
                () -> accountStub.withDeadlineAfter(PER_CALL_DEADLINE_SECONDS, TimeUnit.SECONDS)
                        .createAccount(req),
                GrpcRetry.RetryPolicy.controlPlane());
        LOG.infof("Account ready: %s (created=%s)", accountId, resp.getCreated());
        // Returns the id that was passed in, not one read from the response.
        return accountId;
    }
}
