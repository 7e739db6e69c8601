package ai.pipestream.module.pipelineprobe.moduletest.scaffold;

import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.data.v1.PipeStream;
import ai.pipestream.data.v1.VectorSetDirectives;
import ai.pipestream.module.pipelineprobe.pipelinecrawl.DefaultChunkerConfig;

import com.google.protobuf.Struct;
import com.google.protobuf.util.JsonFormat;

import java.util.UUID;

/**
 * {@link StepScaffold} for the {@code chunker} module, seeded with the {@link
 * DefaultChunkerConfig} {@code sentence10x3OnBody} preset.
 *
 * <p>The preset carries {@code vector_set_directives} as a {@code google.protobuf.Struct}.
 * That Struct is converted to a typed {@link VectorSetDirectives} once, at construction time,
 * and attached to each wrapped {@link PipeDoc}'s {@code search_metadata}. A doc that already
 * carries {@code vector_set_directives} is left untouched.
 */
public class ChunkerScaffold implements StepScaffold {

    /**
     * Parsed once in the constructor and shared by every wrapped doc, so a bad preset fails when
     * the scaffold is built rather than inside wrap().
     */
    private final VectorSetDirectives directives;

    public ChunkerScaffold(DefaultChunkerConfig chunkerConfig) {
        this.directives = parseDirectives(chunkerConfig.sentence10x3OnBody(true));
    }

    @Override
    public String module() {
        return "chunker";
    }

    @Override
    public PipeStream wrap(PipeDoc doc) {
        PipeDoc d = doc;
        // Only stamp directives onto a doc that doesn't already carry them.
        if (!d.getSearchMetadata().hasVectorSetDirectives()) {
            // toBuilder() builds a new message; the caller's doc is left unchanged.
            d = d.toBuilder()
                    .setSearchMetadata(d.getSearchMetadata().toBuilder()
                            .setVectorSetDirectives(directives))
                    .build();
        }
        return PipeStream.newBuilder()
                .setStreamId(UUID.randomUUID().toString())
                .setCurrentNodeId("module-perf")
                .setDocument(d)
                .build();
    }

    /**
     * Converts the preset's {@code vector_set_directives} Struct into a typed message via a
     * JSON round-trip.
     */
    private static VectorSetDirectives parseDirectives(Struct chunkerCustomConfig) {
        try {
            // A missing key makes getFieldsOrThrow throw IllegalArgumentException, which the catch
            // below rethrows as IllegalStateException.
            Struct raw = chunkerCustomConfig.getFieldsOrThrow("vector_set_directives").getStructValue();
            String json = JsonFormat.printer().omittingInsignificantWhitespace().print(raw);
            VectorSetDirectives.Builder b = VectorSetDirectives.newBuilder();
            // ignoringUnknownFields drops Struct keys that VectorSetDirectives has no field for,
            // instead of failing the parse.
            JsonFormat.parser().ignoringUnknownFields().merge(json, b);
            return b.build();
        } catch (Exception e) {
            throw new IllegalStateException(
                    "DefaultChunkerConfig.sentence10x3OnBody did not yield parseable VectorSetDirectives", e);
        }
    }
}
