// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import ai.pipestream.repository.account.v1.AccountServiceGrpc;
import ai.pipestream.repository.account.v1.CreateAccountRequest;
import ai.pipestream.repository.account.v1.CreateAccountResponse;
import ai.pipestream.repository.account.v1.InactivateAccountRequest;
import ai.pipestream.repository.account.v1.InactivateAccountResponse;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.logging.Logger;

/**
 * Stand-in for the platform's account manager ({@code AccountService}): accounts created on
 * demand and inactivated on cleanup, kept in memory.
 *
 * <p>{@code CreateAccount} reports {@code created=true} only for an id it did not know (an
 * inactive account is reactivated, {@code created=false}); {@code InactivateAccount} of an unknown
 * id is NOT_FOUND.
 */
public final class AccountStub extends AccountServiceGrpc.AccountServiceImplBase {

    private static final Logger LOG = Logger.getLogger(AccountStub.class);

    /** One account as the stand-in keeps it. */
    public record Account(boolean active) {}

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();

    @Override
    public void createAccount(CreateAccountRequest req, StreamObserver<CreateAccountResponse> out) {
        if (req.getAccountId().isBlank()) {
            out.onError(Status.INVALID_ARGUMENT.withDescription("account_id is required").asRuntimeException());
            return;
        }
        Account before = accounts.put(req.getAccountId(), new Account(true));
        LOG.infof("Account %s %s", req.getAccountId(), before == null ? "created" : "already exists");
        out.onNext(CreateAccountResponse.newBuilder().setCreated(before == null).build());
        out.onCompleted();
    }

    @Override
    public void inactivateAccount(InactivateAccountRequest req, StreamObserver<InactivateAccountResponse> out) {
        Account a = accounts.computeIfPresent(req.getAccountId(),
                (id, old) -> new Account(false));
        if (a == null) {
            out.onError(Status.NOT_FOUND.withDescription("account " + req.getAccountId() + " not found").asRuntimeException());
            return;
        }
        LOG.infof("Account %s inactivated (%s)", req.getAccountId(), req.getReason());
        out.onNext(InactivateAccountResponse.getDefaultInstance());
        out.onCompleted();
    }

    /** The account, or null when it was never created. */
    public Account find(String accountId) {
        return accounts.get(accountId);
    }
}
