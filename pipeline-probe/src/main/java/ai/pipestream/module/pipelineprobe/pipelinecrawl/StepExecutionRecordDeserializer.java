package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.data.v1.StepExecutionRecord;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * Kafka value deserializer for the {@code pipeline-events} channel: each record value is a
 * serialized {@link StepExecutionRecord}.
 */
public class StepExecutionRecordDeserializer implements Deserializer<StepExecutionRecord> {

    @Override
    public StepExecutionRecord deserialize(String topic, byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return StepExecutionRecord.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            throw new SerializationException("Not a StepExecutionRecord on " + topic, e);
        }
    }
}
