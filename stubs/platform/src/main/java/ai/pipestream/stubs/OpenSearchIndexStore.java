// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.data.v1.SemanticChunk;
import ai.pipestream.data.v1.SemanticProcessingResult;
import ai.pipestream.opensearch.v1.IndexingStrategy;

import com.google.protobuf.ListValue;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stand-in for the OpenSearch cluster behind opensearch-manager: named in-memory indices of JSON
 * documents (kept as Structs), each with its knn vector fields, whose dimension is fixed by the
 * index's creation or by the first vector written, as an OpenSearch mapping would fix it.
 *
 * <p>An index family is a base index plus its side indices {@code <base>--<suffix>}. Writes
 * follow the plan's strategy: NESTED keeps the chunks inside the base document, CHUNK_COMBINED
 * adds one document per chunk to {@code <base>--chunks}, SEPARATE_INDICES to one side index per
 * result set, {@code <base>--<chunker>_<embedder>}.
 */
final class OpenSearchIndexStore {

    record VectorField(String name, int dimensions) {}

    static final class Index {
        final String name;
        final Map<String, VectorField> vectorFields = new ConcurrentHashMap<>();
        final Map<String, Struct> docs = new ConcurrentHashMap<>();

        Index(String name) {
            this.name = name;
        }

        /**
         * Size here is the summed protobuf size of the stored Structs. OpenSearch's index stats
         * report the store's size on disk, which also counts segment and index overhead.
         */
        long sizeInBytes() {
            return docs.values().stream().mapToLong(Struct::getSerializedSize).sum();
        }
    }

    private final Map<String, Index> indices = new ConcurrentSkipListMap<>();

    /** Lower-case, OpenSearch-safe form of a config id, used in field and side-index names. */
    static String safe(String raw) {
        String s = raw == null ? "" : raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        return s.isEmpty() ? "default" : s;
    }

    /** Creates the index; false when it already exists. */
    boolean create(String name) {
        // Any string is accepted as an index name here, including upper-case letters. OpenSearch
        // refuses index names that are not all lower case.
        return indices.putIfAbsent(name, new Index(name)) == null;
    }

    Index get(String name) {
        return indices.get(name);
    }

    boolean delete(String name) {
        return indices.remove(name) != null;
    }

    List<Index> list(String prefix) {
        return indices.values().stream()
                .filter(i -> prefix == null || prefix.isEmpty() || i.name.startsWith(prefix)).toList();
    }

    /** The base index (when present) and every {@code <base>--*} side index. */
    List<Index> family(String base) {
        return indices.values().stream()
                .filter(i -> i.name.equals(base) || i.name.startsWith(base + "--")).toList();
    }

    /** Declares (or checks) a knn vector field; a different dimension is a mapping conflict. */
    static void vectorField(Index index, String field, int dimensions) {
        VectorField existing = index.vectorFields.putIfAbsent(field, new VectorField(field, dimensions));
        if (existing != null && existing.dimensions() != dimensions) {
            throw new IllegalArgumentException("mapper_parsing_exception: vector of dimension " + dimensions
                    + " for field [" + field + "] of index [" + index.name + "], mapped as dimension "
                    + existing.dimensions());
        }
    }

    long countForCrawl(Index index, String crawlId) {
        return index.docs.values().stream()
                .filter(d -> crawlId.equals(d.getFieldsOrDefault("crawl_id", Value.getDefaultInstance()).getStringValue()))
                .count();
    }

    private record Write(String index, String id, Struct doc, Map<String, Integer> vectors) {}

