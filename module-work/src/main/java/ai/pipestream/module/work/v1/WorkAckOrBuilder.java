package ai.pipestream.module.work.v1;

import com.google.protobuf.Any;
import com.google.protobuf.AnyOrBuilder;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * A read-only view shared by WorkAck and WorkAck.Builder, so code can read fields from either
 * without building. Each string getter has a bytes twin. getStatusValue returns the raw number,
 * while getStatus maps unknown numbers to UNRECOGNIZED. hasUpdatedPayload tells an unset payload
 * from an empty one, because getUpdatedPayload never returns null.
 */
public interface WorkAckOrBuilder extends
    MessageOrBuilder {

  /**
   * <pre>
   * The unique work unit identifier.
   * </pre>
   *
   * <code>string work_unit_id = 1;</code>
   * @return The workUnitId.
   */
  String getWorkUnitId();
  /**
   * <pre>
   * The unique work unit identifier.
   * </pre>
   *
   * <code>string work_unit_id = 1;</code>
   * @return The bytes for workUnitId.
   */
  ByteString
      getWorkUnitIdBytes();

  /**
   * <pre>
   * The outcome of the work.
   * </pre>
   *
   * <code>.ai.pipestream.module.work.v1.ProcessingStatus status = 2;</code>
   * @return The enum numeric value on the wire for status.
   */
  int getStatusValue();
  /**
   * <pre>
   * The outcome of the work.
   * </pre>
   *
   * <code>.ai.pipestream.module.work.v1.ProcessingStatus status = 2;</code>
   * @return The status.
   */
  ProcessingStatus getStatus();

  /**
   * <pre>
   * Optional payload sent back as the result of the processing.
   * </pre>
   *
   * <code>.google.protobuf.Any updated_payload = 3;</code>
   * @return Whether the updatedPayload field is set.
   */
  boolean hasUpdatedPayload();
  /**
   * <pre>
   * Optional payload sent back as the result of the processing.
   * </pre>
   *
   * <code>.google.protobuf.Any updated_payload = 3;</code>
   * @return The updatedPayload.
   */
  Any getUpdatedPayload();
  /**
   * <pre>
   * Optional payload sent back as the result of the processing.
   * </pre>
   *
   * <code>.google.protobuf.Any updated_payload = 3;</code>
   */
  AnyOrBuilder getUpdatedPayloadOrBuilder();

  /**
   * <pre>
   * A descriptive error message.
   * </pre>
   *
   * <code>string error_message = 4;</code>
   * @return The errorMessage.
   */
  String getErrorMessage();
  /**
   * <pre>
   * A descriptive error message.
   * </pre>
   *
   * <code>string error_message = 4;</code>
   * @return The bytes for errorMessage.
   */
  ByteString
      getErrorMessageBytes();
}
