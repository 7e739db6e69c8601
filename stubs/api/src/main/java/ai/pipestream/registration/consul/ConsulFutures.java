// Stand-in for the platform's own ConsulFutures class (ai.pipestream.registration.consul), which
// cannot be had here: only what this project's code uses, shaped from its callers.
package ai.pipestream.registration.consul;

import io.vertx.core.Future;

import java.util.concurrent.ExecutionException;

/**
 * Blocks on Vert.x futures returned by the Consul client, for callers that run on worker threads.
 */
public final class ConsulFutures {

    private ConsulFutures() {
    }

    /**
     * Waits for the future to complete and returns its result.
     *
     * @throws RuntimeException wrapping the failure cause if the future fails, or if the
     *                          waiting thread is interrupted (its interrupt status is kept)
     */
    public static <T> T await(Future<T> future) {
        try {
            return future.toCompletionStage().toCompletableFuture().get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for a Consul operation", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new RuntimeException(cause.getMessage(), cause);
        }
    }
}
