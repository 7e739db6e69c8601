/*
 * Sets a graph node builder's Kafka partition count when the count is positive, and returns the
 * same builder for chaining.
 */
package ai.pipestream.module.pipelineprobe.e2e;

import ai.pipestream.config.v1.GraphNode;

import jakarta.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class E2ETuningHelper {

    public GraphNode.Builder applyKafkaPartitions(GraphNode.Builder nodeBuilder, int kafkaPartitions) {
        // A count of zero or below leaves the builder's partition setting unchanged.
        if (kafkaPartitions > 0) {
            nodeBuilder.setKafkaPartitions(kafkaPartitions);
        }
        return nodeBuilder;
    }
}
