// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import ai.pipestream.opensearch.v1.CrawlIndexCount;
import ai.pipestream.opensearch.v1.CreateIndexRequest;
import ai.pipestream.opensearch.v1.CreateIndexResponse;
import ai.pipestream.opensearch.v1.DeleteIndexRequest;
import ai.pipestream.opensearch.v1.DeleteIndexResponse;
import ai.pipestream.opensearch.v1.GetCrawlIndexStatsRequest;
import ai.pipestream.opensearch.v1.GetCrawlIndexStatsResponse;
import ai.pipestream.opensearch.v1.GetIndexMappingRequest;
import ai.pipestream.opensearch.v1.GetIndexMappingResponse;
import ai.pipestream.opensearch.v1.GetIndexStatsRequest;
import ai.pipestream.opensearch.v1.GetIndexStatsResponse;
import ai.pipestream.opensearch.v1.GetOpenSearchDocumentRequest;
import ai.pipestream.opensearch.v1.GetOpenSearchDocumentResponse;
import ai.pipestream.opensearch.v1.IndexExistsRequest;
import ai.pipestream.opensearch.v1.IndexExistsResponse;
import ai.pipestream.opensearch.v1.ListIndicesRequest;
import ai.pipestream.opensearch.v1.ListIndicesResponse;
import ai.pipestream.opensearch.v1.OpenSearchIndexInfo;
import ai.pipestream.opensearch.v1.OpenSearchManagerServiceGrpc;
import ai.pipestream.opensearch.v1.ProvisionIndexRequest;
import ai.pipestream.opensearch.v1.ProvisionIndexResponse;
import ai.pipestream.opensearch.v1.VectorFieldSummary;

import com.google.protobuf.Struct;

import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static ai.pipestream.stubs.OpenSearchStubs.answer;
import static ai.pipestream.stubs.OpenSearchStubs.notFound;

/**
 * Stand-in for opensearch-manager's OpenSearchManagerService over the in-memory indices: listing
 * (with the vector fields of each index's bound vector sets and of its own mapping), stats,
 * mappings, documents, index creation and semantic provisioning, deletion, and per-crawl
 * document counts over an index family. Every count is computed from the stored documents.
 */
final class OpenSearchManagerStub extends OpenSearchManagerServiceGrpc.OpenSearchManagerServiceImplBase {

    private final OpenSearchIndexStore store;
    private final OpenSearchRegistry registry;

    OpenSearchManagerStub(OpenSearchIndexStore store, OpenSearchRegistry registry) {
        this.store = store;
        this.registry = registry;
    }

    @Override
    public void listIndices(ListIndicesRequest req, StreamObserver<ListIndicesResponse> obs) {
        answer(obs, () -> {
            ListIndicesResponse.Builder out = ListIndicesResponse.newBuilder();
            for (OpenSearchIndexStore.Index index : store.list(req.getPrefixFilter())) {
                List<VectorFieldSummary> fields = new ArrayList<>(registry.vectorFields(index.name));
                Set<String> declared = fields.stream().map(VectorFieldSummary::getFieldName).collect(Collectors.toSet());
                index.vectorFields.values().stream().filter(f -> !declared.contains(f.name()))
                        .forEach(f -> fields.add(VectorFieldSummary.newBuilder().setFieldName(f.name())
                                .setDimensions(f.dimensions()).build()));
                // Every index is reported as open, because the store has no way to close one.
                // OpenSearch indices can be closed, and a closed index reports that status
                // instead.
                out.addIndices(OpenSearchIndexInfo.newBuilder().setName(index.name)
                        .setDocumentCount(index.docs.size()).setSizeInBytes(index.sizeInBytes())
                        .setStatus("open").addAllVectorFields(fields));
            }
            return out.build();
        });
    }

    @Override
    public void getIndexStats(GetIndexStatsRequest req, StreamObserver<GetIndexStatsResponse> obs) {
        answer(obs, () -> {
            OpenSearchIndexStore.Index index = store.get(req.getIndexName());
            if (index == null) {
                return GetIndexStatsResponse.newBuilder().setSuccess(false)
                        .setMessage("index_not_found_exception: no such index [" + req.getIndexName() + "]").build();
            }
            return GetIndexStatsResponse.newBuilder().setSuccess(true).setDocumentCount(index.docs.size())
                    .setSizeInBytes(index.sizeInBytes()).setMessage("ok").build();
        });
    }

    @Override
    public void indexExists(IndexExistsRequest req, StreamObserver<IndexExistsResponse> obs) {
        answer(obs, () -> IndexExistsResponse.newBuilder().setExists(store.get(req.getIndexName()) != null).build());
    }

    @Override
    public void getIndexMapping(GetIndexMappingRequest req, StreamObserver<GetIndexMappingResponse> obs) {
        answer(obs, () -> {
            OpenSearchIndexStore.Index index = store.get(req.getIndexName());
            if (index == null) {
                throw notFound("no such index [" + req.getIndexName() + "]");
            }
            return GetIndexMappingResponse.newBuilder().setIndexName(index.name)
                    .setMappings(OpenSearchIndexStore.mapping(index)).build();
        });
    }

