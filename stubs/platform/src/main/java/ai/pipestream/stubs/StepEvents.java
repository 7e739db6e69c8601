// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import ai.pipestream.data.v1.StepExecutionRecord;

import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.UUIDSerializer;
import org.jboss.logging.Logger;

/**
 * Stand-in for the engine's step-event publishing: each {@link StepExecutionRecord} goes to the
 * {@code stubs.kafka.topic} topic, keyed by a random UUID, valued by the serialized record, as
 * the sidecar's {@code pipeline-events} consumer reads it.
 *
 * <p>Sends run on one background thread, so routing never waits on Kafka. When Kafka cannot be
 * reached the send fails after a short {@code max.block.ms}; publishing then pauses for a few
 * seconds, dropping records with one log line per outage, and tries again.
 */
public final class StepEvents implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(StepEvents.class);
    private static final long PAUSE_MS = 10_000;

    private final String topic;
    private final KafkaProducer<UUID, byte[]> producer;
    private final ExecutorService sender = Executors.newSingleThreadExecutor(
            Thread.ofVirtual().name("step-events").factory());
    private final AtomicLong published = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private volatile long pausedUntil;

    public StepEvents(StubSettings settings) {
        this.topic = settings.get("stubs.kafka.topic");
        Properties p = new Properties();
        p.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, settings.get("stubs.kafka.bootstrap-servers"));
        p.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, UUIDSerializer.class.getName());
        p.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        p.put(ProducerConfig.CLIENT_ID_CONFIG, "platform-stubs-engine");
        p.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, 1_000);
        p.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, 3_000);
        p.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, 5_000);
        p.put(ProducerConfig.LINGER_MS_CONFIG, 5);
        p.put(ProducerConfig.RECONNECT_BACKOFF_MAX_MS_CONFIG, 10_000);
        this.producer = new KafkaProducer<>(p);
    }

    /** Queues {@code record} for the topic; never blocks the caller. */
    public void publish(StepExecutionRecord record) {
        if (System.currentTimeMillis() < pausedUntil) {
            dropped.incrementAndGet();
            return;
        }
        sender.execute(() -> {
            try {
                producer.send(new ProducerRecord<>(topic, UUID.randomUUID(), record.toByteArray()), (md, err) -> {
                    if (err == null) {
                        published.incrementAndGet();
                    } else {
                        down(err);
                    }
                });
            } catch (RuntimeException e) {
                down(e);
            }
        });
    }

    private void down(Throwable err) {
        dropped.incrementAndGet();
        boolean wasUp = System.currentTimeMillis() >= pausedUntil;
        pausedUntil = System.currentTimeMillis() + PAUSE_MS;
        if (wasUp) {
            LOG.warnf("Kafka unreachable (%s) — dropping step events on %s for %ds (%d dropped so far)",
                    err.getMessage(), topic, PAUSE_MS / 1000, dropped.get());
        }
    }

    @Override
    public void close() {
        sender.shutdown();
        try {
            sender.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        producer.close(java.time.Duration.ofSeconds(2));
        LOG.infof("Step events: %d published, %d dropped", published.get(), dropped.get());
    }
}
