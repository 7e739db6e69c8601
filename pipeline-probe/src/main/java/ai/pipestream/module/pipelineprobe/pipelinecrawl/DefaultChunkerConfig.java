package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import com.google.protobuf.ListValue;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import jakarta.enterprise.context.ApplicationScoped;

/**
 * Builds the default chunker config the probe injects as
 * {@code vector_set_directives}: one {@code body → sentence [10/3]} directive
 * with an optional embedder cascade of {@code minilm} and
 * {@code paraphrase-minilm}.
 */
@ApplicationScoped
public class DefaultChunkerConfig {

    /**
     * Build the default chunker stack: ONE source field ({@code body}) →
     * ONE {@code sentence [10/3 overlap]} chunker → optional cascade of
     * MiniLM and paraphrase-MiniLM embedders.
     *
     * <p>When {@code withEmbedder} is {@code false} the directive ships
     * CHUNKER-ONLY (no {@code embedder_configs} list). When it is
     * {@code true} the directive also carries a 2-entry embedder cascade
     * naming MiniLM first and paraphrase-MiniLM second.
     */
    public Struct sentence10x3OnBody(boolean withEmbedder) {
        // The chunker settings match the registrar's sentence-10-3 chunker config: chunk_size 10,
        // chunk_overlap 3, with URLs preserved and text cleaned.
        Struct sentenceChunker = Struct.newBuilder()
                .putFields("algorithm", str("sentence"))
                .putFields("source_field", str("body"))
                .putFields("chunk_size", num(10))
                .putFields("chunk_overlap", num(3))
                .putFields("preserve_urls", bool(true))
                .putFields("clean_text", bool(true))
                .build();
        // The config_id "sentence-10-3" is the same string as
        // EmbedderFixturesRegistrar.SENTENCE_CHUNKER, so the directive names the chunker config
        // the registrar creates.
        ListValue chunkerConfigs = ListValue.newBuilder()
                .addValues(Value.newBuilder().setStructValue(Struct.newBuilder()
                        .putFields("config_id", str("sentence-10-3"))
                        .putFields("config", structValue(sentenceChunker))
                        .build()).build())
                .build();
        // The cel_selector is the same path the registrar uses as the source selector for every
        // SemanticConfig.
        Struct.Builder directiveStruct = Struct.newBuilder()
                .putFields("source_label", str("body"))
                .putFields("cel_selector", str("document.search_metadata.body"))
                .putFields("chunker_configs", listValue(chunkerConfigs));
        // The embedder ids are the same strings as the registrar's MINILM and
        // PARAPHRASE_MINILM_L3. When withEmbedder is false the key is left out entirely, not sent
        // as an empty list.
        if (withEmbedder) {
            // 2-embedder cascade: MiniLM → paraphrase-MiniLM.
            ListValue embedderConfigs = ListValue.newBuilder()
                    .addValues(Value.newBuilder().setStructValue(Struct.newBuilder()
                            .putFields("config_id", str("minilm")).build()).build())
                    .addValues(Value.newBuilder().setStructValue(Struct.newBuilder()
                            .putFields("config_id", str("paraphrase-minilm")).build()).build())
                    .build();
            directiveStruct.putFields("embedder_configs", listValue(embedderConfigs));
        }
        // The result nests as {vector_set_directives: {directives: [directive]}}, and that list
        // always holds exactly one directive.
        Value directive = Value.newBuilder().setStructValue(directiveStruct.build()).build();
        Struct vectorSetDirectives = Struct.newBuilder()
                .putFields("directives", listValue(ListValue.newBuilder().addValues(directive).build()))
                .build();
        return Struct.newBuilder()
                .putFields("vector_set_directives", structValue(vectorSetDirectives))
                .build();
    }

    /**
     * Struct numbers are doubles, so num(10) is stored as 10.0.
     */
    private static Value str(String s) {
        return Value.newBuilder().setStringValue(s).build();
    }

    private static Value num(double n) {
        return Value.newBuilder().setNumberValue(n).build();
    }

    private static Value bool(boolean b) {
        return Value.newBuilder().setBoolValue(b).build();
    }

    private static Value structValue(Struct s) {
        return Value.newBuilder().setStructValue(s).build();
    }

    private static Value listValue(ListValue lv) {
        return Value.newBuilder().setListValue(lv).build();
    }
}
