package ai.pipestream.module.pipelineprobe;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Process-wide holder for the most recent error recorded by the sidecar's failure paths.
 * Served by {@code GET /test-sidecar/v1/debug/last-error}.
 *
 * <p>Only the latest error is kept; each {@link #record} replaces the previous one.
 */
public final class LastErrorTracker {

    private static final AtomicReference<LastError> LAST = new AtomicReference<>();

    private LastErrorTracker() {
    }

    /**
     * One recorded error.
     *
     * @param timestamp     when it was recorded
     * @param source        the failure path that recorded it, e.g. {@code "pipeline-crawl"}
     * @param message       the operator-facing message
     * @param exceptionType class name of the cause, or null when none was given
     * @param rootCause     {@code Class: message} of the innermost cause, or null
     */
    public record LastError(Instant timestamp, String source, String message,
                            String exceptionType, String rootCause) {

        /** JSON-able view; null fields are kept as nulls. */
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("timestamp", timestamp.toString());
            m.put("source", source);
            m.put("message", message);
            m.put("exception_type", exceptionType);
            m.put("root_cause", rootCause);
            return m;
        }
    }

    /**
     * Records an error, replacing the previous one. A null {@code message} falls back to the
     * cause's message.
     */
    public static void record(String source, String message, Throwable cause) {
        Throwable root = cause;
        // Walk to the innermost cause; the self-reference check guards against cyclic chains.
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        LAST.set(new LastError(
                Instant.now(),
                source,
                message != null ? message : (cause == null ? null : cause.getMessage()),
                cause == null ? null : cause.getClass().getName(),
                root == null ? null : root.getClass().getName() + ": " + root.getMessage()));
    }

    /** The most recently recorded error, or null when none has been recorded. */
    public static LastError get() {
        return LAST.get();
    }
}
