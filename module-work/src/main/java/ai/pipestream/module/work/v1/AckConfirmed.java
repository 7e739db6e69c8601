/*
 * Carries the id of an acknowledged work unit and whether it was accepted, as an immutable
 * protobuf message. Instances come from Builder.build or from PARSER, whose parsePartialFrom
 * drives Builder.mergeFrom over wire bytes; writeTo and getSerializedSize go the other way and
 * skip fields left at their defaults. The id is held as either a String or a UTF-8 ByteString and
 * converted on first request of the other form, with the result cached. Builder records which
 * fields were touched in bitField0_, and only those are copied into the built message.
 */
package ai.pipestream.module.work.v1;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code ai.pipestream.module.work.v1.AckConfirmed}
 */
public final class AckConfirmed extends
        GeneratedMessage implements
        // @@protoc_insertion_point(message_implements:ai.pipestream.module.work.v1.AckConfirmed)
        AckConfirmedOrBuilder {
    private static final long serialVersionUID = 0L;
    static {
        // Throws while the class loads if the protobuf runtime on the classpath rejects the listed
        // version numbers, so a mismatched library fails at startup rather than at first use.
        RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC,
                /* major= */ 4,
                /* minor= */ 33,
                /* patch= */ 2,
                /* suffix= */ "",
                "AckConfirmed");
    }
    // Use AckConfirmed.newBuilder() to construct.
    private AckConfirmed(GeneratedMessage.Builder<?> builder) {
        // Only base-class state such as unknown fields comes from the builder here; buildPartial0
        // fills the declared fields afterwards, and any field it skips keeps its initializer
        // default.
        super(builder);
    }
    /**
     * Used once, to create DEFAULT_INSTANCE, whose id is empty and whose accepted flag is false.
     */
    private AckConfirmed() {
        workUnitId_ = "";
    }

    /**
     * Returns the descriptor held by ModuleWorkServiceProto; hashCode mixes it in and the Builder
     * reports the same one.
     */
    public static final Descriptors.Descriptor getDescriptor() {
        return ModuleWorkServiceProto.internal_static_ai_pipestream_module_work_v1_AckConfirmed_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Binds the reflective field accessors to this class and its Builder on first call; later
        // calls reuse the already initialized table.
        return ModuleWorkServiceProto.internal_static_ai_pipestream_module_work_v1_AckConfirmed_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        AckConfirmed.class, Builder.class);
    }

    /**
     * Field number 1 on the wire; hashCode also mixes it in, so both which field and its value
     * shape the hash.
     */
    public static final int WORK_UNIT_ID_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString with UTF-8 content; volatile so a conversion cached by
     * one thread is seen by others, and a race only repeats an equal conversion.
     */
    @SuppressWarnings("serial")
    private volatile Object workUnitId_ = "";
    /**
     * <pre>
     * The ID of the work unit that has been acknowledged.
     * </pre>
     *
     * <code>string work_unit_id = 1;</code>
     * @return The workUnitId.
     */
    @Override
    public String getWorkUnitId() {
        // Decodes the ByteString form once and stores the String back, so later calls return it
        // directly; equality is unaffected because only the cached form changes.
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
     * The ID of the work unit that has been acknowledged.
     * </pre>
     *
     * <code>string work_unit_id = 1;</code>
     * @return The bytes for workUnitId.
     */
    @Override
    public ByteString
    getWorkUnitIdBytes() {
        // Mirrors getWorkUnitId: encodes the String to UTF-8 once and keeps the bytes, so later
        // byte requests return the cached ByteString.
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

    public static final int ACCEPTED_FIELD_NUMBER = 2;
    /**
     * Defaults to false, and writeTo never writes false, so a parsed message cannot tell an
     * explicit false from an absent field.
     */
    private boolean accepted_ = false;
    /**
     * <pre>
     * Whether the work unit was accepted.
     * </pre>
     *
     * <code>bool accepted = 2;</code>
     * @return The accepted.
     */
    @Override
    public boolean getAccepted() {
        return accepted_;
    }

    /**
     * -1 means not yet computed, 1 true, 0 false; with no required fields the check can only ever
     * yield true.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // Caches the answer so every later call returns at the first check.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Skips an empty id, so a message holding only defaults serializes to nothing but its
        // unknown fields; this rule must stay in step with getSerializedSize.
        if (!GeneratedMessage.isStringEmpty(workUnitId_)) {
            GeneratedMessage.writeString(output, 1, workUnitId_);
        }
        if (accepted_ != false) {
            output.writeBool(2, accepted_);
        }
        // Unknown fields kept from parsing are written back, so values under field numbers this
        // class does not know survive a parse-and-resend round trip.
        getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until first computed; caching holds because a built message never
        // changes. Example: id "wu-1" costs 1 tag byte, 1 length byte and 4 bytes, accepted true
        // costs 2 more, giving 8.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (!GeneratedMessage.isStringEmpty(workUnitId_)) {
            size += GeneratedMessage.computeStringSize(1, workUnitId_);
        }
        if (accepted_ != false) {
            size += CodedOutputStream.computeBoolSize(2, accepted_);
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
        // A non-AckConfirmed argument is handed to the base-class comparison instead of returning
        // false outright.
        if (!(obj instanceof AckConfirmed)) {
            return super.equals(obj);
        }
        AckConfirmed other = (AckConfirmed) obj;

        // Compares decoded String forms, so a String-backed and a ByteString-backed message with
        // the same text are equal.
        if (!getWorkUnitId()
                .equals(other.getWorkUnitId())) return false;
        if (getAccepted()
                != other.getAccepted()) return false;
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 marks an uncomputed hash; a hash that happens to be 0 is simply recomputed on each
        // call with the same result.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Mixes descriptor, each field number and value, then unknown fields, covering every input
        // equals compares, so equal messages hash alike.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + WORK_UNIT_ID_FIELD_NUMBER;
        hash = (53 * hash) + getWorkUnitId().hashCode();
        hash = (37 * hash) + ACCEPTED_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(
                getAccepted());
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Each parseFrom overload delegates to PARSER, which throws InvalidProtocolBufferException on
     * malformed or non-UTF-8 input; a registry argument is passed through to unknown-field
     * parsing.
     */
    public static AckConfirmed parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static AckConfirmed parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AckConfirmed parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static AckConfirmed parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AckConfirmed parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static AckConfirmed parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * The stream forms go through parseWithIOException so a failing read surfaces as its own
     * IOException rather than wrapped.
     */
    public static AckConfirmed parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input);
    }
    public static AckConfirmed parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then that many bytes, so several messages written back to
     * back with writeDelimitedTo can be read one at a time.
     */
    public static AckConfirmed parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessage
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static AckConfirmed parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static AckConfirmed parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input);
    }
    public static AckConfirmed parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessage
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starts from the default instance, which toBuilder turns into a fresh empty Builder.
     */
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Copies only the prototype's non-default fields, through Builder.mergeFrom.
     */
    public static Builder newBuilder(AckConfirmed prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // The default instance has nothing to copy, so it skips the merge.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            AbstractMessage.BuilderParent parent) {
        // A builder with a parent notifies that parent through onChanged whenever it is modified.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code ai.pipestream.module.work.v1.AckConfirmed}
     */
    public static final class Builder extends
            GeneratedMessage.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:ai.pipestream.module.work.v1.AckConfirmed)
            AckConfirmedOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            return ModuleWorkServiceProto.internal_static_ai_pipestream_module_work_v1_AckConfirmed_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return ModuleWorkServiceProto.internal_static_ai_pipestream_module_work_v1_AckConfirmed_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            AckConfirmed.class, Builder.class);
        }

        // Construct using ai.pipestream.module.work.v1.AckConfirmed.newBuilder()
        private Builder() {

        }

        private Builder(
                AbstractMessage.BuilderParent parent) {
            super(parent);

        }
        @Override
        public Builder clear() {
            super.clear();
            // Clearing the bits too means a following buildPartial copies nothing and the result
            // keeps its own defaults.
            bitField0_ = 0;
            workUnitId_ = "";
            accepted_ = false;
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return ModuleWorkServiceProto.internal_static_ai_pipestream_module_work_v1_AckConfirmed_descriptor;
        }

        @Override
        public AckConfirmed getDefaultInstanceForType() {
            return AckConfirmed.getDefaultInstance();
        }

        @Override
        public AckConfirmed build() {
            // isInitialized is always true for this type, so build never throws and returns the
            // same as buildPartial.
            AckConfirmed result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public AckConfirmed buildPartial() {
            AckConfirmed result = new AckConfirmed(this);
            // Skips copying altogether when no setter, merge or parse touched a field.
            if (bitField0_ != 0) { buildPartial0(result); }
            onBuilt();
            return result;
        }

        private void buildPartial0(AckConfirmed result) {
            // Bit 0x1 marks the id and 0x2 accepted. Example: setAccepted(true) alone leaves
            // bitField0_ at 2, so the result keeps id "" and gets accepted true.
            int from_bitField0_ = bitField0_;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                result.workUnitId_ = workUnitId_;
            }
            if (((from_bitField0_ & 0x00000002) != 0)) {
                result.accepted_ = accepted_;
            }
        }

        @Override
        public Builder mergeFrom(Message other) {
            // Messages that are not AckConfirmed are merged field by field through the base class.
            if (other instanceof AckConfirmed) {
                return mergeFrom((AckConfirmed)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(AckConfirmed other) {
            // Merging the shared default would change nothing, so it returns at once.
            if (other == AckConfirmed.getDefaultInstance()) return this;
            // Only non-default values overwrite, so merging never clears a field: with id "a" in
            // the builder, merging a message with id "" and accepted true keeps "a" and sets
            // accepted. The stored String or ByteString is shared as-is since both are immutable.
            if (!other.getWorkUnitId().isEmpty()) {
                workUnitId_ = other.workUnitId_;
                bitField0_ |= 0x00000001;
                onChanged();
            }
            if (other.getAccepted() != false) {
                setAccepted(other.getAccepted());
            }
            // Unknown fields from the other message are combined with the builder's own rather
            // than replacing them.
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
            // A null registry is rejected before any bytes are read.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            try {
                boolean done = false;
                while (!done) {
                    // readTag returns 0 at end of input, which ends the loop.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Tag 10 is field 1 with length-delimited wire type (1 << 3 | 2); invalid
                        // UTF-8 makes readStringRequireUtf8 throw, and a repeated occurrence
                        // overwrites the earlier value.
                        case 10: {
                            workUnitId_ = input.readStringRequireUtf8();
                            bitField0_ |= 0x00000001;
                            break;
                        } // case 10
                        // Tag 16 is field 2 as a varint (2 << 3 | 0); a repeated occurrence
                        // likewise keeps the last value.
                        case 16: {
                            accepted_ = input.readBool();
                            bitField0_ |= 0x00000002;
                            break;
                        } // case 16
                        default: {
                            // Unrecognised tags are kept as unknown fields; a false return means
                            // an end-group tag, which ends this message's parse.
                            if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                done = true; // was an endgroup tag
                            }
                            break;
                        } // default:
                    } // switch (tag)
                } // while (!done)
            } catch (InvalidProtocolBufferException e) {
                // Rethrows the underlying IOException when the protocol error wraps one, otherwise
                // the protocol exception itself.
                throw e.unwrapIOException();
            } finally {
                // Runs even when parsing fails, so a parent builder still learns that fields may
                // already have changed.
                onChanged();
            } // finally
            return this;
        }
        private int bitField0_;

        private Object workUnitId_ = "";
        /**
         * <pre>
         * The ID of the work unit that has been acknowledged.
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
         * The ID of the work unit that has been acknowledged.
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
         * The ID of the work unit that has been acknowledged.
         * </pre>
         *
         * <code>string work_unit_id = 1;</code>
         * @param value The workUnitId to set.
         * @return This builder for chaining.
         */
        public Builder setWorkUnitId(
                String value) {
            // Null is rejected; an empty string is accepted but behaves like the default, since it
            // is neither written nor merged.
            if (value == null) { throw new NullPointerException(); }
            workUnitId_ = value;
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * The ID of the work unit that has been acknowledged.
         * </pre>
         *
         * <code>string work_unit_id = 1;</code>
         * @return This builder for chaining.
         */
        public Builder clearWorkUnitId() {
            // Restores "" and clears the bit, so buildPartial leaves the built message's own
            // default in place.
            workUnitId_ = getDefaultInstance().getWorkUnitId();
            bitField0_ = (bitField0_ & ~0x00000001);
            onChanged();
            return this;
        }
        /**
         * <pre>
         * The ID of the work unit that has been acknowledged.
         * </pre>
         *
         * <code>string work_unit_id = 1;</code>
         * @param value The bytes for workUnitId to set.
         * @return This builder for chaining.
         */
        public Builder setWorkUnitIdBytes(
                ByteString value) {
            if (value == null) { throw new NullPointerException(); }
            // Rejects bytes that are not valid UTF-8, so a later getWorkUnitId can decode them.
            checkByteStringIsUtf8(value);
            workUnitId_ = value;
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        private boolean accepted_ ;
        /**
         * <pre>
         * Whether the work unit was accepted.
         * </pre>
         *
         * <code>bool accepted = 2;</code>
         * @return The accepted.
         */
        @Override
        public boolean getAccepted() {
            return accepted_;
        }
        /**
         * <pre>
         * Whether the work unit was accepted.
         * </pre>
         *
         * <code>bool accepted = 2;</code>
         * @param value The accepted to set.
         * @return This builder for chaining.
         */
        public Builder setAccepted(boolean value) {

            // false is stored and its bit set like any other value, yet writeTo still omits it
            // because it equals the default.
            accepted_ = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * Whether the work unit was accepted.
         * </pre>
         *
         * <code>bool accepted = 2;</code>
         * @return This builder for chaining.
         */
        public Builder clearAccepted() {
            bitField0_ = (bitField0_ & ~0x00000002);
            accepted_ = false;
            onChanged();
            return this;
        }

        // @@protoc_insertion_point(builder_scope:ai.pipestream.module.work.v1.AckConfirmed)
    }

    // @@protoc_insertion_point(class_scope:ai.pipestream.module.work.v1.AckConfirmed)
    private static final AckConfirmed DEFAULT_INSTANCE;
    static {
        // Created once when the class loads; getDefaultInstance hands out this same object, which
        // toBuilder and Builder.mergeFrom compare by identity.
        DEFAULT_INSTANCE = new AckConfirmed();
    }

    public static AckConfirmed getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<AckConfirmed>
            PARSER = new AbstractParser<AckConfirmed>() {
        @Override
        public AckConfirmed parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // On any failure the thrown exception carries what was parsed so far via buildPartial;
            // a plain IOException is wrapped as InvalidProtocolBufferException.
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
            // Returns without an initialization check; with no required fields the result is
            // complete anyway.
            return builder.buildPartial();
        }
    };

    public static Parser<AckConfirmed> parser() {
        return PARSER;
    }

    @Override
    public Parser<AckConfirmed> getParserForType() {
        return PARSER;
    }

    @Override
    public AckConfirmed getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
