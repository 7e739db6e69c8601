package ai.pipestream.module.work.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * Read accessors shared by AckConfirmed and its Builder, so code can read either one without
 * building. In this code getWorkUnitId yields "" when unset, never null.
 */
public interface AckConfirmedOrBuilder extends
        // @@protoc_insertion_point(interface_extends:ai.pipestream.module.work.v1.AckConfirmed)
        MessageOrBuilder {

    /**
     * <pre>
     * The ID of the work unit that has been acknowledged.
     * </pre>
     *
     * <code>string work_unit_id = 1;</code>
     * @return The workUnitId.
     */
    String getWorkUnitId();
    /**
     * <pre>
     * The ID of the work unit that has been acknowledged.
     * </pre>
     *
     * <code>string work_unit_id = 1;</code>
     * @return The bytes for workUnitId.
     */
    ByteString
    getWorkUnitIdBytes();

    /**
     * <pre>
     * Whether the work unit was accepted.
     * </pre>
     *
     * <code>bool accepted = 2;</code>
     * @return The accepted.
     */
    boolean getAccepted();
}
