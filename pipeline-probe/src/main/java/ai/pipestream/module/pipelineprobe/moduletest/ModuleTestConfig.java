package ai.pipestream.module.pipelineprobe.moduletest;

import io.smallrye.config.ConfigMapping;

import java.util.Map;

/**
 * Settings for the module test doors ({@code pipestream.module-test.*}).
 */
@ConfigMapping(prefix = "pipestream.module-test")
public interface ModuleTestConfig {

    /**
     * Module name &rarr; base URL of that module's test door, e.g.
     * {@code pipestream.module-test.targets.chunker=http://localhost:39102}. Empty when none is
     * configured.
     */
    Map<String, String> targets();
}
