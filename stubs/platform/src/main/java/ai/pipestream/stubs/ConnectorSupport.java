// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.stub.StreamObserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Shared plumbing of the intake, JDBC and S3 connector stand-ins: the caller's {@code x-api-key} header
 * made readable inside a call, the doc id a connector gives a source record, and a replayable
 * per-crawl status log that streams to any number of subscribers.
 */
final class ConnectorSupport {

    private static final Metadata.Key<String> API_KEY_HEADER =
            Metadata.Key.of("x-api-key", Metadata.ASCII_STRING_MARSHALLER);
    private static final Context.Key<String> API_KEY = Context.key("x-api-key");

    private ConnectorSupport() {
    }

    /** Wraps a service so that {@link #apiKey()} returns the call's {@code x-api-key} header. */
    static ServerServiceDefinition withApiKey(ServerServiceDefinition service) {
        return ServerInterceptors.intercept(service, new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers,
                                                               ServerCallHandler<Q, R> next) {
                String key = headers.get(API_KEY_HEADER);
                return Contexts.interceptCall(Context.current().withValue(API_KEY, key == null ? "" : key),
                        call, headers, next);
            }
        });
    }

    /** The current call's {@code x-api-key} header, empty when the caller sent none. */
    static String apiKey() {
        String key = API_KEY.get();
        return key == null ? "" : key;
    }

    /**
     * The doc id a connector assigns a source record: the datasource id and a name-based UUID of
     * the record's source id, the same shape the sidecar derives for raw uploads.
     */
    static String docId(String datasourceId, String sourceId) {
        return datasourceId + ":" + UUID.nameUUIDFromBytes(sourceId.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Status events of one crawl. A subscriber first gets every event recorded so far, then the
     * new ones as they come; the log's end (clean or failed) ends every subscription.
     */
    static final class StatusLog<T> {

        private final List<T> events = new ArrayList<>();
        private final List<StreamObserver<T>> subscribers = new ArrayList<>();
        private boolean ended;
        private Throwable failure;

        synchronized void add(T event) {
            events.add(event);
            for (Iterator<StreamObserver<T>> it = subscribers.iterator(); it.hasNext(); ) {
                try {
                    it.next().onNext(event);
                } catch (RuntimeException gone) {
                    // The subscriber cancelled its call; stop writing to it.
                    it.remove();
                }
            }
        }

        /** Ends the log; a non-null {@code failure} ends the subscriptions with that error. */
        synchronized void end(Throwable failure) {
            ended = true;
            this.failure = failure;
            subscribers.forEach(this::finish);
            subscribers.clear();
        }

        synchronized void subscribe(StreamObserver<T> subscriber) {
            try {
                events.forEach(subscriber::onNext);
                if (ended) {
                    finish(subscriber);
                } else {
                    subscribers.add(subscriber);
                }
            } catch (RuntimeException gone) {
                // Cancelled while the history was replayed.
            }
        }

        private void finish(StreamObserver<T> subscriber) {
            try {
                if (failure == null) {
                    subscriber.onCompleted();
                } else {
                    subscriber.onError(failure);
                }
            } catch (RuntimeException gone) {
                // Already cancelled.
            }
        }
    }
}
