/*
 * Read-only view shared by the Heartbeat message and its builder, adding no getters.
 */
package ai.pipestream.module.work.v1;

import com.google.protobuf.MessageOrBuilder;

public interface HeartbeatOrBuilder extends
        // @@protoc_insertion_point(interface_extends:ai.pipestream.module.work.v1.Heartbeat)
        MessageOrBuilder {
}