    /**
     * Indexes a document into the family of {@code baseIndex} as the strategy lays it out, all or
     * nothing: the base index must exist and every vector must fit its field's dimension.
     *
     * @param meta the queued write's fields (crawl_id, account_id, plan_id, job_id)
     * @return the indices written to
     */
    List<String> indexDocument(String baseIndex, IndexingStrategy strategy, PipeDoc doc, Map<String, String> meta) {
        if (get(baseIndex) == null) {
            throw new IllegalStateException("index_not_found_exception: no such index [" + baseIndex + "]");
        }
        if (doc.getDocId().isEmpty()) {
            throw new IllegalArgumentException("document has no doc_id");
        }
        Struct.Builder base = Struct.newBuilder()
                .putFields("doc_id", str(doc.getDocId()))
                .putFields("body", str(doc.getSearchMetadata().getBody()))
                .putFields("account_id", str(doc.getOwnership().getAccountId()))
                .putFields("crawl_id", str(meta.getOrDefault("crawl_id", "")))
                .putFields("plan_id", str(meta.getOrDefault("plan_id", "")))
                .putFields("indexed_at_ms", num(System.currentTimeMillis()));
        if (!doc.getBlobBag().getBlob().getFilename().isEmpty()) {
            base.putFields("filename", str(doc.getBlobBag().getBlob().getFilename()));
        }
        if (!doc.getBlobBag().getBlob().getMimeType().isEmpty()) {
            base.putFields("mime_type", str(doc.getBlobBag().getBlob().getMimeType()));
        }
        List<Write> writes = new ArrayList<>();
        Map<String, Integer> baseVectors = new LinkedHashMap<>();
        ListValue.Builder nested = ListValue.newBuilder();
        int chunkCount = 0;
        for (SemanticProcessingResult result : doc.getSearchMetadata().getSemanticResultsList()) {
            String resultSet = safe(result.getChunkConfigId())
                    + (result.getEmbeddingConfigId().isEmpty() ? "" : "_" + safe(result.getEmbeddingConfigId()));
            for (SemanticChunk chunk : result.getChunksList()) {
                chunkCount++;
                Struct.Builder c = Struct.newBuilder()
                        .putFields("chunk_id", str(chunk.getChunkId()))
                        .putFields("text", str(chunk.getText()))
                        .putFields("result_set", str(resultSet));
                chunk.getMetadataMap().forEach((k, v) -> c.putFields("meta_" + k, v));
                int dims = chunk.getEmbeddingInfo().getVectorCount();
                switch (strategy) {
                    case INDEXING_STRATEGY_SEPARATE_INDICES, INDEXING_STRATEGY_CHUNK_COMBINED -> {
                        boolean separate = strategy == IndexingStrategy.INDEXING_STRATEGY_SEPARATE_INDICES;
                        String field = separate ? "vector" : "vector_" + resultSet;
                        if (dims > 0) {
                            c.putFields(field, vector(chunk.getEmbeddingInfo().getVectorList()));
                        }
                        c.putFields("doc_id", str(doc.getDocId()))
                                .putFields("crawl_id", base.getFieldsOrThrow("crawl_id"))
                                .putFields("account_id", base.getFieldsOrThrow("account_id"));
                        writes.add(new Write(baseIndex + "--" + (separate ? resultSet : "chunks"),
                                doc.getDocId() + "#" + resultSet + "#" + chunk.getChunkId(), c.build(),
                                dims > 0 ? Map.of(field, dims) : Map.of()));
                    }
                    default -> {
                        if (dims > 0) {
                            c.putFields("vector", vector(chunk.getEmbeddingInfo().getVectorList()));
                            Integer prev = baseVectors.put("chunks." + resultSet + ".vector", dims);
                            if (prev != null && prev != dims) {
                                throw new IllegalArgumentException("mapper_parsing_exception: chunks of result set ["
                                        + resultSet + "] carry vectors of dimension " + prev + " and " + dims);
                            }
                        }
                        nested.addValues(Value.newBuilder().setStructValue(c));
                    }
                }
            }
        }
        base.putFields("chunk_count", num(chunkCount));
        if (nested.getValuesCount() > 0) {
            base.putFields("chunks", Value.newBuilder().setListValue(nested).build());
        }
        writes.addFirst(new Write(baseIndex, doc.getDocId(), base.build(), baseVectors));
        synchronized (this) {
            Map<String, Integer> seen = new LinkedHashMap<>();
            for (Write w : writes) {
                Index index = get(w.index());
                w.vectors().forEach((field, dims) -> {
                    VectorField f = index == null ? null : index.vectorFields.get(field);
                    Integer known = f != null ? Integer.valueOf(f.dimensions()) : seen.putIfAbsent(w.index() + "/" + field, dims);
                    if (known != null && known != dims.intValue()) {
                        throw new IllegalArgumentException("mapper_parsing_exception: vector of dimension " + dims
                                + " for field [" + field + "] of index [" + w.index() + "], mapped as dimension " + known);
                    }
                });
            }
            List<String> written = new ArrayList<>();
            for (Write w : writes) {
                create(w.index());
                Index index = get(w.index());
                w.vectors().forEach((field, dims) -> vectorField(index, field, dims));
                index.docs.put(w.id(), w.doc());
                if (!written.contains(w.index())) {
                    written.add(w.index());
                }
            }
            return written;
        }
    }

