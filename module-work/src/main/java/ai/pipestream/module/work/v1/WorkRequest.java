/*
 * WorkRequest is an immutable protocol buffer message that carries at most one of three payloads:
 * a Hello, a Heartbeat or a WorkAck. The int payloadCase_ records which one is set (0 for none,
 * otherwise the field number), and payload_ holds that object. Both are shared by every accessor,
 * by writeTo, getSerializedSize, equals and hashCode. Instances are made by the nested Builder,
 * which stores a branch either directly in its own payload_ or in a lazily created
 * SingleFieldBuilder, and hands both values to the message in buildPartialOneofs. Parsing runs
 * PARSER, then newBuilder, then Builder.mergeFrom over the input stream, then buildPartial.
 */
package ai.pipestream.module.work.v1;

/**
 * Protobuf type {@code ai.pipestream.module.work.v1.WorkRequest}
 */
public final class WorkRequest extends
        com.google.protobuf.GeneratedMessage implements
        // @@protoc_insertion_point(message_implements:ai.pipestream.module.work.v1.WorkRequest)
        WorkRequestOrBuilder {
private static final long serialVersionUID = 0L;
  // Use WorkRequest.newBuilder() to construct.
  private WorkRequest(com.google.protobuf.GeneratedMessage.Builder<?> builder) {
    // Only the state kept by the superclass comes from the builder here; payloadCase_ and payload_
    // are copied in afterwards by Builder.buildPartialOneofs, so a message built without that step
    // would look empty.
    super(builder);
  }
  /**
   * In the shown code only DEFAULT_INSTANCE is created through this constructor, so it keeps
   * payloadCase_ at 0 and payload_ at null.
   */
  private WorkRequest() {
  }

  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    // The same descriptor object is returned by the message and by its Builder, so
    // reflection-based code sees one schema for both.
    return ai.pipestream.module.work.v1.ModuleWorkServiceProto.internal_static_ai_pipestream_module_work_v1_WorkRequest_descriptor;
  }

  @java.lang.Override
  protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflective accessors to this class and to Builder
    // on first use and returns the ready table on later calls.
    return ai.pipestream.module.work.v1.ModuleWorkServiceProto.internal_static_ai_pipestream_module_work_v1_WorkRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ai.pipestream.module.work.v1.WorkRequest.class, ai.pipestream.module.work.v1.WorkRequest.Builder.class);
  }

  /**
   * Invariant: payloadCase_ is 0, 1, 2 or 3. When it is non-zero, payload_ holds an object of the
   * matching type, and the casts in the getters, writeTo and getSerializedSize rely on that.
   */
  private int payloadCase_ = 0;
  @SuppressWarnings("serial")
  private java.lang.Object payload_;
  /**
   * Maps the raw numbers kept in payloadCase_ to named cases. PAYLOAD_NOT_SET (0) means no branch
   * is present.
   */
  public enum PayloadCase
      implements com.google.protobuf.Internal.EnumLite,
          com.google.protobuf.AbstractMessageLite.InternalOneOfEnum {
    HELLO(1),
    HEARTBEAT(2),
    ACK(3),
    PAYLOAD_NOT_SET(0);
    private final int value;
    private PayloadCase(int value) {
      this.value = value;
    }
    /**
     * @param value The number of the enum to look for.
     * @return The enum associated with the given number.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static PayloadCase valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Returns null for any number outside 0..3. getPayloadCase never sees such a number, because
     * only 0..3 are ever stored in payloadCase_.
     */
    public static PayloadCase forNumber(int value) {
      switch (value) {
        case 1: return HELLO;
        case 2: return HEARTBEAT;
        case 3: return ACK;
        case 0: return PAYLOAD_NOT_SET;
        default: return null;
      }
    }
    public int getNumber() {
      return this.value;
    }
  };

  /**
   * For example, payloadCase_ equal to 2 gives HEARTBEAT, and a freshly built empty message gives
   * PAYLOAD_NOT_SET.
   */
  public PayloadCase
      getPayloadCase() {
    return PayloadCase.forNumber(
        payloadCase_);
  }

  public static final int HELLO_FIELD_NUMBER = 1;
  /**
   * <code>.ai.pipestream.module.work.v1.Hello hello = 1;</code>
   * @return Whether the hello field is set.
   */
  @java.lang.Override
  public boolean hasHello() {
    // The three branches share payload_, so setting heartbeat or ack on a builder makes this false
    // afterwards.
    return payloadCase_ == 1;
  }
  /**
   * <code>.ai.pipestream.module.work.v1.Hello hello = 1;</code>
   * @return The hello.
   */
  @java.lang.Override
  public ai.pipestream.module.work.v1.Hello getHello() {
    // Never returns null. When hello is not the active branch it returns Hello's default instance,
    // so callers must use hasHello to tell an unset hello from an empty one.
    if (payloadCase_ == 1) {
      return (ai.pipestream.module.work.v1.Hello) payload_;
    }
    return ai.pipestream.module.work.v1.Hello.getDefaultInstance();
  }
  /**
   * <code>.ai.pipestream.module.work.v1.Hello hello = 1;</code>
   */
  @java.lang.Override
  public ai.pipestream.module.work.v1.HelloOrBuilder getHelloOrBuilder() {
    // An immutable Hello is its own read-only view, so this gives the same object that getHello
    // returns.
    if (payloadCase_ == 1) {
       return (ai.pipestream.module.work.v1.Hello) payload_;
    }
    return ai.pipestream.module.work.v1.Hello.getDefaultInstance();
  }

  public static final int HEARTBEAT_FIELD_NUMBER = 2;
  /**
   * <code>.ai.pipestream.module.work.v1.Heartbeat heartbeat = 2;</code>
   * @return Whether the heartbeat field is set.
   */
  @java.lang.Override
  public boolean hasHeartbeat() {
    // True only while heartbeat is the active branch (case 2).
    return payloadCase_ == 2;
  }
  /**
   * <code>.ai.pipestream.module.work.v1.Heartbeat heartbeat = 2;</code>
   * @return The heartbeat.
   */
  @java.lang.Override
  public ai.pipestream.module.work.v1.Heartbeat getHeartbeat() {
    // Returns the stored Heartbeat for case 2, and otherwise Heartbeat's default instance rather
    // than null.
    if (payloadCase_ == 2) {
      return (ai.pipestream.module.work.v1.Heartbeat) payload_;
    }
    return ai.pipestream.module.work.v1.Heartbeat.getDefaultInstance();
  }
  /**
   * <code>.ai.pipestream.module.work.v1.Heartbeat heartbeat = 2;</code>
   */
  @java.lang.Override
  public ai.pipestream.module.work.v1.HeartbeatOrBuilder getHeartbeatOrBuilder() {
    // Same object as getHeartbeat, viewed through the read-only interface.
    if (payloadCase_ == 2) {
      return (ai.pipestream.module.work.v1.Heartbeat) payload_;
    }
    return ai.pipestream.module.work.v1.Heartbeat.getDefaultInstance();
  }

  public static final int ACK_FIELD_NUMBER = 3;
  /**
   * <code>.ai.pipestream.module.work.v1.WorkAck ack = 3;</code>
   * @return Whether the ack field is set.
   */
  @java.lang.Override
  public boolean hasAck() {
    // True only while ack is the active branch (case 3).
    return payloadCase_ == 3;
  }
  /**
   * <code>.ai.pipestream.module.work.v1.WorkAck ack = 3;</code>
   * @return The ack.
   */
  @java.lang.Override
  public ai.pipestream.module.work.v1.WorkAck getAck() {
    // Returns the stored WorkAck for case 3, and otherwise WorkAck's default instance rather than
    // null.
    if (payloadCase_ == 3) {
      return (ai.pipestream.module.work.v1.WorkAck) payload_;
    }
    return ai.pipestream.module.work.v1.WorkAck.getDefaultInstance();
  }
  /**
   * <code>.ai.pipestream.module.work.v1.WorkAck ack = 3;</code>
   */
  @java.lang.Override
  public ai.pipestream.module.work.v1.WorkAckOrBuilder getAckOrBuilder() {
    // Same object as getAck, viewed through the read-only interface.
    if (payloadCase_ == 3) {
      return (ai.pipestream.module.work.v1.WorkAck) payload_;
    }
    return ai.pipestream.module.work.v1.WorkAck.getDefaultInstance();
  }

  /**
   * Tri-state cache: -1 means not yet checked, 1 means initialized, 0 means not. No required
   * fields are checked, so the first call stores 1 and every later call returns true from the
   * cache.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws java.io.IOException {
    // At most one of these three writes runs, because payloadCase_ holds a single value.
    // writeMessage emits the tag, a length prefix and the nested bytes.
    if (payloadCase_ == 1) {
      output.writeMessage(1, (ai.pipestream.module.work.v1.Hello) payload_);
    }
    if (payloadCase_ == 2) {
      output.writeMessage(2, (ai.pipestream.module.work.v1.Heartbeat) payload_);
    }
    if (payloadCase_ == 3) {
      output.writeMessage(3, (ai.pipestream.module.work.v1.WorkAck) payload_);
    }
    // Unknown fields read during parsing are written back, so fields this schema does not know
    // survive a parse-and-write round trip.
    getUnknownFields().writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // memoizedSize starts at -1 in the superclass. Because the message is immutable, the first
    // computed size stays valid for all later calls.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (payloadCase_ == 1) {
      // computeMessageSize counts the tag, the varint length prefix and the nested message bytes,
      // which matches what writeTo emits for the same branch.
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(1, (ai.pipestream.module.work.v1.Hello) payload_);
    }
    if (payloadCase_ == 2) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(2, (ai.pipestream.module.work.v1.Heartbeat) payload_);
    }
    if (payloadCase_ == 3) {
      size += com.google.protobuf.CodedOutputStream
        .computeMessageSize(3, (ai.pipestream.module.work.v1.WorkAck) payload_);
    }
    // Unknown fields are counted as well, so the total equals the byte count written by writeTo.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    // Identity shortcut, and also the fastest path for comparisons against DEFAULT_INSTANCE.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof ai.pipestream.module.work.v1.WorkRequest)) {
      // Objects of other types go to the superclass comparison instead of returning false
      // directly.
      return super.equals(obj);
    }
    ai.pipestream.module.work.v1.WorkRequest other = (ai.pipestream.module.work.v1.WorkRequest) obj;

    // The cases are compared first. An empty hello and an empty heartbeat therefore differ even
    // though both payloads hold no data.
    if (!getPayloadCase().equals(other.getPayloadCase())) return false;
    switch (payloadCase_) {
      case 1:
        if (!getHello()
            .equals(other.getHello())) return false;
        break;
      case 2:
        if (!getHeartbeat()
            .equals(other.getHeartbeat())) return false;
        break;
      case 3:
        if (!getAck()
            .equals(other.getAck())) return false;
        break;
      // With no branch set there is no payload to compare, and equality depends only on the
      // unknown fields.
      case 0:
      default:
    }
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // A stored 0 means not yet computed. A hash that really works out to 0 is simply recomputed on
    // each call, which is slower but still gives the same result.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixing order: seed 41, then the descriptor times 19, then the field number times 37, then
    // the branch value times 53, then the unknown fields times 29. With hello set and descriptor
    // hash d and hello hash h, the value before the unknown fields is 53*(37*(19*41+d)+1)+h.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // Only the active branch goes into the hash, so this stays consistent with equals, which
    // compares only that branch.
    switch (payloadCase_) {
      case 1:
        hash = (37 * hash) + HELLO_FIELD_NUMBER;
        hash = (53 * hash) + getHello().hashCode();
        break;
      case 2:
        hash = (37 * hash) + HEARTBEAT_FIELD_NUMBER;
        hash = (53 * hash) + getHeartbeat().hashCode();
        break;
      case 3:
        hash = (37 * hash) + ACK_FIELD_NUMBER;
        hash = (53 * hash) + getAck().hashCode();
        break;
      case 0:
      default:
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static ai.pipestream.module.work.v1.WorkRequest parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    // All parseFrom overloads delegate to the shared PARSER. The in-memory inputs (ByteBuffer,
    // ByteString, byte[]) report bad data as InvalidProtocolBufferException.
    return PARSER.parseFrom(data);
  }
  public static ai.pipestream.module.work.v1.WorkRequest parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ai.pipestream.module.work.v1.WorkRequest parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ai.pipestream.module.work.v1.WorkRequest parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ai.pipestream.module.work.v1.WorkRequest parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ai.pipestream.module.work.v1.WorkRequest parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ai.pipestream.module.work.v1.WorkRequest parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // For stream input, parseWithIOException lets plain I/O failures from the stream reach the
    // caller as IOException instead of wrapping them.
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static ai.pipestream.module.work.v1.WorkRequest parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static ai.pipestream.module.work.v1.WorkRequest parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // The delimited form first reads a varint length and then parses exactly that many bytes, so
    // several messages can be read one after another from one stream.
    return com.google.protobuf.GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static ai.pipestream.module.work.v1.WorkRequest parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ai.pipestream.module.work.v1.WorkRequest parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    // A CodedInputStream is read from its current position until the end of input or an end-group
    // tag, as handled in Builder.mergeFrom.
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static ai.pipestream.module.work.v1.WorkRequest parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // A builder taken from the empty default instance starts with no branch set.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ai.pipestream.module.work.v1.WorkRequest prototype) {
    // Copies the prototype's active branch, if any, and its unknown fields into a fresh builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // Merging the default instance would copy nothing, so a plain new Builder is returned for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      com.google.protobuf.AbstractMessage.BuilderParent parent) {
    // The parent is kept so that edits made through nested builders can notify the enclosing
    // message builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code ai.pipestream.module.work.v1.WorkRequest}
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:ai.pipestream.module.work.v1.WorkRequest)
      ai.pipestream.module.work.v1.WorkRequestOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Same descriptor as the message class uses.
      return ai.pipestream.module.work.v1.ModuleWorkServiceProto.internal_static_ai_pipestream_module_work_v1_WorkRequest_descriptor;
    }

    @java.lang.Override
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Same accessor table as the message, bound to both WorkRequest and Builder.
      return ai.pipestream.module.work.v1.ModuleWorkServiceProto.internal_static_ai_pipestream_module_work_v1_WorkRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ai.pipestream.module.work.v1.WorkRequest.class, ai.pipestream.module.work.v1.WorkRequest.Builder.class);
    }

    // Construct using ai.pipestream.module.work.v1.WorkRequest.newBuilder()
    private Builder() {

    }

    private Builder(
        com.google.protobuf.AbstractMessage.BuilderParent parent) {
      // The superclass keeps the parent and notifies it when this builder changes.
      super(parent);

    }
    @java.lang.Override
    public Builder clear() {
      // The superclass clear drops the unknown fields. Nested builders that already exist are
      // emptied but kept for reuse, and the oneof is reset to no branch.
      super.clear();
      bitField0_ = 0;
      if (helloBuilder_ != null) {
        helloBuilder_.clear();
      }
      if (heartbeatBuilder_ != null) {
        heartbeatBuilder_.clear();
      }
      if (ackBuilder_ != null) {
        ackBuilder_.clear();
      }
      payloadCase_ = 0;
      payload_ = null;
      return this;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return ai.pipestream.module.work.v1.ModuleWorkServiceProto.internal_static_ai_pipestream_module_work_v1_WorkRequest_descriptor;
    }

    @java.lang.Override
    public ai.pipestream.module.work.v1.WorkRequest getDefaultInstanceForType() {
      return ai.pipestream.module.work.v1.WorkRequest.getDefaultInstance();
    }

    @java.lang.Override
    public ai.pipestream.module.work.v1.WorkRequest build() {
      // isInitialized always returns true for WorkRequest, so in practice build never throws here
      // and behaves like buildPartial.
      ai.pipestream.module.work.v1.WorkRequest result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public ai.pipestream.module.work.v1.WorkRequest buildPartial() {
      // Returns a message without checking initialization. The parser uses this to hand back
      // whatever was read before an error.
      ai.pipestream.module.work.v1.WorkRequest result = new ai.pipestream.module.work.v1.WorkRequest(this);
      if (bitField0_ != 0) { buildPartial0(result); }
      buildPartialOneofs(result);
      // Lets the base builder record that a message has been produced from its current state.
      onBuilt();
      return result;
    }

    private void buildPartial0(ai.pipestream.module.work.v1.WorkRequest result) {
      int from_bitField0_ = bitField0_;
    }

    private void buildPartialOneofs(ai.pipestream.module.work.v1.WorkRequest result) {
      // The case and raw payload are copied first. When a nested builder owns the active branch,
      // payload_ is null here, because the value was handed over when that builder was created, so
      // the builder's built message replaces it.
      result.payloadCase_ = payloadCase_;
      result.payload_ = this.payload_;
      if (payloadCase_ == 1 &&
          helloBuilder_ != null) {
        result.payload_ = helloBuilder_.build();
      }
      if (payloadCase_ == 2 &&
          heartbeatBuilder_ != null) {
        result.payload_ = heartbeatBuilder_.build();
      }
      if (payloadCase_ == 3 &&
          ackBuilder_ != null) {
        result.payload_ = ackBuilder_.build();
      }
    }

    @java.lang.Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // Another WorkRequest goes to the typed merge below; any other message type falls back to
      // the superclass's reflective merge.
      if (other instanceof ai.pipestream.module.work.v1.WorkRequest) {
        return mergeFrom((ai.pipestream.module.work.v1.WorkRequest)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ai.pipestream.module.work.v1.WorkRequest other) {
      // Merging the shared empty instance changes nothing, so the identity check returns early and
      // skips onChanged.
      if (other == ai.pipestream.module.work.v1.WorkRequest.getDefaultInstance()) return this;
      // A branch of the same kind is merged field by field into the existing one, while a
      // different branch replaces it. For example, a builder holding a heartbeat that merges a
      // request carrying hello ends up with only hello.
      switch (other.getPayloadCase()) {
        case HELLO: {
          mergeHello(other.getHello());
          break;
        }
        case HEARTBEAT: {
          mergeHeartbeat(other.getHeartbeat());
          break;
        }
        case ACK: {
          mergeAck(other.getAck());
          break;
        }
        case PAYLOAD_NOT_SET: {
          break;
        }
      }
      // Unknown fields from both sides are combined rather than replaced.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // No required fields exist in this message, so a builder is always considered complete.
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // The registry is required, so null is rejected before any input is read.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // A tag is the field number shifted left by 3, ORed with wire type 2 for
          // length-delimited data. That gives 10, 18 and 26 for fields 1, 2 and 3, and readTag
          // returns 0 at the end of the input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // Reads into the hello builder, so a second hello on the wire merges into the first.
              // Getting that builder also switches the case to 1 and drops any other branch read
              // earlier.
              input.readMessage(
                  internalGetHelloFieldBuilder().getBuilder(),
                  extensionRegistry);
              payloadCase_ = 1;
              break;
            } // case 10
            case 18: {
              // Heartbeat is read into its own builder, and a later heartbeat on the wire merges
              // into the earlier one.
              input.readMessage(
                  internalGetHeartbeatFieldBuilder().getBuilder(),
                  extensionRegistry);
              payloadCase_ = 2;
              break;
            } // case 18
            case 26: {
              // Ack follows the same rule as hello and heartbeat: the last branch seen on the wire
              // wins, and repeats of one branch merge.
              input.readMessage(
                  internalGetAckFieldBuilder().getBuilder(),
                  extensionRegistry);
              payloadCase_ = 3;
              break;
            } // case 26
            default: {
              // Unrecognized tags are stored as unknown fields. A false return means an end-group
              // tag was reached, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // If the parse error wraps an IOException from the stream, that original IOException is
        // rethrown instead.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so listeners also learn about a partly filled builder.
        onChanged();
      } // finally
      return this;
    }
    /**
     * These mirror the message's fields, except that payload_ is null while a nested builder holds
     * the active branch's value.
     */
    private int payloadCase_ = 0;
    private java.lang.Object payload_;
    public PayloadCase
        getPayloadCase() {
      return PayloadCase.forNumber(
          payloadCase_);
    }

    /**
     * Nested builders are left as they are. buildPartialOneofs ignores them unless payloadCase_
     * selects their branch.
     */
    public Builder clearPayload() {
      payloadCase_ = 0;
      payload_ = null;
      onChanged();
      return this;
    }

    private int bitField0_;

    /**
     * Null until getHelloBuilder, getHelloOrBuilder's caller paths or parsing first ask for it;
     * from then on it, not payload_, stores the hello value.
     */
    private com.google.protobuf.SingleFieldBuilder<
        ai.pipestream.module.work.v1.Hello, ai.pipestream.module.work.v1.Hello.Builder, ai.pipestream.module.work.v1.HelloOrBuilder> helloBuilder_;
    /**
     * <code>.ai.pipestream.module.work.v1.Hello hello = 1;</code>
     * @return Whether the hello field is set.
     */
    @java.lang.Override
    public boolean hasHello() {
      return payloadCase_ == 1;
    }
    /**
     * <code>.ai.pipestream.module.work.v1.Hello hello = 1;</code>
     * @return The hello.
     */
    @java.lang.Override
    public ai.pipestream.module.work.v1.Hello getHello() {
      // The value is read from whichever storage is in use: payload_ before a nested builder
      // exists, and the nested builder afterwards.
      if (helloBuilder_ == null) {
        if (payloadCase_ == 1) {
          return (ai.pipestream.module.work.v1.Hello) payload_;
        }
        return ai.pipestream.module.work.v1.Hello.getDefaultInstance();
      } else {
        if (payloadCase_ == 1) {
          return helloBuilder_.getMessage();
        }
        return ai.pipestream.module.work.v1.Hello.getDefaultInstance();
      }
    }
    /**
     * <code>.ai.pipestream.module.work.v1.Hello hello = 1;</code>
     */
    public Builder setHello(ai.pipestream.module.work.v1.Hello value) {
      // The value is checked for null only on the direct path; on the nested-builder path it is
      // passed to setMessage unchecked here.
      if (helloBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        payload_ = value;
        onChanged();
      } else {
        helloBuilder_.setMessage(value);
      }
      // The case is set last and overwrites any other branch, which is how the oneof keeps only
      // one payload.
      payloadCase_ = 1;
      return this;
    }
    /**
     * <code>.ai.pipestream.module.work.v1.Hello hello = 1;</code>
     */
    public Builder setHello(
        ai.pipestream.module.work.v1.Hello.Builder builderForValue) {
      if (helloBuilder_ == null) {
        // build takes a snapshot, so later edits to builderForValue do not reach this request.
        payload_ = builderForValue.build();
        onChanged();
      } else {
        helloBuilder_.setMessage(builderForValue.build());
      }
      payloadCase_ = 1;
      return this;
    }
    /**
     * <code>.ai.pipestream.module.work.v1.Hello hello = 1;</code>
     */
    public Builder mergeHello(ai.pipestream.module.work.v1.Hello value) {
      if (helloBuilder_ == null) {
        // When a non-default hello is already present, the incoming one is merged into a copy of
        // it. Otherwise value is stored as is, which skips building a copy of an empty message.
        if (payloadCase_ == 1 &&
            payload_ != ai.pipestream.module.work.v1.Hello.getDefaultInstance()) {
          payload_ = ai.pipestream.module.work.v1.Hello.newBuilder((ai.pipestream.module.work.v1.Hello) payload_)
              .mergeFrom(value).buildPartial();
        } else {
          payload_ = value;
        }
        onChanged();
      } else {
        // The nested builder merges only when hello is already active; if another branch was
        // active, it replaces its content with value.
        if (payloadCase_ == 1) {
          helloBuilder_.mergeFrom(value);
        } else {
          helloBuilder_.setMessage(value);
        }
      }
      payloadCase_ = 1;
      return this;
    }
    /**
     * <code>.ai.pipestream.module.work.v1.Hello hello = 1;</code>
     */
    public Builder clearHello() {
      // Only resets the oneof when hello is active. Calling clearHello while heartbeat is set
      // leaves heartbeat untouched.
      if (helloBuilder_ == null) {
        if (payloadCase_ == 1) {
          payloadCase_ = 0;
          payload_ = null;
          onChanged();
        }
      } else {
        if (payloadCase_ == 1) {
          payloadCase_ = 0;
          payload_ = null;
        }
        // An existing hello builder is always emptied, even when another branch is active.
        helloBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.ai.pipestream.module.work.v1.Hello hello = 1;</code>
     */
    public ai.pipestream.module.work.v1.Hello.Builder getHelloBuilder() {
      // Asking for the builder makes hello the active branch, even if nothing is then written into
      // it.
      return internalGetHelloFieldBuilder().getBuilder();
    }
    /**
     * <code>.ai.pipestream.module.work.v1.Hello hello = 1;</code>
     */
    @java.lang.Override
    public ai.pipestream.module.work.v1.HelloOrBuilder getHelloOrBuilder() {
      // Once a nested builder exists, a live view of it is returned, reflecting later edits made
      // through getHelloBuilder.
      if ((payloadCase_ == 1) && (helloBuilder_ != null)) {
        return helloBuilder_.getMessageOrBuilder();
      } else {
        if (payloadCase_ == 1) {
          return (ai.pipestream.module.work.v1.Hello) payload_;
        }
        return ai.pipestream.module.work.v1.Hello.getDefaultInstance();
      }
    }
    /**
     * <code>.ai.pipestream.module.work.v1.Hello hello = 1;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        ai.pipestream.module.work.v1.Hello, ai.pipestream.module.work.v1.Hello.Builder, ai.pipestream.module.work.v1.HelloOrBuilder>
        internalGetHelloFieldBuilder() {
      // On first use the current hello value, or the default instance if another branch was
      // active, moves into the new builder. payload_ is then nulled so the value is held in only
      // one place.
      if (helloBuilder_ == null) {
        if (!(payloadCase_ == 1)) {
          payload_ = ai.pipestream.module.work.v1.Hello.getDefaultInstance();
        }
        helloBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            ai.pipestream.module.work.v1.Hello, ai.pipestream.module.work.v1.Hello.Builder, ai.pipestream.module.work.v1.HelloOrBuilder>(
                (ai.pipestream.module.work.v1.Hello) payload_,
                getParentForChildren(),
                isClean());
        payload_ = null;
      }
      // This runs on every call, so merely requesting the builder selects hello.
      payloadCase_ = 1;
      onChanged();
      return helloBuilder_;
    }

    /**
     * Null until first requested; from then on it, not payload_, stores the heartbeat value.
     */
    private com.google.protobuf.SingleFieldBuilder<
        ai.pipestream.module.work.v1.Heartbeat, ai.pipestream.module.work.v1.Heartbeat.Builder, ai.pipestream.module.work.v1.HeartbeatOrBuilder> heartbeatBuilder_;
    /**
     * <code>.ai.pipestream.module.work.v1.Heartbeat heartbeat = 2;</code>
     * @return Whether the heartbeat field is set.
     */
    @java.lang.Override
    public boolean hasHeartbeat() {
      return payloadCase_ == 2;
    }
    /**
     * <code>.ai.pipestream.module.work.v1.Heartbeat heartbeat = 2;</code>
     * @return The heartbeat.
     */
    @java.lang.Override
    public ai.pipestream.module.work.v1.Heartbeat getHeartbeat() {
      // Reads from payload_ or from heartbeatBuilder_, depending on which one currently owns the
      // value.
      if (heartbeatBuilder_ == null) {
        if (payloadCase_ == 2) {
          return (ai.pipestream.module.work.v1.Heartbeat) payload_;
        }
        return ai.pipestream.module.work.v1.Heartbeat.getDefaultInstance();
      } else {
        if (payloadCase_ == 2) {
          return heartbeatBuilder_.getMessage();
        }
        return ai.pipestream.module.work.v1.Heartbeat.getDefaultInstance();
      }
    }
    /**
     * <code>.ai.pipestream.module.work.v1.Heartbeat heartbeat = 2;</code>
     */
    public Builder setHeartbeat(ai.pipestream.module.work.v1.Heartbeat value) {
      // The value is checked for null only on the direct path.
      if (heartbeatBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        payload_ = value;
        onChanged();
      } else {
        heartbeatBuilder_.setMessage(value);
      }
      payloadCase_ = 2;
      return this;
    }
    /**
     * <code>.ai.pipestream.module.work.v1.Heartbeat heartbeat = 2;</code>
     */
    public Builder setHeartbeat(
        ai.pipestream.module.work.v1.Heartbeat.Builder builderForValue) {
      if (heartbeatBuilder_ == null) {
        // A snapshot of builderForValue is taken, so later edits to it are not seen.
        payload_ = builderForValue.build();
        onChanged();
      } else {
        heartbeatBuilder_.setMessage(builderForValue.build());
      }
      payloadCase_ = 2;
      return this;
    }
    /**
     * <code>.ai.pipestream.module.work.v1.Heartbeat heartbeat = 2;</code>
     */
    public Builder mergeHeartbeat(ai.pipestream.module.work.v1.Heartbeat value) {
      if (heartbeatBuilder_ == null) {
        // Merges into a copy of a non-default existing heartbeat; otherwise adopts value directly.
        if (payloadCase_ == 2 &&
            payload_ != ai.pipestream.module.work.v1.Heartbeat.getDefaultInstance()) {
          payload_ = ai.pipestream.module.work.v1.Heartbeat.newBuilder((ai.pipestream.module.work.v1.Heartbeat) payload_)
              .mergeFrom(value).buildPartial();
        } else {
          payload_ = value;
        }
        onChanged();
      } else {
        // The nested builder merges only when heartbeat is active and otherwise replaces its
        // content.
        if (payloadCase_ == 2) {
          heartbeatBuilder_.mergeFrom(value);
        } else {
          heartbeatBuilder_.setMessage(value);
        }
      }
      payloadCase_ = 2;
      return this;
    }
    /**
     * <code>.ai.pipestream.module.work.v1.Heartbeat heartbeat = 2;</code>
     */
    public Builder clearHeartbeat() {
      // Leaves any other active branch untouched.
      if (heartbeatBuilder_ == null) {
        if (payloadCase_ == 2) {
          payloadCase_ = 0;
          payload_ = null;
          onChanged();
        }
      } else {
        if (payloadCase_ == 2) {
          payloadCase_ = 0;
          payload_ = null;
        }
        // An existing heartbeat builder is always emptied.
        heartbeatBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.ai.pipestream.module.work.v1.Heartbeat heartbeat = 2;</code>
     */
    public ai.pipestream.module.work.v1.Heartbeat.Builder getHeartbeatBuilder() {
      // Selects heartbeat as the active branch as a side effect.
      return internalGetHeartbeatFieldBuilder().getBuilder();
    }
    /**
     * <code>.ai.pipestream.module.work.v1.Heartbeat heartbeat = 2;</code>
     */
    @java.lang.Override
    public ai.pipestream.module.work.v1.HeartbeatOrBuilder getHeartbeatOrBuilder() {
      // Returns a live view once a nested builder exists.
      if ((payloadCase_ == 2) && (heartbeatBuilder_ != null)) {
        return heartbeatBuilder_.getMessageOrBuilder();
      } else {
        if (payloadCase_ == 2) {
          return (ai.pipestream.module.work.v1.Heartbeat) payload_;
        }
        return ai.pipestream.module.work.v1.Heartbeat.getDefaultInstance();
      }
    }
    /**
     * <code>.ai.pipestream.module.work.v1.Heartbeat heartbeat = 2;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        ai.pipestream.module.work.v1.Heartbeat, ai.pipestream.module.work.v1.Heartbeat.Builder, ai.pipestream.module.work.v1.HeartbeatOrBuilder>
        internalGetHeartbeatFieldBuilder() {
      // Moves the current heartbeat, or the default instance, into the new builder and nulls
      // payload_.
      if (heartbeatBuilder_ == null) {
        if (!(payloadCase_ == 2)) {
          payload_ = ai.pipestream.module.work.v1.Heartbeat.getDefaultInstance();
        }
        heartbeatBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            ai.pipestream.module.work.v1.Heartbeat, ai.pipestream.module.work.v1.Heartbeat.Builder, ai.pipestream.module.work.v1.HeartbeatOrBuilder>(
                (ai.pipestream.module.work.v1.Heartbeat) payload_,
                getParentForChildren(),
                isClean());
        payload_ = null;
      }
      // Requesting the builder always selects heartbeat.
      payloadCase_ = 2;
      onChanged();
      return heartbeatBuilder_;
    }

    /**
     * Null until first requested; from then on it, not payload_, stores the ack value.
     */
    private com.google.protobuf.SingleFieldBuilder<
        ai.pipestream.module.work.v1.WorkAck, ai.pipestream.module.work.v1.WorkAck.Builder, ai.pipestream.module.work.v1.WorkAckOrBuilder> ackBuilder_;
    /**
     * <code>.ai.pipestream.module.work.v1.WorkAck ack = 3;</code>
     * @return Whether the ack field is set.
     */
    @java.lang.Override
    public boolean hasAck() {
      return payloadCase_ == 3;
    }
    /**
     * <code>.ai.pipestream.module.work.v1.WorkAck ack = 3;</code>
     * @return The ack.
     */
    @java.lang.Override
    public ai.pipestream.module.work.v1.WorkAck getAck() {
      // Reads from payload_ or from ackBuilder_, depending on which one owns the value.
      if (ackBuilder_ == null) {
        if (payloadCase_ == 3) {
          return (ai.pipestream.module.work.v1.WorkAck) payload_;
        }
        return ai.pipestream.module.work.v1.WorkAck.getDefaultInstance();
      } else {
        if (payloadCase_ == 3) {
          return ackBuilder_.getMessage();
        }
        return ai.pipestream.module.work.v1.WorkAck.getDefaultInstance();
      }
    }
    /**
     * <code>.ai.pipestream.module.work.v1.WorkAck ack = 3;</code>
     */
    public Builder setAck(ai.pipestream.module.work.v1.WorkAck value) {
      // The value is checked for null only on the direct path.
      if (ackBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        payload_ = value;
        onChanged();
      } else {
        ackBuilder_.setMessage(value);
      }
      payloadCase_ = 3;
      return this;
    }
    /**
     * <code>.ai.pipestream.module.work.v1.WorkAck ack = 3;</code>
     */
    public Builder setAck(
        ai.pipestream.module.work.v1.WorkAck.Builder builderForValue) {
      if (ackBuilder_ == null) {
        // A snapshot of builderForValue is taken, so later edits to it are not seen.
        payload_ = builderForValue.build();
        onChanged();
      } else {
        ackBuilder_.setMessage(builderForValue.build());
      }
      payloadCase_ = 3;
      return this;
    }
    /**
     * <code>.ai.pipestream.module.work.v1.WorkAck ack = 3;</code>
     */
    public Builder mergeAck(ai.pipestream.module.work.v1.WorkAck value) {
      if (ackBuilder_ == null) {
        // Merges into a copy of a non-default existing ack; otherwise adopts value directly.
        if (payloadCase_ == 3 &&
            payload_ != ai.pipestream.module.work.v1.WorkAck.getDefaultInstance()) {
          payload_ = ai.pipestream.module.work.v1.WorkAck.newBuilder((ai.pipestream.module.work.v1.WorkAck) payload_)
              .mergeFrom(value).buildPartial();
        } else {
          payload_ = value;
        }
        onChanged();
      } else {
        // The nested builder merges only when ack is active and otherwise replaces its content.
        if (payloadCase_ == 3) {
          ackBuilder_.mergeFrom(value);
        } else {
          ackBuilder_.setMessage(value);
        }
      }
      payloadCase_ = 3;
      return this;
    }
    /**
     * <code>.ai.pipestream.module.work.v1.WorkAck ack = 3;</code>
     */
    public Builder clearAck() {
      // Leaves any other active branch untouched.
      if (ackBuilder_ == null) {
        if (payloadCase_ == 3) {
          payloadCase_ = 0;
          payload_ = null;
          onChanged();
        }
      } else {
        if (payloadCase_ == 3) {
          payloadCase_ = 0;
          payload_ = null;
        }
        // An existing ack builder is always emptied.
        ackBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.ai.pipestream.module.work.v1.WorkAck ack = 3;</code>
     */
    public ai.pipestream.module.work.v1.WorkAck.Builder getAckBuilder() {
      // Selects ack as the active branch as a side effect.
      return internalGetAckFieldBuilder().getBuilder();
    }
    /**
     * <code>.ai.pipestream.module.work.v1.WorkAck ack = 3;</code>
     */
    @java.lang.Override
    public ai.pipestream.module.work.v1.WorkAckOrBuilder getAckOrBuilder() {
      // Returns a live view once a nested builder exists.
      if ((payloadCase_ == 3) && (ackBuilder_ != null)) {
        return ackBuilder_.getMessageOrBuilder();
      } else {
        if (payloadCase_ == 3) {
          return (ai.pipestream.module.work.v1.WorkAck) payload_;
        }
        return ai.pipestream.module.work.v1.WorkAck.getDefaultInstance();
      }
    }
    /**
     * <code>.ai.pipestream.module.work.v1.WorkAck ack = 3;</code>
     */
    private com.google.protobuf.SingleFieldBuilder<
        ai.pipestream.module.work.v1.WorkAck, ai.pipestream.module.work.v1.WorkAck.Builder, ai.pipestream.module.work.v1.WorkAckOrBuilder>
        internalGetAckFieldBuilder() {
      // Moves the current ack, or the default instance, into the new builder and nulls payload_.
      if (ackBuilder_ == null) {
        if (!(payloadCase_ == 3)) {
          payload_ = ai.pipestream.module.work.v1.WorkAck.getDefaultInstance();
        }
        ackBuilder_ = new com.google.protobuf.SingleFieldBuilder<
            ai.pipestream.module.work.v1.WorkAck, ai.pipestream.module.work.v1.WorkAck.Builder, ai.pipestream.module.work.v1.WorkAckOrBuilder>(
                (ai.pipestream.module.work.v1.WorkAck) payload_,
                getParentForChildren(),
                isClean());
        payload_ = null;
      }
      // Requesting the builder always selects ack.
      payloadCase_ = 3;
      onChanged();
      return ackBuilder_;
    }

    // @@protoc_insertion_point(builder_scope:ai.pipestream.module.work.v1.WorkRequest)
  }

  // @@protoc_insertion_point(class_scope:ai.pipestream.module.work.v1.WorkRequest)
  private static final ai.pipestream.module.work.v1.WorkRequest DEFAULT_INSTANCE;
  static {
    // Checks at class load, before DEFAULT_INSTANCE is created, that the protobuf runtime on the
    // classpath accepts this class; a mismatch fails class initialization.
    com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
        com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
        4,
        33,
        2,
        "",
        "WorkRequest");
    // A single shared empty instance. mergeFrom and toBuilder compare against it by identity to
    // skip needless work.
    DEFAULT_INSTANCE = new ai.pipestream.module.work.v1.WorkRequest();
  }

  public static ai.pipestream.module.work.v1.WorkRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final com.google.protobuf.Parser<WorkRequest>
      PARSER = new com.google.protobuf.AbstractParser<WorkRequest>() {
    @java.lang.Override
    public WorkRequest parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Each parse starts from a fresh empty builder, so no state carries over between calls.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // Attaches what was read so far, so callers can inspect the partial message from the
        // exception.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (com.google.protobuf.UninitializedMessageException e) {
        // Turned into the parser's usual exception type, still carrying the partial message.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (java.io.IOException e) {
        // Other I/O failures are wrapped too, so parsePartialFrom reports every failure as
        // InvalidProtocolBufferException.
        throw new com.google.protobuf.InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // No initialization check is done here. For this message such a check always passes, because
      // isInitialized always returns true.
      return builder.buildPartial();
    }
  };

  /**
   * Gives callers such as stream readers the same parser that the static parseFrom methods use.
   */
  public static com.google.protobuf.Parser<WorkRequest> parser() {
    return PARSER;
  }

  @java.lang.Override
  public com.google.protobuf.Parser<WorkRequest> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public ai.pipestream.module.work.v1.WorkRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
