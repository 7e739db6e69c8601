package ai.pipestream.module.work.v1;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.Any;
import com.google.protobuf.AnyOrBuilder;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * <pre>
 * An acknowledgement for a single unit of work.
 * </pre>
 *
 * Protobuf type {@code ai.pipestream.module.work.v1.WorkAck}
 */
@SuppressWarnings("serial")
public final class WorkAck extends
                           GeneratedMessage implements
                           WorkAckOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Throws during class initialization when the protobuf runtime on the classpath is not
    // compatible with the version stated here.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 33,
      /* patch= */ 2,
      /* suffix= */ "",
      "WorkAck");
  }
  // Use WorkAck.newBuilder() to construct.
  private WorkAck(GeneratedMessage.Builder<?> builder) {
    // Field values are copied in afterwards by Builder.buildPartial0.
    super(builder);
  }
  /**
   * Used only for DEFAULT_INSTANCE, with every field at its proto3 default.
   */
  private WorkAck() {
    workUnitId_ = "";
    status_ = 0;
    errorMessage_ = "";
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return ModuleWorkServiceProto.internal_static_ai_pipestream_module_work_v1_WorkAck_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return ModuleWorkServiceProto.internal_static_ai_pipestream_module_work_v1_WorkAck_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            WorkAck.class, WorkAck.Builder.class);
  }

  /**
   * Only bit 0x1 is used, for the presence of updated_payload; the strings and status have no
   * presence bit.
   */
  private int bitField0_;
  public static final int WORK_UNIT_ID_FIELD_NUMBER = 1;
  @SuppressWarnings("serial")
  private volatile Object workUnitId_ = "";
  /**
   * <pre>
   * The unique work unit identifier.
   * </pre>
   *
   * <code>string work_unit_id = 1;</code>
   * @return The workUnitId.
   */
  @Override
  public String getWorkUnitId() {
    // Holds either a String or the raw ByteString from parsing. The first String read decodes the
    // bytes and caches the result. The field is volatile so the cached form is published to other
    // threads, and racing conversions store equal values.
    Object ref = workUnitId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      workUnitId_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * The unique work unit identifier.
   * </pre>
   *
   * <code>string work_unit_id = 1;</code>
   * @return The bytes for workUnitId.
   */
  @Override
  public ByteString
      getWorkUnitIdBytes() {
    // The opposite cache: the String is encoded to UTF-8 once and the bytes are kept for writeTo
    // and getSerializedSize.
    Object ref = workUnitId_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      workUnitId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int STATUS_FIELD_NUMBER = 2;
  private int status_ = 0;
  /**
   * <pre>
   * The outcome of the work.
   * </pre>
   *
   * <code>.ai.pipestream.module.work.v1.ProcessingStatus status = 2;</code>
   * @return The enum numeric value on the wire for status.
   */
  @Override public int getStatusValue() {
    return status_;
  }
  /**
   * <pre>
   * The outcome of the work.
   * </pre>
   *
   * <code>.ai.pipestream.module.work.v1.ProcessingStatus status = 2;</code>
   * @return The status.
   */
  @Override public ProcessingStatus getStatus() {
    // Numbers not declared in ProcessingStatus map to UNRECOGNIZED. getStatusValue and writeTo
    // keep the raw number, so unknown values survive a round trip.
    ProcessingStatus result = ProcessingStatus.forNumber(status_);
    return result == null ? ProcessingStatus.UNRECOGNIZED : result;
  }

  public static final int UPDATED_PAYLOAD_FIELD_NUMBER = 3;
  private Any updatedPayload_;
  /**
   * <pre>
   * Optional payload sent back as the result of the processing.
   * </pre>
   *
   * <code>.google.protobuf.Any updated_payload = 3;</code>
   * @return Whether the updatedPayload field is set.
   */
  @Override
  public boolean hasUpdatedPayload() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * Optional payload sent back as the result of the processing.
   * </pre>
   *
   * <code>.google.protobuf.Any updated_payload = 3;</code>
   * @return The updatedPayload.
   */
  @Override
  public Any getUpdatedPayload() {
    return updatedPayload_ == null ? Any.getDefaultInstance() : updatedPayload_;
  }
  /**
   * <pre>
   * Optional payload sent back as the result of the processing.
   * </pre>
   *
   * <code>.google.protobuf.Any updated_payload = 3;</code>
   */
  @Override
  public AnyOrBuilder getUpdatedPayloadOrBuilder() {
    return updatedPayload_ == null ? Any.getDefaultInstance() : updatedPayload_;
  }

  public static final int ERROR_MESSAGE_FIELD_NUMBER = 4;
  @SuppressWarnings("serial")
  private volatile Object errorMessage_ = "";
  /**
   * <pre>
   * A descriptive error message.
   * </pre>
   *
   * <code>string error_message = 4;</code>
   * @return The errorMessage.
   */
  @Override
  public String getErrorMessage() {
    Object ref = errorMessage_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      errorMessage_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * A descriptive error message.
   * </pre>
   *
   * <code>string error_message = 4;</code>
   * @return The bytes for errorMessage.
   */
  @Override
  public ByteString
      getErrorMessageBytes() {
    Object ref = errorMessage_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      errorMessage_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * -1 means unknown, 0 means false and 1 means true. The answer is always true here; the memo
   * only saves the check.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Empty strings and status 0 are not written, so a reader cannot tell them from unset fields.
    // The payload is written whenever its presence bit is set, even when it is an empty Any.
    // Unknown fields are written last.
    if (!GeneratedMessage.isStringEmpty(workUnitId_)) {
      GeneratedMessage.writeString(output, 1, workUnitId_);
    }
    if (status_ != ProcessingStatus.PROCESSING_STATUS_UNSPECIFIED.getNumber()) {
      output.writeEnum(2, status_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(3, getUpdatedPayload());
    }
    if (!GeneratedMessage.isStringEmpty(errorMessage_)) {
      GeneratedMessage.writeString(output, 4, errorMessage_);
    }
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means not yet computed. Caching is sound because the message never changes after it is
    // built.
    int size = memoizedSize;
    if (size != -1) return size;

    // These conditions must match writeTo exactly, or the size used for length prefixes will be
    // wrong.
    size = 0;
    if (!GeneratedMessage.isStringEmpty(workUnitId_)) {
      size += GeneratedMessage.computeStringSize(1, workUnitId_);
    }
    if (status_ != ProcessingStatus.PROCESSING_STATUS_UNSPECIFIED.getNumber()) {
      size += CodedOutputStream.computeEnumSize(2, status_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(3, getUpdatedPayload());
    }
    if (!GeneratedMessage.isStringEmpty(errorMessage_)) {
      size += GeneratedMessage.computeStringSize(4, errorMessage_);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof WorkAck)) {
      return super.equals(obj);
    }
    WorkAck other = (WorkAck) obj;

    // Strings compare by decoded content, so a String and a ByteString holding the same text are
    // equal. Payloads are compared only when both messages have one, and a set-but-empty payload
    // is not equal to an unset one.
    if (!getWorkUnitId()
        .equals(other.getWorkUnitId())) return false;
    if (status_ != other.status_) return false;
    if (hasUpdatedPayload() != other.hasUpdatedPayload()) return false;
    if (hasUpdatedPayload()) {
      if (!getUpdatedPayload()
          .equals(other.getUpdatedPayload())) return false;
    }
    if (!getErrorMessage()
        .equals(other.getErrorMessage())) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not computed, so a hash that comes out as 0 is simply recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixing in the descriptor keeps other message types with the same field values from
    // colliding. Each field number is mixed in before its value.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + WORK_UNIT_ID_FIELD_NUMBER;
    hash = (53 * hash) + getWorkUnitId().hashCode();
    hash = (37 * hash) + STATUS_FIELD_NUMBER;
    hash = (53 * hash) + status_;
    // The payload is mixed in only when present, matching equals.
    if (hasUpdatedPayload()) {
      hash = (37 * hash) + UPDATED_PAYLOAD_FIELD_NUMBER;
      hash = (53 * hash) + getUpdatedPayload().hashCode();
    }
    hash = (37 * hash) + ERROR_MESSAGE_FIELD_NUMBER;
    hash = (53 * hash) + getErrorMessage().hashCode();
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static WorkAck parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static WorkAck parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static WorkAck parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static WorkAck parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static WorkAck parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static WorkAck parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static WorkAck parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static WorkAck parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static WorkAck parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static WorkAck parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static WorkAck parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static WorkAck parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(WorkAck prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so it gets a fresh builder and the merge is
    // skipped.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      AbstractMessage.BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * An acknowledgement for a single unit of work.
   * </pre>
   *
   * Protobuf type {@code ai.pipestream.module.work.v1.WorkAck}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      WorkAckOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return ModuleWorkServiceProto.internal_static_ai_pipestream_module_work_v1_WorkAck_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ModuleWorkServiceProto.internal_static_ai_pipestream_module_work_v1_WorkAck_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              WorkAck.class, WorkAck.Builder.class);
    }

    // Construct using ai.pipestream.module.work.v1.WorkAck.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        AbstractMessage.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * When alwaysUseFieldBuilders is set, the payload field builder is created eagerly.
     */
    private void maybeForceBuilderInitialization() {
      if (GeneratedMessage.alwaysUseFieldBuilders) {
        internalGetUpdatedPayloadFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      bitField0_ = 0;
      workUnitId_ = "";
      status_ = 0;
      updatedPayload_ = null;
      // Disposing detaches the nested builder so it stops reporting changes to this builder.
      if (updatedPayloadBuilder_ != null) {
        updatedPayloadBuilder_.dispose();
        updatedPayloadBuilder_ = null;
      }
      errorMessage_ = "";
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return ModuleWorkServiceProto.internal_static_ai_pipestream_module_work_v1_WorkAck_descriptor;
    }

    @Override
    public WorkAck getDefaultInstanceForType() {
      return WorkAck.getDefaultInstance();
    }

    @Override
    public WorkAck build() {
      WorkAck result = buildPartial();
      // Never throws for this type, since isInitialized always returns true.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public WorkAck buildPartial() {
      WorkAck result = new WorkAck(this);
      // When no setter ran, the result keeps the defaults from its field initializers.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    /**
     * The builder's bits do not line up with the message's bits. The builder uses 0x1 id, 0x2
     * status, 0x4 payload and 0x8 error. The message keeps only payload presence, in bit 0x1. For
     * example, builder bits 0x6 (status and payload set) copy status_ and the payload, and leave
     * result.bitField0_ at 0x1.
     */
    private void buildPartial0(WorkAck result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.workUnitId_ = workUnitId_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.status_ = status_;
      }
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000004) != 0)) {
        // Once a nested builder exists it holds the current payload, because updatedPayload_ was
        // nulled when it was created, so the value has to come from build().
        result.updatedPayload_ = updatedPayloadBuilder_ == null
            ? updatedPayload_
            : updatedPayloadBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.errorMessage_ = errorMessage_;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof WorkAck) {
        return mergeFrom((WorkAck)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(WorkAck other) {
      // Identity check: merging the default instance changes nothing.
      if (other == WorkAck.getDefaultInstance()) return this;
      // Empty strings and status 0 count as unset and never overwrite this builder's values, so a
      // merge cannot clear a field.
      if (!other.getWorkUnitId().isEmpty()) {
        workUnitId_ = other.workUnitId_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      if (other.status_ != 0) {
        setStatusValue(other.getStatusValue());
      }
      // The payload is merged field by field, not replaced.
      if (other.hasUpdatedPayload()) {
        mergeUpdatedPayload(other.getUpdatedPayload());
      }
      if (!other.getErrorMessage().isEmpty()) {
        errorMessage_ = other.errorMessage_;
        bitField0_ |= 0x00000008;
        onChanged();
      }
      // Unknown fields from other are added to this builder's unknown fields.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry is rejected up front, even for input that has no extensions.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            // A tag of 0 means the input is exhausted.
            case 0:
              done = true;
              break;
            // A tag is the field number shifted left by three, or'd with the wire type. Here 10 =
            // (1 << 3) | 2, a length-delimited string for field 1. Likewise 16 = (2 << 3) | 0, a
            // varint; 26 = (3 << 3) | 2; and 34 = (4 << 3) | 2. Changing a field's number or type
            // means changing these cases.
            case 10: {
              // Invalid UTF-8 fails the parse here, not at the first getter call.
              workUnitId_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 16: {
              status_ = input.readEnum();
              bitField0_ |= 0x00000002;
              break;
            } // case 16
            case 26: {
              // Reading into the nested builder means repeated occurrences of field 3 merge into
              // one payload instead of the last one replacing the others.
              input.readMessage(
                  internalGetUpdatedPayloadFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            case 34: {
              errorMessage_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000008;
              break;
            } // case 34
            // Unrecognized tags are kept as unknown fields and written back by writeTo. This
            // includes a known field number arriving with an unexpected wire type.
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // If the parse failure was caused by an IOException, that exception is rethrown, so stream
        // errors surface as IOException.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so fields read before the error are still reported to any
        // parent builder.
        onChanged();
      } // finally
      return this;
    }
    /**
     * One bit per field set since the last clear: 0x1 work_unit_id, 0x2 status, 0x4
     * updated_payload, 0x8 error_message. buildPartial0 copies only the fields whose bit is set.
     */
    private int bitField0_;

    private Object workUnitId_ = "";
    /**
     * <pre>
     * The unique work unit identifier.
     * </pre>
     *
     * <code>string work_unit_id = 1;</code>
     * @return The workUnitId.
     */
    public String getWorkUnitId() {
      Object ref = workUnitId_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        workUnitId_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * The unique work unit identifier.
     * </pre>
     *
     * <code>string work_unit_id = 1;</code>
     * @return The bytes for workUnitId.
     */
    public ByteString
        getWorkUnitIdBytes() {
      Object ref = workUnitId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        workUnitId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * The unique work unit identifier.
     * </pre>
     *
     * <code>string work_unit_id = 1;</code>
     * @param value The workUnitId to set.
     * @return This builder for chaining.
     */
    public Builder setWorkUnitId(
        String value) {
      // Null is rejected; use clearWorkUnitId to reset the field.
      if (value == null) { throw new NullPointerException(); }
      workUnitId_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The unique work unit identifier.
     * </pre>
     *
     * <code>string work_unit_id = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearWorkUnitId() {
      // Resets to the default instance's value, the empty string, and drops the bit so
      // buildPartial0 leaves the result at its default.
      workUnitId_ = getDefaultInstance().getWorkUnitId();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The unique work unit identifier.
     * </pre>
     *
     * <code>string work_unit_id = 1;</code>
     * @param value The bytes for workUnitId to set.
     * @return This builder for chaining.
     */
    public Builder setWorkUnitIdBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Bytes that are not valid UTF-8 are rejected here, so later String getters can decode
      // without error.
      checkByteStringIsUtf8(value);
      workUnitId_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    private int status_ = 0;
    /**
     * <pre>
     * The outcome of the work.
     * </pre>
     *
     * <code>.ai.pipestream.module.work.v1.ProcessingStatus status = 2;</code>
     * @return The enum numeric value on the wire for status.
     */
    @Override public int getStatusValue() {
      return status_;
    }
    /**
     * <pre>
     * The outcome of the work.
     * </pre>
     *
     * <code>.ai.pipestream.module.work.v1.ProcessingStatus status = 2;</code>
     * @param value The enum numeric value on the wire for status to set.
     * @return This builder for chaining.
     */
    public Builder setStatusValue(int value) {
      // There is no range check: any number is stored and written as is, and getStatus then
      // returns UNRECOGNIZED for numbers the enum lacks.
      status_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The outcome of the work.
     * </pre>
     *
     * <code>.ai.pipestream.module.work.v1.ProcessingStatus status = 2;</code>
     * @return The status.
     */
    @Override
    public ProcessingStatus getStatus() {
      ProcessingStatus result = ProcessingStatus.forNumber(status_);
      return result == null ? ProcessingStatus.UNRECOGNIZED : result;
    }
    /**
     * <pre>
     * The outcome of the work.
     * </pre>
     *
     * <code>.ai.pipestream.module.work.v1.ProcessingStatus status = 2;</code>
     * @param value The status to set.
     * @return This builder for chaining.
     */
    public Builder setStatus(ProcessingStatus value) {
      // UNRECOGNIZED has no number and its getNumber throws, so only declared constants can be set
      // here; setStatusValue takes raw numbers.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000002;
      status_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The outcome of the work.
     * </pre>
     *
     * <code>.ai.pipestream.module.work.v1.ProcessingStatus status = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearStatus() {
      bitField0_ = (bitField0_ & ~0x00000002);
      status_ = 0;
      onChanged();
      return this;
    }

    private Any updatedPayload_;
    private SingleFieldBuilder<
        Any, Any.Builder, AnyOrBuilder> updatedPayloadBuilder_;
    /**
     * <pre>
     * Optional payload sent back as the result of the processing.
     * </pre>
     *
     * <code>.google.protobuf.Any updated_payload = 3;</code>
     * @return Whether the updatedPayload field is set.
     */
    public boolean hasUpdatedPayload() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <pre>
     * Optional payload sent back as the result of the processing.
     * </pre>
     *
     * <code>.google.protobuf.Any updated_payload = 3;</code>
     * @return The updatedPayload.
     */
    public Any getUpdatedPayload() {
      // Once a nested builder exists it is the only holder of the payload.
      if (updatedPayloadBuilder_ == null) {
        return updatedPayload_ == null ? Any.getDefaultInstance() : updatedPayload_;
      } else {
        return updatedPayloadBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * Optional payload sent back as the result of the processing.
     * </pre>
     *
     * <code>.google.protobuf.Any updated_payload = 3;</code>
     */
    public Builder setUpdatedPayload(Any value) {
      if (updatedPayloadBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        updatedPayload_ = value;
      } else {
        updatedPayloadBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Optional payload sent back as the result of the processing.
     * </pre>
     *
     * <code>.google.protobuf.Any updated_payload = 3;</code>
     */
    public Builder setUpdatedPayload(
        Any.Builder builderForValue) {
      if (updatedPayloadBuilder_ == null) {
        updatedPayload_ = builderForValue.build();
      } else {
        updatedPayloadBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Optional payload sent back as the result of the processing.
     * </pre>
     *
     * <code>.google.protobuf.Any updated_payload = 3;</code>
     */
    public Builder mergeUpdatedPayload(Any value) {
      // Merges into an existing non-default payload. When no payload is set, or it is the default
      // instance, value is stored as is, which gives the same content.
      if (updatedPayloadBuilder_ == null) {
        if (((bitField0_ & 0x00000004) != 0) &&
          updatedPayload_ != null &&
          updatedPayload_ != Any.getDefaultInstance()) {
          getUpdatedPayloadBuilder().mergeFrom(value);
        } else {
          updatedPayload_ = value;
        }
      } else {
        updatedPayloadBuilder_.mergeFrom(value);
      }
      if (updatedPayload_ != null) {
        bitField0_ |= 0x00000004;
        onChanged();
      }
      return this;
    }
    /**
     * <pre>
     * Optional payload sent back as the result of the processing.
     * </pre>
     *
     * <code>.google.protobuf.Any updated_payload = 3;</code>
     */
    public Builder clearUpdatedPayload() {
      bitField0_ = (bitField0_ & ~0x00000004);
      updatedPayload_ = null;
      if (updatedPayloadBuilder_ != null) {
        updatedPayloadBuilder_.dispose();
        updatedPayloadBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Optional payload sent back as the result of the processing.
     * </pre>
     *
     * <code>.google.protobuf.Any updated_payload = 3;</code>
     */
    public Any.Builder getUpdatedPayloadBuilder() {
      // Marks the payload present even if the returned builder is never changed, so an empty Any
      // will be written.
      bitField0_ |= 0x00000004;
      onChanged();
      return internalGetUpdatedPayloadFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * Optional payload sent back as the result of the processing.
     * </pre>
     *
     * <code>.google.protobuf.Any updated_payload = 3;</code>
     */
    public AnyOrBuilder getUpdatedPayloadOrBuilder() {
      if (updatedPayloadBuilder_ != null) {
        return updatedPayloadBuilder_.getMessageOrBuilder();
      } else {
        return updatedPayload_ == null ?
            Any.getDefaultInstance() : updatedPayload_;
      }
    }
    /**
     * <pre>
     * Optional payload sent back as the result of the processing.
     * </pre>
     *
     * <code>.google.protobuf.Any updated_payload = 3;</code>
     */
    private SingleFieldBuilder<
        Any, Any.Builder, AnyOrBuilder>
        internalGetUpdatedPayloadFieldBuilder() {
      // Created on demand and seeded with the current payload. updatedPayload_ is then nulled, so
      // from then on the field builder is the single owner of the value.
      if (updatedPayloadBuilder_ == null) {
        updatedPayloadBuilder_ = new SingleFieldBuilder<
            Any, Any.Builder, AnyOrBuilder>(
                getUpdatedPayload(),
                getParentForChildren(),
                isClean());
        updatedPayload_ = null;
      }
      return updatedPayloadBuilder_;
    }

    private Object errorMessage_ = "";
    /**
     * <pre>
     * A descriptive error message.
     * </pre>
     *
     * <code>string error_message = 4;</code>
     * @return The errorMessage.
     */
    public String getErrorMessage() {
      Object ref = errorMessage_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        errorMessage_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * A descriptive error message.
     * </pre>
     *
     * <code>string error_message = 4;</code>
     * @return The bytes for errorMessage.
     */
    public ByteString
        getErrorMessageBytes() {
      Object ref = errorMessage_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        errorMessage_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * A descriptive error message.
     * </pre>
     *
     * <code>string error_message = 4;</code>
     * @param value The errorMessage to set.
     * @return This builder for chaining.
     */
    public Builder setErrorMessage(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      errorMessage_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * A descriptive error message.
     * </pre>
     *
     * <code>string error_message = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearErrorMessage() {
      errorMessage_ = getDefaultInstance().getErrorMessage();
      bitField0_ = (bitField0_ & ~0x00000008);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * A descriptive error message.
     * </pre>
     *
     * <code>string error_message = 4;</code>
     * @param value The bytes for errorMessage to set.
     * @return This builder for chaining.
     */
    public Builder setErrorMessageBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Same UTF-8 check as setWorkUnitIdBytes.
      checkByteStringIsUtf8(value);
      errorMessage_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
  }

  private static final WorkAck DEFAULT_INSTANCE;
  static {
    // A shared, immutable empty message. newBuilder starts from it, and mergeFrom skips it by
    // identity.
    DEFAULT_INSTANCE = new WorkAck();
  }

  public static WorkAck getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<WorkAck>
      PARSER = new AbstractParser<WorkAck>() {
    @Override
    public WorkAck parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Parses into a fresh builder. On any failure the fields read so far are attached to the
      // exception as the unfinished message, and every failure is reported as
      // InvalidProtocolBufferException.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the isInitialized check, which loses nothing because isInitialized
      // always returns true for this type.
      return builder.buildPartial();
    }
  };

  public static Parser<WorkAck> parser() {
    return PARSER;
  }

  @Override
  public Parser<WorkAck> getParserForType() {
    return PARSER;
  }

  @Override
  public WorkAck getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
