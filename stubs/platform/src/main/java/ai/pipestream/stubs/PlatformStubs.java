// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import com.sun.net.httpserver.HttpServer;

import io.grpc.BindableService;
import io.grpc.Server;
import io.grpc.netty.NettyServerBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.jboss.logging.Logger;

/**
 * Stand-in for the platform services the sidecar talks to, in one program: a gRPC server on
 * {@code stubs.grpc-port} (engine, account manager, repository, connector admin and intake,
 * opensearch-manager, opensearch-sink, JDBC and S3 connectors), one gRPC server per step module
 * that runs here ({@code stubs.module.*}), and an HTTP server on {@code stubs.http-port} (Consul
 * KV, raw uploads, the modules' test doors). All state is in memory.
 */
public final class PlatformStubs implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(PlatformStubs.class);

    private final List<Server> servers = new ArrayList<>();
    private HttpServer http;
    private StepEvents events;
    private EngineStub engine;
    private OpenSearchStubs opensearch;

    public static void main(String[] args) throws Exception {
        PlatformStubs stubs = start(new StubSettings());
        Runtime.getRuntime().addShutdownHook(new Thread(stubs::close));
        Thread.currentThread().join();
    }

    public static PlatformStubs start(StubSettings settings) throws IOException {
        PlatformStubs stubs = new PlatformStubs();
        stubs.startAll(settings);
        return stubs;
    }

    private void startAll(StubSettings settings) throws IOException {
        ConsulKvStub consul = new ConsulKvStub();
        events = new StepEvents(settings);
        AccountStub accounts = new AccountStub();
        FilesystemStub filesystem = new FilesystemStub();
        ConnectorAdminStub admin = new ConnectorAdminStub(accounts, filesystem);
        opensearch = new OpenSearchStubs(settings);
        engine = new EngineStub(settings, consul, events);
        IntakeStub intake = new IntakeStub(admin, engine);
        Map<String, StepModule> modules = StepModules.all(opensearch.sinkModule());

        List<BindableService> services = new ArrayList<>(List.of(
                engine, accounts, filesystem, admin.registrationService(), admin, intake,
                new JdbcConnectorStub(intake), new S3ConnectorStub(intake)));
        services.addAll(opensearch.grpcServices());
        servers.add(serve(settings.getInt("stubs.grpc-port"), services));
        for (Map.Entry<String, StepModule> module : modules.entrySet()) {
            String address = settings.moduleAddress(module.getKey());
            int port = address == null ? -1 : Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
            if (port > 0 && port != settings.getInt("stubs.grpc-port")) {
                servers.add(serve(port, List.of(StepModules.service(module.getValue()))));
            }
        }

        http = HttpServer.create(new InetSocketAddress(settings.getInt("stubs.http-port")), 0);
        http.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        http.createContext("/v1/kv/", consul);
        http.createContext("/uploads/raw", intake.rawUploadHandler());
        http.createContext("/modules/", new ModuleDoors(modules));
        http.start();
        LOG.infof("Platform stand-ins up: gRPC %d, HTTP %d, modules %s",
                settings.getInt("stubs.grpc-port"), settings.getInt("stubs.http-port"), modules.keySet());
    }

    private static Server serve(int port, List<BindableService> services) throws IOException {
        NettyServerBuilder builder = NettyServerBuilder.forPort(port)
                .executor(Executors.newVirtualThreadPerTaskExecutor());
        services.forEach(builder::addService);
        return builder.build().start();
    }

    @Override
    public void close() {
        servers.forEach(Server::shutdownNow);
        if (http != null) {
            http.stop(0);
        }
        if (engine != null) {
            engine.close();
        }
        if (events != null) {
            events.close();
        }
        if (opensearch != null) {
            opensearch.close();
        }
    }
}
