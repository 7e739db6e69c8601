package ai.pipestream.module.pipelineprobe.moduletest.scaffold;

import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.data.v1.PipeStream;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Per-module <em>test scaffold</em>: provisions a module's infrastructure dependency (a
 * registered index, …) and supplies the sample {@link PipeDoc} the module-under-test is
 * invoked with.
 *
 * <p>Scaffolds are resolved per module by the {@link StepScaffolds} registry. Modules
 * with no registered scaffold fall back to {@link PassthroughScaffold}.
 */
public interface StepScaffold {

    /** The module this scaffold prepares. */
    String module();

    /**
     * One-time setup: provision infrastructure, register prerequisites. The default is a
     * no-op.
     */
    default void prepare() {
    }

    /**
     * Wraps the supplied document in the {@link PipeStream} envelope, adding whatever stream
     * metadata the module needs.
     */
    PipeStream wrap(PipeDoc doc);

    /**
     * Size of the scaffold's own corpus, if it has one. Defaults report no corpus.
     */
    default OptionalInt corpusSize() {
        // With no corpus, the default corpusDoc() returns empty for every index.
        return OptionalInt.empty();
    }

    /** Doc at 1-based {@code sampleIndex} (1..{@link #corpusSize()}), or empty if out of range. */
    default Optional<PipeDoc> corpusDoc(int sampleIndex) {
        // Ignores sampleIndex, which is consistent with the empty corpusSize().
        return Optional.empty();
    }

    /** Human-readable corpus identifier, or null when there is no corpus. */
    default String corpusName() {
        // No corpus is reported as null, not an empty string.
        return null;
    }

    /**
     * One-time teardown. The default is a no-op.
     */
    default void cleanup() {
    }

    /**
     * Structured detail about what {@link #prepare()} provisioned — index name, plan id, etc.
     * Default = empty map (no infra to report).
     */
    default Map<String, Object> info() {
        // Map.of() is immutable. Scaffolds that report detail return their own map.
        return Map.of();
    }
}
