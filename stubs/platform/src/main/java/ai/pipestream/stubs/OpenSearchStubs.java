// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.opensearch.v1.IndexPlan;

import io.grpc.BindableService;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jboss.logging.Logger;

/**
 * Stand-in for the platform's indexing side: opensearch-manager (indices, index plans, chunker,
 * embedding, vector set and semantic configs), the repository's indexing ledger and the
 * opensearch-sink module, wired around one in-memory index store and the Redis indexing queue.
 *
 * <p>The sink enqueues each write on the plan's Redis stream; the manager's consumer reads it
 * back, indexes it and settles the doc's ledger receipt, or moves it to the plan's DLQ.
 */
public final class OpenSearchStubs implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(OpenSearchStubs.class);

    private final OpenSearchIndexStore store = new OpenSearchIndexStore();
    private final OpenSearchRegistry registry = new OpenSearchRegistry(store);
    private final IndexingLedgerStub ledger = new IndexingLedgerStub();
    private final IndexingQueue queue;
    private final OpenSearchPlanStub plans;
    private final OpenSearchSink sink;

    public OpenSearchStubs(StubSettings settings) {
        queue = new IndexingQueue(settings);
        plans = new OpenSearchPlanStub(store, registry, queue);
        sink = new OpenSearchSink(plans, queue, ledger);
        queue.start(plans::planIds, this::indexFromQueue, this::failedFromQueue);
    }

    public List<BindableService> grpcServices() {
        return List.of(new OpenSearchManagerStub(store, registry), plans,
                registry.chunkerService(), registry.embeddingService(), registry.vectorSetService(),
                registry.semanticService(), ledger, StepModules.service(sink));
    }

    /** The opensearch-sink module, for the engine's sink step and the module's test door. */
    public StepModule sinkModule() {
        return sink;
    }

    @Override
    public void close() {
        queue.close();
    }

    /** Consumer side of the queue: indexes one queued write into its plan's index family. */
    private void indexFromQueue(Map<String, String> fields) throws Exception {
        IndexPlan plan = plans.find(fields.get("plan_id"));
        if (plan == null) {
            throw new IllegalStateException("index plan " + fields.get("plan_id") + " no longer exists");
        }
        PipeDoc doc = PipeDoc.parseFrom(Base64.getDecoder().decode(fields.getOrDefault("payload", "")));
        List<String> written = store.indexDocument(plan.getIndexName(), plan.getIndexingStrategy(), doc, fields);
        ledger.settle(fields.get("crawl_id"), fields.get("doc_id"), plan.getId(), true);
        LOG.debugf("Indexed doc %s of plan %s into %s", doc.getDocId(), plan.getId(), written);
    }

    private void failedFromQueue(Map<String, String> fields, String reason) {
        ledger.settle(fields.get("crawl_id"), fields.get("doc_id"), fields.get("plan_id"), false);
    }

    /** Runs a unary RPC body, answering its value or its gRPC status (INTERNAL for other errors). */
    static <T> void answer(StreamObserver<T> observer, Supplier<T> body) {
        T value;
        try {
            value = body.get();
        } catch (StatusRuntimeException e) {
            observer.onError(e);
            return;
        } catch (RuntimeException e) {
            LOG.warn("Stand-in RPC failed", e);
            observer.onError(Status.INTERNAL.withDescription(String.valueOf(e.getMessage())).asRuntimeException());
            return;
        }
        observer.onNext(value);
        observer.onCompleted();
    }

    static StatusRuntimeException notFound(String what) {
        return Status.NOT_FOUND.withDescription(what).asRuntimeException();
    }

    static StatusRuntimeException alreadyExists(String what) {
        return Status.ALREADY_EXISTS.withDescription(what).asRuntimeException();
    }
}
