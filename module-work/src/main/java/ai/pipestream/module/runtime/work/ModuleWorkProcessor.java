package ai.pipestream.module.runtime.work;

import com.google.protobuf.Any;

/**
 * The module's handler for one leased work unit, called by {@link ModuleWorker}.
 *
 * <p>Returning normally acks the unit as {@code SUCCESS}. A thrown {@link IllegalArgumentException}
 * or {@link com.google.protobuf.InvalidProtocolBufferException} marks input that can never succeed
 * and is acked as {@code PERMANENT_FAILURE}; any other exception is acked as
 * {@code RETRYABLE_FAILURE}. In both failure cases the exception message becomes the ack's error
 * message.
 */
@FunctionalInterface
public interface ModuleWorkProcessor {

    /**
     * Processes the payload of one work unit (the engine packs a PipeStream).
     *
     * @return the updated payload, or {@code null} to ack without one
     */
    Any process(Any payload) throws Exception;
}