    /** The index's mapping as OpenSearch would infer it from its documents and vector fields. */
    static Struct mapping(Index index) {
        Struct.Builder props = Struct.newBuilder();
        index.docs.values().forEach(doc -> inferInto(props, doc));
        index.vectorFields.values().stream().filter(f -> !f.name().contains("."))
                .forEach(f -> props.putFields(f.name(), knn(f.dimensions())));
        return Struct.newBuilder().putFields("properties", struct(props)).build();
    }

    /** Adds the types of the document's fields that the properties do not map yet (dynamic mapping). */
    private static void inferInto(Struct.Builder props, Struct doc) {
        doc.getFieldsMap().forEach((key, value) -> {
            List<Struct> objects = value.hasStructValue() ? List.of(value.getStructValue())
                    : value.getListValue().getValuesList().stream().filter(Value::hasStructValue)
                            .map(Value::getStructValue).toList();
            if (!objects.isEmpty()) {
                Struct.Builder sub = props.getFieldsOrDefault(key, Value.getDefaultInstance()).getStructValue()
                        .getFieldsOrDefault("properties", Value.getDefaultInstance()).getStructValue().toBuilder();
                objects.forEach(o -> inferInto(sub, o));
                // This stub maps a list of objects as nested. OpenSearch's dynamic mapping maps it
                // as object and uses nested only when the mapping declares it.
                props.putFields(key, struct(typed(value.hasStructValue() ? "object" : "nested")
                        .putFields("properties", struct(sub))));
            } else if (!props.containsFields(key)) {
                switch (value.getKindCase()) {
                    // Only body and text map as text here, and every other string maps as keyword.
                    // OpenSearch's dynamic mapping gives a string a text field with a keyword
                    // sub-field.
                    case STRING_VALUE -> props.putFields(key, struct(typed(
                            key.equals("body") || key.equals("text") ? "text" : "keyword")));
                    // A whole-valued number maps as long here even when it was sent as 3.0.
                    // OpenSearch's dynamic mapping takes the type from the JSON literal and maps
                    // 3.0 as float.
                    case NUMBER_VALUE -> props.putFields(key, struct(typed(
                            value.getNumberValue() == Math.rint(value.getNumberValue()) ? "long" : "float")));
                    case BOOL_VALUE -> props.putFields(key, struct(typed("boolean")));
                    // Any list that holds no objects maps as knn_vector, with its length as the
                    // dimension. This includes lists of strings and empty lists. OpenSearch's
                    // dynamic mapping never creates a knn_vector and maps an array by the type of
                    // its values.
                    case LIST_VALUE -> props.putFields(key, knn(value.getListValue().getValuesCount()));
                    default -> { }
                }
            }
        });
    }

    private static Value struct(Struct.Builder s) {
        return Value.newBuilder().setStructValue(s).build();
    }

    private static Struct.Builder typed(String type) {
        return Struct.newBuilder().putFields("type", str(type));
    }

    private static Value knn(int dimensions) {
        return struct(typed("knn_vector").putFields("dimension", num(dimensions)));
    }

    static Value str(String s) {
        return Value.newBuilder().setStringValue(s).build();
    }

    static Value num(double n) {
        return Value.newBuilder().setNumberValue(n).build();
    }

    private static Value vector(List<Float> values) {
        ListValue.Builder list = ListValue.newBuilder();
        values.forEach(v -> list.addValues(num(v)));
        return Value.newBuilder().setListValue(list).build();
    }
}
