package ai.pipestream.module.pipelineprobe;

import io.quarkus.test.common.QuarkusTestResourceLifecycleManager;

import java.io.File;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Map;

/**
 * Starts the platform stand-in program (stubs/platform, built before this module) as a process,
 * with the engine's {@code module-testing-sidecar} pointed at the sidecar's test gRPC port. Redis,
 * PostgreSQL and Kafka run for real (stubs/start-infra.sh).
 */
public class PlatformStubsResource implements QuarkusTestResourceLifecycleManager {

    private static Process process;

    /** Pauses (SIGSTOP) or resumes (SIGCONT) the stand-in process, so a run can be caught mid-call. */
    static void signal(String signal) throws Exception {
        new ProcessBuilder("kill", "-" + signal, Long.toString(process.pid())).inheritIO().start().waitFor();
    }

    @Override
    public Map<String, String> start() {
        Path target = Path.of("..", "stubs", "platform", "target").toAbsolutePath().normalize();
        String classpath = target.resolve("platform-stubs-1.0.0-SNAPSHOT.jar") + File.pathSeparator + target.resolve("lib") + "/*";
        try {
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dstubs.module.module-testing-sidecar=localhost:19001",
                    "-cp", classpath, "ai.pipestream.stubs.PlatformStubs")
                    .redirectErrorStream(true)
                    .redirectOutput(target.resolve("platform-stubs-test.log").toFile())
                    .start();
            for (int i = 0; i < 100; i++) {
                try (Socket ignored = new Socket("localhost", 38002)) {
                    return Map.of();
                } catch (java.io.IOException notYet) {
                    Thread.sleep(200);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Platform stand-ins did not start", e);
        }
        throw new IllegalStateException("Platform stand-ins did not start; see " + target.resolve("platform-stubs-test.log"));
    }

    @Override
    public void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