    @Override
    public void createIndex(CreateIndexRequest req, StreamObserver<CreateIndexResponse> obs) {
        answer(obs, () -> {
            int dims = req.getVectorFieldDefinition().getDimension();
            if (req.hasVectorFieldDefinition() && (dims <= 0 || dims > 16_000)) {
                return CreateIndexResponse.newBuilder().setSuccess(false)
                        .setMessage("vector dimension must be between 1 and 16000, got " + dims).build();
            }
            if (!store.create(req.getIndexName())) {
                return CreateIndexResponse.newBuilder().setSuccess(false)
                        .setMessage("resource_already_exists_exception: index [" + req.getIndexName() + "] already exists")
                        .build();
            }
            if (dims > 0) {
                String field = req.getVectorFieldName().isBlank() ? "embeddings" : req.getVectorFieldName();
                OpenSearchIndexStore.vectorField(store.get(req.getIndexName()), field, dims);
            }
            return CreateIndexResponse.newBuilder().setSuccess(true)
                    .setMessage("index [" + req.getIndexName() + "] created").build();
        });
    }

    @Override
    public void provisionIndex(ProvisionIndexRequest req, StreamObserver<ProvisionIndexResponse> obs) {
        answer(obs, () -> {
            ProvisionIndexResponse.Builder out = ProvisionIndexResponse.newBuilder();
            if (store.create(req.getIndexName())) {
                out.addIndicesCreated(req.getIndexName());
            }
            int bindings = 0;
            List<String> messages = new ArrayList<>();
            for (String configId : req.getSemanticConfigIdsList()) {
                try {
                    OpenSearchRegistry.Assignment a = registry.assignSemantic(configId, req.getIndexName());
                    bindings += a.bindings();
                    out.addAllIndicesCreated(a.indicesCreated());
                    messages.add(a.message());
                } catch (StatusRuntimeException e) {
                    return out.setSuccess(false).setBindingsProvisioned(bindings)
                            .setMessage(e.getStatus().getDescription()).build();
                }
            }
            return out.setSuccess(true).setBindingsProvisioned(bindings)
                    .setMessage(messages.isEmpty() ? "index " + req.getIndexName() + " provisioned" : String.join("; ", messages))
                    .build();
        });
    }

    @Override
    public void deleteIndex(DeleteIndexRequest req, StreamObserver<DeleteIndexResponse> obs) {
        answer(obs, () -> {
            if (!store.delete(req.getIndexName())) {
                return DeleteIndexResponse.newBuilder().setSuccess(false)
                        .setMessage("index_not_found_exception: no such index [" + req.getIndexName() + "]").build();
            }
            registry.unbindAll(List.of(req.getIndexName()));
            return DeleteIndexResponse.newBuilder().setSuccess(true)
                    .setMessage("index [" + req.getIndexName() + "] deleted").build();
        });
    }

    @Override
    public void getOpenSearchDocument(GetOpenSearchDocumentRequest req, StreamObserver<GetOpenSearchDocumentResponse> obs) {
        answer(obs, () -> {
            OpenSearchIndexStore.Index index = store.get(req.getIndexName());
            Struct doc = index == null ? null : index.docs.get(req.getDocumentId());
            if (doc == null) {
                return GetOpenSearchDocumentResponse.newBuilder().setFound(false)
                        .setMessage(index == null ? "no such index [" + req.getIndexName() + "]"
                                : "document [" + req.getDocumentId() + "] not found in [" + req.getIndexName() + "]")
                        .build();
            }
            return GetOpenSearchDocumentResponse.newBuilder().setFound(true).setMessage("found").setDocument(doc).build();
        });
    }

    @Override
    public void getCrawlIndexStats(GetCrawlIndexStatsRequest req, StreamObserver<GetCrawlIndexStatsResponse> obs) {
        answer(obs, () -> {
            if (req.getCrawlId().isBlank() || req.getBaseIndexName().isBlank()) {
                return GetCrawlIndexStatsResponse.newBuilder().setSuccess(false)
                        .setMessage("crawl_id and base_index_name are required").build();
            }
            List<OpenSearchIndexStore.Index> family = store.family(req.getBaseIndexName());
            if (family.isEmpty()) {
                return GetCrawlIndexStatsResponse.newBuilder().setSuccess(false)
                        .setMessage("no index [" + req.getBaseIndexName() + "] or side index of it exists").build();
            }
            GetCrawlIndexStatsResponse.Builder out = GetCrawlIndexStatsResponse.newBuilder().setSuccess(true)
                    .setMessage(family.size() + " index(es) in the family of " + req.getBaseIndexName());
            for (OpenSearchIndexStore.Index index : family) {
                out.addIndexCounts(CrawlIndexCount.newBuilder().setIndexName(index.name).setSuccess(true)
                        .setDocumentCount(store.countForCrawl(index, req.getCrawlId())));
            }
            return out.build();
        });
    }
}
