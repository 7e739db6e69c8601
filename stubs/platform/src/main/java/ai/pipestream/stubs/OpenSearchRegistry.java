// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import ai.pipestream.opensearch.v1.AssignSemanticConfigToIndexRequest;
import ai.pipestream.opensearch.v1.AssignSemanticConfigToIndexResponse;
import ai.pipestream.opensearch.v1.BindVectorSetToIndexRequest;
import ai.pipestream.opensearch.v1.BindVectorSetToIndexResponse;
import ai.pipestream.opensearch.v1.ChunkerConfig;
import ai.pipestream.opensearch.v1.ChunkerConfigServiceGrpc;
import ai.pipestream.opensearch.v1.CreateChunkerConfigRequest;
import ai.pipestream.opensearch.v1.CreateChunkerConfigResponse;
import ai.pipestream.opensearch.v1.CreateEmbeddingModelConfigRequest;
import ai.pipestream.opensearch.v1.CreateEmbeddingModelConfigResponse;
import ai.pipestream.opensearch.v1.CreateSemanticConfigRequest;
import ai.pipestream.opensearch.v1.CreateSemanticConfigResponse;
import ai.pipestream.opensearch.v1.CreateVectorSetRequest;
import ai.pipestream.opensearch.v1.CreateVectorSetResponse;
import ai.pipestream.opensearch.v1.EmbeddingConfigServiceGrpc;
import ai.pipestream.opensearch.v1.EmbeddingModelConfig;
import ai.pipestream.opensearch.v1.GetChunkerConfigRequest;
import ai.pipestream.opensearch.v1.GetChunkerConfigResponse;
import ai.pipestream.opensearch.v1.GetEmbeddingModelConfigRequest;
import ai.pipestream.opensearch.v1.GetEmbeddingModelConfigResponse;
import ai.pipestream.opensearch.v1.GetVectorSetRequest;
import ai.pipestream.opensearch.v1.GetVectorSetResponse;
import ai.pipestream.opensearch.v1.ListVectorSetsRequest;
import ai.pipestream.opensearch.v1.ListVectorSetsResponse;
import ai.pipestream.opensearch.v1.SemanticConfig;
import ai.pipestream.opensearch.v1.SemanticConfigServiceGrpc;
import ai.pipestream.opensearch.v1.UnbindVectorSetFromIndexRequest;
import ai.pipestream.opensearch.v1.UnbindVectorSetFromIndexResponse;
import ai.pipestream.opensearch.v1.UpdateChunkerConfigRequest;
import ai.pipestream.opensearch.v1.UpdateChunkerConfigResponse;
import ai.pipestream.opensearch.v1.VectorFieldSummary;
import ai.pipestream.opensearch.v1.VectorSet;
import ai.pipestream.opensearch.v1.VectorSetServiceGrpc;


import io.grpc.BindableService;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import static ai.pipestream.stubs.OpenSearchStubs.alreadyExists;
import static ai.pipestream.stubs.OpenSearchStubs.answer;
import static ai.pipestream.stubs.OpenSearchStubs.notFound;

/**
 * Stand-in for opensearch-manager's registry: chunker configs, embedding model configs, vector
 * sets (a chunker + embedder recipe), their bindings to indices, and semantic configs, served as
 * ChunkerConfigService, EmbeddingConfigService, VectorSetService and SemanticConfigService.
 * Names are unique per kind (a repeat is ALREADY_EXISTS); lookups go by id, or by name when asked.
 */
final class OpenSearchRegistry {

    record Chunker(String id, String name, String configId) {}

    record Embedding(String id, String name, int dimensions) {}

    record VectorSetRow(String id, String name, String chunkerId, String embeddingId, String fieldName) {}

    record Semantic(String id, String name, String configId, String embeddingModelId, boolean computeCentroids) {}

    private final OpenSearchIndexStore store;
    private final Map<String, Chunker> chunkers = new LinkedHashMap<>();
    private final Map<String, Embedding> embeddings = new LinkedHashMap<>();
    private final Map<String, VectorSetRow> vectorSets = new LinkedHashMap<>();
    private final Map<String, Semantic> semantics = new LinkedHashMap<>();
    /** index name -> ids of the vector sets bound to it, in binding order. */
    private final Map<String, Set<String>> bindings = new LinkedHashMap<>();

    OpenSearchRegistry(OpenSearchIndexStore store) {
        this.store = store;
    }

