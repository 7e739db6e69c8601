package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.data.v1.ChunkEmbedding;
import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.data.v1.SearchMetadata;
import ai.pipestream.data.v1.SemanticChunk;
import ai.pipestream.data.v1.SemanticProcessingResult;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.google.protobuf.util.JsonFormat;

/**
 * Builds a structpb Struct summary of a {@link PipeDoc}.
 *
 * <p>Embedding vectors would dominate the summary payload, so {@code vector}
 * is stripped from every {@link ChunkEmbedding} and its length is stored
 * as a {@code vector_dim} entry in the chunk's metadata instead. The chunk
 * text itself is kept — just the raw float arrays are replaced by a
 * count.</p>
 */
public final class PipeDocOutputSummary {

    private PipeDocOutputSummary() {}

    /**
     * Convert a PipeDoc to a structpb Struct with vector arrays stripped.
     * @see PipeDocOutputSummary
     */
    public static Struct toStruct(PipeDoc doc) throws InvalidProtocolBufferException {
        // Stripping happens first so the JSON printed below never carries the float arrays.
        PipeDoc stripped = stripVectors(doc);
        String json = JsonFormat.printer()
                .omittingInsignificantWhitespace()
                .print(stripped);
        Struct.Builder b = Struct.newBuilder();
        // The JSON round trip is what turns the typed message into a Struct: the printer writes a
        // JSON object, and merging a JSON object into a Struct builder yields one field per key.
        JsonFormat.parser().ignoringUnknownFields().merge(json, b);
        return b.build();
    }

    private static PipeDoc stripVectors(PipeDoc doc) {
        // With nothing to strip, the original message is returned as is and no builder is made.
        if (!doc.hasSearchMetadata() || doc.getSearchMetadata().getSemanticResultsCount() == 0) {
            return doc;
        }
        SearchMetadata.Builder smB = doc.getSearchMetadata().toBuilder();
        for (SemanticProcessingResult.Builder r : smB.getSemanticResultsBuilderList()) {
            for (SemanticChunk.Builder c : r.getChunksBuilderList()) {
                // Chunks with no embedding or an empty vector get no vector_dim entry.
                if (c.hasEmbeddingInfo() && c.getEmbeddingInfo().getVectorCount() != 0) {
                    ChunkEmbedding.Builder e = c.getEmbeddingInfo().toBuilder();
                    // The count is read before clearVector, which would make it 0. A 384-float
                    // vector becomes vector_dim 384.0, since Struct numbers are doubles.
                    int dim = e.getVectorCount();
                    e.clearVector();
                    c.setEmbeddingInfo(e.build());
                    // Keep the vector's dimension as chunk metadata.
                    c.putMetadata("vector_dim",
                            Value.newBuilder().setNumberValue(dim).build());
                }
            }
        }
        // The chunk edits live only in smB, so it must be set back on a copy of the doc; the
        // passed-in doc is left unchanged.
        return doc.toBuilder().setSearchMetadata(smB).build();
    }
}
