package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.function.Supplier;

import org.jboss.logging.Logger;

/**
 * Bounded retry wrapper for pipeline-crawl's gRPC calls.
 *
 * <p>Only <strong>client-level</strong> retries. This helper retries
 * UNAVAILABLE, DEADLINE_EXCEEDED and RESOURCE_EXHAUSTED; all other
 * statuses propagate unchanged.
 *
 * <p>Call sites pass a {@link Supplier} around the stub invocation so each
 * attempt builds its stub (and its deadline) afresh.
 */
public final class GrpcRetry {

    private static final Logger LOG = Logger.getLogger(GrpcRetry.class);

    /**
     * Static helper only; never instantiated.
     */
    private GrpcRetry() { }

    /**
     * Invoke {@code stubCall.get()} with bounded retry-on-retryable-status
     * semantics. Gives up after {@code maxRetries} + 1 total attempts
     * (i.e. 1 original + N retries). Exponential backoff with no jitter.
     *
     * <p>{@code T} is whatever the stub returns; any non-retryable
     * {@link StatusRuntimeException} is re-thrown immediately so callers see
     * the original status (NOT_FOUND, INVALID_ARGUMENT, etc.).
     */
    public static <T> T call(String opName, Supplier<T> stubCall,
                             RetryPolicy policy) {
        int attempt = 0;
        StatusRuntimeException lastRetryable = null;
        // Attempts = maxRetries + 1, so 0 means one attempt and 2 means three. maxRetries must be
        // at least 0. A negative value skips the loop and reaches the final throw with a null
        // exception, which raises NullPointerException.
        int totalAttempts = policy.maxRetries() + 1;
        while (attempt < totalAttempts) {
            try {
                // The supplier is called again on every attempt. A stub or deadline built outside
                // it would be reused as-is.
                return stubCall.get();
            } catch (StatusRuntimeException sre) {
                Status.Code code = sre.getStatus().getCode();
                if (!isRetryable(code)) {
                    // Propagate immediately — the caller will classify.
                    throw sre;
                }
                lastRetryable = sre;
                // Checked before sleeping, so no backoff is spent after the last failed attempt.
                if (attempt == totalAttempts - 1) {
                    // Final attempt consumed; surface to the caller.
                    LOG.warnf("%s failed after %d attempts (%s): %s",
                            opName, totalAttempts, code,
                            sre.getStatus().getDescription());
                    throw sre;
                }
                // attempt is zero-based. For the control-plane policy, attempt 0 sleeps 200ms and
                // attempt 1 sleeps 400ms.
                long backoffMs = policy.backoffMs(attempt);
                LOG.warnf("%s failed (%s, attempt %d/%d) — retrying in %dms",
                        opName, code, attempt + 1, totalAttempts, backoffMs);
                try {
                    Thread.sleep(backoffMs);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag before converting to a CANCELLED
                    // StatusRuntimeException. Callers then see the same exception type as for RPC
                    // failures, and the interrupt stays visible further up.
                    Thread.currentThread().interrupt();
                    throw Status.CANCELLED
                            .withDescription(opName + " interrupted during retry backoff")
                            .withCause(ie)
                            .asRuntimeException();
                }
                attempt++;
            }
        }
        // Unreachable in practice — either returned or threw inside loop.
        throw lastRetryable;
    }

    /**
     * Every other code propagates on its first occurrence without a retry, including CANCELLED,
     * UNKNOWN and INTERNAL.
     */
    private static boolean isRetryable(Status.Code code) {
        return code == Status.Code.UNAVAILABLE
                || code == Status.Code.DEADLINE_EXCEEDED
                || code == Status.Code.RESOURCE_EXHAUSTED;
    }

    /**
     * Retry budget. {@code maxRetries=2} gives 3 total attempts (1 original
     * + 2 retries). {@code baseBackoffMs} doubles per retry: 200ms →
     * 400ms. Total worst-case added latency ~0.6s per call under
     * 3 consecutive failures.
     */
    public record RetryPolicy(int maxRetries, long baseBackoffMs) {
        public long backoffMs(int attempt) {
            // 1L keeps the shift in long arithmetic. Example: base 200, attempt 2 gives 200 * 4 =
            // 800ms. Overflow only begins near attempt 63, far beyond any retry budget used here.
            return baseBackoffMs * (1L << attempt);
        }

        public static RetryPolicy controlPlane() {
            return new RetryPolicy(2, 200L);
        }
    }
}
