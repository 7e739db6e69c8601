package ai.pipestream.module.pipelineprobe.moduletest.scaffold;

import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.data.v1.PipeStream;

import java.util.UUID;

/**
 * Default/fallback scaffold: returns the supplied document as-is, wrapped in a bare
 * {@link PipeStream}. Used for any module without a purpose-built scaffold.
 */
public class PassthroughScaffold implements StepScaffold {

    private final String module;

    public PassthroughScaffold(String module) {
        // Any module name is stored as given, with no validation.
        this.module = module;
    }

    @Override
    public String module() {
        return module;
    }

    @Override
    public PipeStream wrap(PipeDoc doc) {
        // Sets no stream metadata and passes the doc through unchanged. Each call gets a fresh
        // random stream id.
        return PipeStream.newBuilder()
                .setStreamId(UUID.randomUUID().toString())
                .setCurrentNodeId("module-perf")
                .setDocument(doc)
                .build();
    }
}
