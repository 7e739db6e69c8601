package ai.pipestream.module.pipelineprobe.cleanup;

import io.vertx.core.Vertx;
import io.vertx.ext.consul.ConsulClient;
import io.vertx.ext.consul.ConsulClientOptions;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;

import org.eclipse.microprofile.config.inject.ConfigProperty;

/**
 * Produces the {@link ConsulClient} that {@link TestGraphCleanupService} scans the node-topics KV
 * with. Host and port come from {@code pipestream.consul.*}.
 */
@ApplicationScoped
public class ConsulClientProducer {

    @ConfigProperty(name = "pipestream.consul.host", defaultValue = "localhost")
    String host;

    @ConfigProperty(name = "pipestream.consul.port", defaultValue = "8500")
    int port;

    @Produces
    @ApplicationScoped
    ConsulClient consulClient(Vertx vertx) {
        return ConsulClient.create(vertx, new ConsulClientOptions().setHost(host).setPort(port));
    }
}
