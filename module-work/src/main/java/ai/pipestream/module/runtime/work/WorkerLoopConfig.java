package ai.pipestream.module.runtime.work;

import io.smallrye.config.ConfigMapping;
import io.smallrye.config.WithDefault;

import java.time.Duration;

/**
 * Settings for the module worker loop ({@code pipestream.module.worker-loop.*}).
 */
@ConfigMapping(prefix = "pipestream.module.worker-loop")
public interface WorkerLoopConfig {

    /** Master switch. Off by default. */
    @WithDefault("false")
    boolean enabled();

    /** Module id the worker identifies itself with towards the engine. */
    @WithDefault("module")
    String moduleId();

    /** Name of the gRPC client used for the engine channel. */
    @WithDefault("engine")
    String grpcClientName();

    /** Number of work units the worker handles at once. */
    @WithDefault("5")
    int concurrency();

    /** Lower bound for the worker's concurrency. */
    @WithDefault("1")
    int minConcurrency();

    /** Interval between liveness heartbeats sent to the engine. */
    @WithDefault("15s")
    Duration heartbeatInterval();

    /**
     * Wait before the first reconnect attempt to the engine; later waits are capped by
     * reconnectMaxDelay.
     */
    @WithDefault("500ms")
    Duration reconnectInitialDelay();

    /**
     * Ceiling for the wait between reconnect attempts; by default the wait ranges from 500ms to
     * 30s.
     */
    @WithDefault("30s")
    Duration reconnectMaxDelay();

    /** Backoff before asking the engine again when no work was leased. */
    @WithDefault("3s")
    Duration noWorkRetryAfter();

    /** Upper bound waiting for the engine's first response after attaching. */
    @WithDefault("15s")
    Duration firstResponseTimeout();
}