    private static <T> T find(Map<String, T> rows, String key, boolean byName, Predicate<T> nameMatch) {
        if (!byName && rows.containsKey(key)) {
            return rows.get(key);
        }
        return rows.values().stream().filter(nameMatch).findFirst().orElse(null);
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    synchronized VectorSetRow vectorSet(String idOrName) {
        return find(vectorSets, idOrName, false, v -> v.name().equals(idOrName));
    }

    synchronized Embedding embedding(String idOrName) {
        return find(embeddings, idOrName, false, e -> e.name().equals(idOrName));
    }

    /** Binds the vector set to the index; false when it already was. */
    synchronized boolean bind(String vectorSetId, String indexName) {
        return bindings.computeIfAbsent(indexName, k -> new LinkedHashSet<>()).add(vectorSetId);
    }

    synchronized void unbindAll(Collection<String> indexNames) {
        indexNames.forEach(bindings::remove);
    }

    /** The vector fields the index's bound vector sets declare. */
    synchronized List<VectorFieldSummary> vectorFields(String indexName) {
        List<VectorFieldSummary> out = new ArrayList<>();
        for (String id : bindings.getOrDefault(indexName, Set.of())) {
            VectorSetRow vs = vectorSets.get(id);
            if (vs == null) {
                continue;
            }
            Chunker chunker = chunkers.get(vs.chunkerId());
            Embedding embedding = embeddings.get(vs.embeddingId());
            out.add(VectorFieldSummary.newBuilder()
                    .setVectorSetId(vs.id()).setVectorSetName(vs.name()).setFieldName(vs.fieldName())
                    .setResultSetName(OpenSearchIndexStore.safe(chunker == null ? vs.chunkerId() : chunker.configId())
                            + "_" + OpenSearchIndexStore.safe(embedding == null ? vs.embeddingId() : embedding.name()))
                    .setDimensions(embedding == null ? 0 : embedding.dimensions())
                    .build());
        }
        return out;
    }

    record Assignment(int bindings, List<String> indicesCreated, String message) {}

    /**
     * Assigns a semantic config to a base index: binds every vector set built on the config's
     * embedding model to the index and, when the config computes centroids, creates the index's
     * centroid side index {@code <base>--centroids--<config>}.
     */
    synchronized Assignment assignSemantic(String semanticIdOrName, String baseIndex) {
        Semantic sc = find(semantics, semanticIdOrName, false,
                s -> s.name().equals(semanticIdOrName) || s.configId().equals(semanticIdOrName));
        if (sc == null) {
            throw notFound("semantic config " + semanticIdOrName + " not found");
        }
        List<String> vsIds = vectorSetsOf(sc);
        int added = 0;
        for (String id : vsIds) {
            added += bind(id, baseIndex) ? 1 : 0;
        }
        List<String> created = new ArrayList<>();
        if (sc.computeCentroids()) {
            String centroids = baseIndex + "--centroids--" + OpenSearchIndexStore.safe(sc.configId());
            if (store.create(centroids)) {
                created.add(centroids);
            }
            Embedding e = embedding(sc.embeddingModelId());
            if (e != null) {
                OpenSearchIndexStore.vectorField(store.get(centroids), "centroid", e.dimensions());
            }
        }
        return new Assignment(vsIds.size(), created, "semantic config " + sc.name() + ": " + vsIds.size()
                + " vector set binding(s) on " + baseIndex + " (" + added + " new)"
                + (created.isEmpty() ? "" : ", created " + created));
    }

    /** The vector sets built on the semantic config's embedding model. */
    private List<String> vectorSetsOf(Semantic sc) {
        Embedding e = embedding(sc.embeddingModelId());
        return vectorSets.values().stream()
                .filter(v -> e != null && v.embeddingId().equals(e.id())).map(VectorSetRow::id).toList();
    }

    // ---------------------------------------------------------------- services

    BindableService chunkerService() {
        return new ChunkerConfigServiceGrpc.ChunkerConfigServiceImplBase() {
            @Override
            public void createChunkerConfig(CreateChunkerConfigRequest req, StreamObserver<CreateChunkerConfigResponse> obs) {
                answer(obs, () -> {
                    synchronized (OpenSearchRegistry.this) {
                        String configId = req.getConfigId().isEmpty() ? req.getName() : req.getConfigId();
                        if (req.getName().isBlank()) {
                            throw Status.INVALID_ARGUMENT.withDescription("name is required").asRuntimeException();
                        }
                        if (chunkers.values().stream().anyMatch(c -> c.name().equals(req.getName())
                                || c.configId().equals(configId))) {
                            throw alreadyExists("chunker config " + req.getName() + " already exists");
                        }
                        Chunker c = new Chunker(newId(), req.getName(), configId);
                        chunkers.put(c.id(), c);
                        return CreateChunkerConfigResponse.newBuilder().setConfig(proto(c)).build();
                    }
                });
            }

            @Override
            public void getChunkerConfig(GetChunkerConfigRequest req, StreamObserver<GetChunkerConfigResponse> obs) {
                answer(obs, () -> GetChunkerConfigResponse.newBuilder().setConfig(proto(chunker(req.getId(), req.getByName()))).build());
            }

            @Override
            public void updateChunkerConfig(UpdateChunkerConfigRequest req, StreamObserver<UpdateChunkerConfigResponse> obs) {
                answer(obs, () -> {
                    synchronized (OpenSearchRegistry.this) {
                        Chunker c = chunker(req.getId(), false);
                        chunkers.put(c.id(), new Chunker(c.id(), c.name(), req.getConfigId()));
                        return UpdateChunkerConfigResponse.getDefaultInstance();
                    }
                });
            }

            private Chunker chunker(String key, boolean byName) {
                synchronized (OpenSearchRegistry.this) {
                    Chunker c = find(chunkers, key, byName, x -> x.name().equals(key));
                    if (c == null) {
                        throw notFound("chunker config " + key + " not found");
                    }
                    return c;
                }
            }

            private ChunkerConfig proto(Chunker c) {
                return ChunkerConfig.newBuilder().setId(c.id()).setConfigId(c.configId()).build();
            }
        };
    }

    BindableService embeddingService() {
        return new EmbeddingConfigServiceGrpc.EmbeddingConfigServiceImplBase() {
            @Override
            public void createEmbeddingModelConfig(CreateEmbeddingModelConfigRequest req,
                                                   StreamObserver<CreateEmbeddingModelConfigResponse> obs) {
                answer(obs, () -> {
                    synchronized (OpenSearchRegistry.this) {
                        if (req.getName().isBlank() || req.getDimensions() <= 0) {
                            throw Status.INVALID_ARGUMENT.withDescription("name and positive dimensions are required")
                                    .asRuntimeException();
                        }
                        if (embeddings.values().stream().anyMatch(e -> e.name().equals(req.getName()))) {
                            throw alreadyExists("embedding model config " + req.getName() + " already exists");
                        }
                        Embedding e = new Embedding(newId(), req.getName(), req.getDimensions());
                        embeddings.put(e.id(), e);
                        return CreateEmbeddingModelConfigResponse.newBuilder()
                                .setConfig(EmbeddingModelConfig.newBuilder().setId(e.id())).build();
                    }
                });
            }

            @Override
            public void getEmbeddingModelConfig(GetEmbeddingModelConfigRequest req,
                                                StreamObserver<GetEmbeddingModelConfigResponse> obs) {
                answer(obs, () -> {
                    synchronized (OpenSearchRegistry.this) {
                        Embedding e = find(embeddings, req.getId(), req.getByName(), x -> x.name().equals(req.getId()));
                        if (e == null) {
                            throw notFound("embedding model config " + req.getId() + " not found");
                        }
                        return GetEmbeddingModelConfigResponse.newBuilder()
                                .setConfig(EmbeddingModelConfig.newBuilder().setId(e.id())).build();
                    }
                });
            }
        };
    }

    BindableService vectorSetService() {
        return new VectorSetServiceGrpc.VectorSetServiceImplBase() {
            @Override
            public void createVectorSet(CreateVectorSetRequest req, StreamObserver<CreateVectorSetResponse> obs) {
                answer(obs, () -> {
                    synchronized (OpenSearchRegistry.this) {
                        if (!chunkers.containsKey(req.getChunkerConfigId())) {
                            throw notFound("chunker config " + req.getChunkerConfigId() + " not found");
                        }
                        if (!embeddings.containsKey(req.getEmbeddingModelConfigId())) {
                            throw notFound("embedding model config " + req.getEmbeddingModelConfigId() + " not found");
                        }
                        if (req.getName().isBlank()) {
                            throw Status.INVALID_ARGUMENT.withDescription("name is required").asRuntimeException();
                        }
                        if (vectorSets.values().stream().anyMatch(v -> v.name().equals(req.getName()))) {
                            throw alreadyExists("vector set " + req.getName() + " already exists");
                        }
                        VectorSetRow v = new VectorSetRow(newId(), req.getName(), req.getChunkerConfigId(),
                                req.getEmbeddingModelConfigId(),
                                req.getFieldName().isEmpty() ? "embeddings" : req.getFieldName());
                        vectorSets.put(v.id(), v);
                        return CreateVectorSetResponse.newBuilder().setVectorSet(proto(v)).build();
                    }
                });
            }

            @Override
            public void getVectorSet(GetVectorSetRequest req, StreamObserver<GetVectorSetResponse> obs) {
                answer(obs, () -> {
                    synchronized (OpenSearchRegistry.this) {
                        VectorSetRow v = find(vectorSets, req.getId(), req.getByName(), x -> x.name().equals(req.getId()));
                        if (v == null) {
                            throw notFound("vector set " + req.getId() + " not found");
                        }
                        return GetVectorSetResponse.newBuilder().setVectorSet(proto(v)).build();
                    }
                });
            }

            @Override
            public void listVectorSets(ListVectorSetsRequest req, StreamObserver<ListVectorSetsResponse> obs) {
                answer(obs, () -> {
                    synchronized (OpenSearchRegistry.this) {
                        return ListVectorSetsResponse.newBuilder().addAllVectorSets(vectorSets.values().stream()
                                .filter(v -> req.getChunkerConfigId().isEmpty() || v.chunkerId().equals(req.getChunkerConfigId()))
                                .filter(v -> req.getEmbeddingModelConfigId().isEmpty()
                                        || v.embeddingId().equals(req.getEmbeddingModelConfigId()))
                                .limit(req.getPageSize() > 0 ? req.getPageSize() : Long.MAX_VALUE)
                                .map(this::proto).toList()).build();
                    }
                });
            }

            @Override
            public void bindVectorSetToIndex(BindVectorSetToIndexRequest req, StreamObserver<BindVectorSetToIndexResponse> obs) {
                answer(obs, () -> {
                    VectorSetRow v = vectorSet(req.getVectorSetId());
                    if (v == null) {
                        throw notFound("vector set " + req.getVectorSetId() + " not found");
                    }
                    if (!bind(v.id(), req.getIndexName())) {
                        throw alreadyExists("vector set " + v.name() + " is already bound to " + req.getIndexName());
                    }
                    return BindVectorSetToIndexResponse.newBuilder().setCreated(true).build();
                });
            }

            @Override
            public void unbindVectorSetFromIndex(UnbindVectorSetFromIndexRequest req,
                                                 StreamObserver<UnbindVectorSetFromIndexResponse> obs) {
                answer(obs, () -> {
                    synchronized (OpenSearchRegistry.this) {
                        VectorSetRow v = vectorSet(req.getVectorSetId());
                        Set<String> bound = bindings.get(req.getIndexName());
                        boolean unbound = v != null && bound != null && bound.remove(v.id());
                        return UnbindVectorSetFromIndexResponse.newBuilder().setUnbound(unbound).build();
                    }
                });
            }

            private VectorSet proto(VectorSetRow v) {
                return VectorSet.newBuilder().setId(v.id()).build();
            }
        };
    }

    BindableService semanticService() {
        return new SemanticConfigServiceGrpc.SemanticConfigServiceImplBase() {
            @Override
            public void createSemanticConfig(CreateSemanticConfigRequest req, StreamObserver<CreateSemanticConfigResponse> obs) {
                answer(obs, () -> {
                    synchronized (OpenSearchRegistry.this) {
                        String configId = req.getConfigId().isEmpty() ? req.getName() : req.getConfigId();
                        if (req.getName().isBlank()) {
                            throw Status.INVALID_ARGUMENT.withDescription("name is required").asRuntimeException();
                        }
                        if (semantics.values().stream().anyMatch(s -> s.name().equals(req.getName())
                                || s.configId().equals(configId))) {
                            throw alreadyExists("semantic config " + req.getName() + " already exists");
                        }
                        Semantic s = new Semantic(newId(), req.getName(), configId, req.getEmbeddingModelId(),
                                req.getComputeCentroids());
                        semantics.put(s.id(), s);
                        return CreateSemanticConfigResponse.newBuilder()
                                .setConfig(SemanticConfig.newBuilder().addAllVectorSetIds(vectorSetsOf(s))).build();
                    }
                });
            }

            @Override
            public void assignSemanticConfigToIndex(AssignSemanticConfigToIndexRequest req,
                                                    StreamObserver<AssignSemanticConfigToIndexResponse> obs) {
                answer(obs, () -> {
                    Assignment a = assignSemantic(req.getSemanticConfigId(), req.getBaseIndexName());
                    return AssignSemanticConfigToIndexResponse.newBuilder()
                            .setBindingsProvisioned(a.bindings()).setMessage(a.message()).build();
                });
            }
        };
    }
}
