// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import ai.pipestream.opensearch.v1.CreateIndexPlanRequest;
import ai.pipestream.opensearch.v1.CreateIndexPlanResponse;
import ai.pipestream.opensearch.v1.DeleteIndexPlanRequest;
import ai.pipestream.opensearch.v1.DeleteIndexPlanResponse;
import ai.pipestream.opensearch.v1.GetIndexPlanRequest;
import ai.pipestream.opensearch.v1.GetIndexPlanResponse;
import ai.pipestream.opensearch.v1.IndexPlan;
import ai.pipestream.opensearch.v1.IndexPlanServiceGrpc;
import ai.pipestream.opensearch.v1.IndexPlanStatus;
import ai.pipestream.opensearch.v1.ListIndexPlansRequest;
import ai.pipestream.opensearch.v1.ListIndexPlansResponse;

import com.google.protobuf.Timestamp;

import io.grpc.stub.StreamObserver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jboss.logging.Logger;

import static ai.pipestream.stubs.OpenSearchStubs.alreadyExists;
import static ai.pipestream.stubs.OpenSearchStubs.answer;
import static ai.pipestream.stubs.OpenSearchStubs.notFound;

/**
 * Stand-in for opensearch-manager's IndexPlanService: a plan names the index a sink writes to,
 * its indexing strategy and its vector sets. Creating a plan creates its index, binds its vector
 * sets and opens its indexing stream; the plan is READY while its index exists and FAILED, with
 * last_error, when it could not be provisioned or its index is gone.
 */
final class OpenSearchPlanStub extends IndexPlanServiceGrpc.IndexPlanServiceImplBase {

    private static final Logger LOG = Logger.getLogger(OpenSearchPlanStub.class);

    private final OpenSearchIndexStore store;
    private final OpenSearchRegistry registry;
    private final IndexingQueue queue;
    /** Stored plans by id, in creation order; status is derived on read. */
    private final Map<String, IndexPlan> plans = new LinkedHashMap<>();

    OpenSearchPlanStub(OpenSearchIndexStore store, OpenSearchRegistry registry, IndexingQueue queue) {
        this.store = store;
        this.registry = registry;
        this.queue = queue;
    }

    synchronized List<String> planIds() {
        return List.copyOf(plans.keySet());
    }

    /** The plan with its current status, or null when there is none with this id. */
    synchronized IndexPlan find(String id) {
        IndexPlan stored = id == null ? null : plans.get(id);
        if (stored == null || stored.getStatus() == IndexPlanStatus.INDEX_PLAN_STATUS_FAILED) {
            return stored;
        }
        return store.get(stored.getIndexName()) != null ? stored : stored.toBuilder()
                .setStatus(IndexPlanStatus.INDEX_PLAN_STATUS_FAILED)
                .setLastError("index " + stored.getIndexName() + " no longer exists").build();
    }

    @Override
    public void createIndexPlan(CreateIndexPlanRequest req, StreamObserver<CreateIndexPlanResponse> obs) {
        answer(obs, () -> {
            IndexPlan plan;
            synchronized (this) {
                String id = req.getId().isBlank() ? UUID.randomUUID().toString() : req.getId();
                String name = req.getName().isBlank() ? id : req.getName();
                if (plans.containsKey(id) || plans.values().stream().anyMatch(p -> p.getName().equals(name))) {
                    throw alreadyExists("index plan " + (plans.containsKey(id) ? "id " + id : "name " + name)
                            + " already exists");
                }
                Instant now = Instant.now();
                Timestamp ts = Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();
                IndexPlan.Builder b = IndexPlan.newBuilder().setId(id).setName(name).setIndexName(req.getIndexName())
                        .setIndexingStrategy(req.getIndexingStrategy()).addAllVectorSetIds(req.getVectorSetIdsList())
                        .setCreatedAt(ts).setUpdatedAt(ts);
                List<String> missing = req.getVectorSetIdsList().stream().filter(v -> registry.vectorSet(v) == null).toList();
                String error = missing.isEmpty() ? null : "unknown vector set id(s) " + missing;
                if (error == null) {
                    store.create(req.getIndexName());
                    req.getVectorSetIdsList().forEach(v -> registry.bind(registry.vectorSet(v).id(), req.getIndexName()));
                    b.setStatus(IndexPlanStatus.INDEX_PLAN_STATUS_READY);
                } else {
                    b.setStatus(IndexPlanStatus.INDEX_PLAN_STATUS_FAILED).setLastError(error);
                }
                plans.put(id, b.build());
                plan = find(id);
            }
            if (plan.getStatus() == IndexPlanStatus.INDEX_PLAN_STATUS_READY) {
                queue.openStream(plan.getId());
            }
            LOG.infof("Index plan %s (%s) -> %s %s %s", plan.getId(), plan.getName(), plan.getIndexName(),
                    plan.getStatus().name(), plan.getLastError());
            return CreateIndexPlanResponse.newBuilder().setPlan(plan).build();
        });
    }

    @Override
    public void getIndexPlan(GetIndexPlanRequest req, StreamObserver<GetIndexPlanResponse> obs) {
        answer(obs, () -> {
            IndexPlan plan = find(req.getId());
            if (plan == null) {
                throw notFound("index plan " + req.getId() + " not found");
            }
            return GetIndexPlanResponse.newBuilder().setPlan(plan).build();
        });
    }

    @Override
    public void listIndexPlans(ListIndexPlansRequest req, StreamObserver<ListIndexPlansResponse> obs) {
        answer(obs, () -> {
            List<IndexPlan> all = new ArrayList<>();
            planIds().forEach(id -> all.add(find(id)));
            int size = req.getPageSize() > 0 ? req.getPageSize() : Math.max(1, all.size());
            int from = (int) Math.min(all.size(), (long) Math.max(0, req.getPage()) * size);
            return ListIndexPlansResponse.newBuilder().setTotal(all.size())
                    .addAllPlans(all.subList(from, Math.min(all.size(), from + size))).build();
        });
    }

    @Override
    public void deleteIndexPlan(DeleteIndexPlanRequest req, StreamObserver<DeleteIndexPlanResponse> obs) {
        answer(obs, () -> {
            IndexPlan removed;
            synchronized (this) {
                removed = plans.remove(req.getId());
            }
            if (removed != null && req.getDeleteIndices() && !removed.getIndexName().isEmpty()) {
                List<String> family = store.family(removed.getIndexName()).stream().map(i -> i.name).toList();
                family.forEach(store::delete);
                registry.unbindAll(java.util.stream.Stream.concat(family.stream(), java.util.stream.Stream.of(removed.getIndexName())).toList());
                LOG.infof("Index plan %s deleted with indices %s", removed.getId(), family);
            }
            return DeleteIndexPlanResponse.newBuilder().setDeleted(removed != null).build();
        });
    }
}
