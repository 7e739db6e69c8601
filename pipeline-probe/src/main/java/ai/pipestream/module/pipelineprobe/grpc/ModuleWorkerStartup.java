/*
 * Ties the module worker loop to the application lifecycle and also serves as that worker's engine
 * client. On startup, if enabled, it builds a ModuleWorker whose processor unpacks each payload as
 * a PipeStream, runs it through the sidecar step and packs the result. stub() builds a plaintext
 * channel on first use, and reconnect() drops it so the next stub() call builds a fresh one.
 * Shutdown stops the worker first, then closes the channel.
 */
package ai.pipestream.module.pipelineprobe.grpc;

import ai.pipestream.data.v1.PipeStream;
import ai.pipestream.module.runtime.work.ModuleWorkEngineClient;
import ai.pipestream.module.runtime.work.ModuleWorker;
import ai.pipestream.module.runtime.work.WorkerLoopConfig;
import ai.pipestream.module.work.v1.ModuleWorkServiceGrpc;

import com.google.protobuf.Any;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.quarkus.grpc.GrpcService;
import io.quarkus.runtime.ShutdownEvent;
import io.quarkus.runtime.StartupEvent;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.util.concurrent.TimeUnit;

import org.eclipse.microprofile.config.Config;
import org.jboss.logging.Logger;

/**
 * Starts the module worker loop at startup when {@code pipestream.module.worker-loop.enabled} is
 * on: it pulls work units from the engine named by {@code grpc-client-name} (its
 * {@code quarkus.grpc.clients.<name>.host/port}) and runs each PipeStream through the sidecar's own
 * step, {@link SidecarStepService}.
 */
@ApplicationScoped
public class ModuleWorkerStartup implements ModuleWorkEngineClient {

    private static final Logger LOG = Logger.getLogger(ModuleWorkerStartup.class);

    @Inject WorkerLoopConfig workerLoopConfig;
    @Inject @GrpcService SidecarStepService stepService;
    @Inject Config config;

    /**
     * Shared by all worker stream threads; created by stub() and cleared by reconnect(), both
     * synchronized, so only one channel is built at a time.
     */
    private volatile ManagedChannel channel;
    private ModuleWorker worker;

    void onStart(@Observes StartupEvent event) {
        if (!workerLoopConfig.enabled()) {
            return;
        }
        // A payload that is not a PipeStream makes unpack throw InvalidProtocolBufferException,
        // which ModuleWorker acks as a permanent failure.
        worker = new ModuleWorker(workerLoopConfig, this,
                payload -> Any.pack(stepService.process(payload.unpack(PipeStream.class))));
        worker.start();
        LOG.infof("Module worker loop started: module=%s engine=%s streams=%d",
                workerLoopConfig.moduleId(), workerLoopConfig.grpcClientName(), worker.effectiveConcurrency());
    }

    void onStop(@Observes ShutdownEvent event) {
        // The worker is null when the loop was disabled at startup.
        if (worker != null) {
            worker.stop();
        }
        if (channel != null) {
            channel.shutdownNow();
        }
    }

    @Override
    public synchronized ModuleWorkServiceGrpc.ModuleWorkServiceStub stub() {
        if (channel == null) {
            String prefix = "quarkus.grpc.clients." + workerLoopConfig.grpcClientName();
            // With client name "engine" this reads quarkus.grpc.clients.engine.host and .port,
            // defaulting to localhost:9000.
            channel = ManagedChannelBuilder.forAddress(
                            config.getOptionalValue(prefix + ".host", String.class).orElse("localhost"),
                            config.getOptionalValue(prefix + ".port", Integer.class).orElse(9000))
                    .usePlaintext()
                    .build();
        }
        return ModuleWorkServiceGrpc.newStub(channel);
    }

    @Override
    public synchronized void reconnect() {
        if (channel != null) {
            channel.shutdownNow();
            try {
                // Waits at most one second; on interrupt the flag is restored and the channel is
                // still cleared.
                channel.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            channel = null;
        }
    }
}
