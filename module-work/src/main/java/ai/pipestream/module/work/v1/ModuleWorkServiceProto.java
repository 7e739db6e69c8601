/*
 * Holds the protobuf file description for the Work protocol, plus the per-message descriptors and
 * field accessor tables that message classes use for reflection. The static initializers first
 * check the protobuf runtime against the version this code expects. They then parse the serialized
 * file description, linked against the Any type's file, and take each message descriptor by its
 * index. The descriptors and accessor tables are package-private statics read by the message
 * classes, and getDescriptor exposes the file for lookups such as the service descriptor suppliers
 * in ModuleWorkServiceGrpc.
 */
package ai.pipestream.module.work.v1;

public final class ModuleWorkServiceProto extends com.google.protobuf.GeneratedFile {
  private ModuleWorkServiceProto() {}
  static {
    // Throws during class initialization if the protobuf runtime on the classpath is not
    // compatible with the version given here, so a mismatched runtime stops loading at this point.
    com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
      com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 33,
      /* patch= */ 2,
      /* suffix= */ "",
      "ModuleWorkServiceProto");
  }
  /**
   * Empty body: nothing is added to the registry.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Widening overload that forwards to the lite version, so both registry types get the same
   * result.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }

  /**
   * Each message has a descriptor and an accessor table; all are final, assigned once in the
   * static block below, and read by the message classes.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ai_pipestream_module_work_v1_WorkRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ai_pipestream_module_work_v1_WorkRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ai_pipestream_module_work_v1_Hello_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ai_pipestream_module_work_v1_Hello_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ai_pipestream_module_work_v1_Heartbeat_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ai_pipestream_module_work_v1_Heartbeat_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ai_pipestream_module_work_v1_WorkAck_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ai_pipestream_module_work_v1_WorkAck_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ai_pipestream_module_work_v1_WorkResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ai_pipestream_module_work_v1_WorkResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ai_pipestream_module_work_v1_WorkUnit_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ai_pipestream_module_work_v1_WorkUnit_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ai_pipestream_module_work_v1_NoWorkAvailable_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ai_pipestream_module_work_v1_NoWorkAvailable_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ai_pipestream_module_work_v1_AckConfirmed_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ai_pipestream_module_work_v1_AckConfirmed_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final because it is assigned inside the static block after the data array is built; it is
   * assigned exactly once there.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized file description split into string pieces; it is parsed as data and must stay
    // byte-identical to the schema it encodes.
    java.lang.String[] descriptorData = {
      "\n6ai/pipestream/module/work/v1/module_wo" +
      "rk_service.proto\022\034ai.pipestream.module.w" +
      "ork.v1\032\031google/protobuf/any.proto\"\357\001\n\013Wo" +
      "rkRequest\022;\n\005hello\030\001 \001(\0132#.ai.pipestream" +
      ".module.work.v1.HelloH\000R\005hello\022G\n\theartb" +
      "eat\030\002 \001(\0132\'.ai.pipestream.module.work.v1" +
      ".HeartbeatH\000R\theartbeat\0229\n\003ack\030\003 \001(\0132%." +
      "ai.pipestream.module.work.v1.WorkAckH\000R\003" +
      "ackB\t\n\007payloadJ\004\010\004\020\005R\016partial_result\"s\n\005" +
      "Hello\022\033\n\tmodule_id\030\004 \001(\tR\010moduleId\022\037\n\013in" +
      "stance_id\030\005 \001(\tR\ninstanceIdJ\004\010\001\020\002J\004\010\002\020\003J" +
      "\004\010\003\020\004R\007clusterR\010graph_idR\007node_id\"\013\n\tHeart" +
      "beat\"\327\001\n\007WorkAck\022 \n\014work_unit_id\030\001 \001(\tR\n" +
      "workUnitId\022F\n\006status\030\002 \001(\0162..ai.pipestre" +
      "am.module.work.v1.ProcessingStatusR\006stat" +
      "us\022=\n\017updated_payload\030\003 \001(\0132\024.google.pro" +
      "tobuf.AnyR\016updatedPayload\022#\n\rerror_messag" +
      "e\030\004 \001(\tR\ferrorMessage\"\214\002\n\014WorkResponse\022E\n" +
      "\twork_unit\030\001 \001(\0132&.ai.pipestream.module." +
      "work.v1.WorkUnitH\000R\010workUnit\022H\n\007no_work\030\002" +
      " \001(\0132-.ai.pipestream.module.work.v1.NoWo" +
      "rkAvailableH\000R\006noWork\022Q\n\rack_confirmed\030\003" +
      " \001(\0132*.ai.pipestream.module.work.v1.AckCo" +
      "nfirmedH\000R\014ackConfirmedB\t\n\007payloadJ\004\010\004\020\005" +
      "R\007control\"\\\n\010WorkUnit\022 \n\014work_unit_id\030\001 " +
      "\001(\tR\nworkUnitId\022.\n\007payload\030\002 \001(\0132\024.googl" +
      "e.protobuf.AnyR\007payload\"7\n\017NoWorkAvailab" +
      "le\022$\n\016retry_after_ms\030\001 \001(\rR\014retryAfterMs" +
      "\"L\n\014AckConfirmed\022 \n\014work_unit_id\030\001 \001(\tR\n" +
      "workUnitId\022\032\n\010accepted\030\002 \001(\010R\010accepted*\246" +
      "\001\n\020ProcessingStatus\022!\n\035PROCESSING_STATUS" +
      "_UNSPECIFIED\020\000\022\035\n\031PROCESSING_STATUS_SUCC" +
      "ESS\020\001\022\'\n#PROCESSING_STATUS_RETRYABLE_FAI" +
      "LURE\020\002\022\'\n#PROCESSING_STATUS_PERMANENT_FA" +
      "ILURE\020\0032v\n\021ModuleWorkService\022a\n\004Work\022).a" +
      "i.pipestream.module.work.v1.WorkRequest\032" +
      "*.ai.pipestream.module.work.v1.WorkRespon" +
      "se(\0010\001B8\n\034ai.pipestream.module.work.v1B\026M" +
      "oduleWorkServiceProtoP\001b\006proto3"
    };
    // Parses the data and resolves its reference to the Any type through AnyProto's descriptor,
    // which is why that file appears in the dependency array.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.AnyProto.getDescriptor(),
        });
    // Indices 0 to 7 follow the order in which messages appear in the file description, so
    // reordering messages in the schema changes which descriptor each index returns.
    internal_static_ai_pipestream_module_work_v1_WorkRequest_descriptor =
      getDescriptor().getMessageType(0);
    // FieldAccessorTable takes camel-case field names followed by oneof names, so the last entry,
    // Payload, names a oneof rather than a fourth field.
    internal_static_ai_pipestream_module_work_v1_WorkRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ai_pipestream_module_work_v1_WorkRequest_descriptor,
        new java.lang.String[] { "Hello", "Heartbeat", "Ack", "Payload", });
    internal_static_ai_pipestream_module_work_v1_Hello_descriptor =
      getDescriptor().getMessageType(1);
    internal_static_ai_pipestream_module_work_v1_Hello_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ai_pipestream_module_work_v1_Hello_descriptor,
        new java.lang.String[] { "ModuleId", "InstanceId", });
    internal_static_ai_pipestream_module_work_v1_Heartbeat_descriptor =
      getDescriptor().getMessageType(2);
    // Heartbeat has no fields, so its table is empty.
    internal_static_ai_pipestream_module_work_v1_Heartbeat_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ai_pipestream_module_work_v1_Heartbeat_descriptor,
        new java.lang.String[] { });
    internal_static_ai_pipestream_module_work_v1_WorkAck_descriptor =
      getDescriptor().getMessageType(3);
    internal_static_ai_pipestream_module_work_v1_WorkAck_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ai_pipestream_module_work_v1_WorkAck_descriptor,
        new java.lang.String[] { "WorkUnitId", "Status", "UpdatedPayload", "ErrorMessage", });
    internal_static_ai_pipestream_module_work_v1_WorkResponse_descriptor =
      getDescriptor().getMessageType(4);
    // As for WorkRequest, the trailing Payload entry names the oneof that follows the three field
    // names.
    internal_static_ai_pipestream_module_work_v1_WorkResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ai_pipestream_module_work_v1_WorkResponse_descriptor,
        new java.lang.String[] { "WorkUnit", "NoWork", "AckConfirmed", "Payload", });
    internal_static_ai_pipestream_module_work_v1_WorkUnit_descriptor =
      getDescriptor().getMessageType(5);
    internal_static_ai_pipestream_module_work_v1_WorkUnit_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ai_pipestream_module_work_v1_WorkUnit_descriptor,
        new java.lang.String[] { "WorkUnitId", "Payload", });
    internal_static_ai_pipestream_module_work_v1_NoWorkAvailable_descriptor =
      getDescriptor().getMessageType(6);
    internal_static_ai_pipestream_module_work_v1_NoWorkAvailable_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ai_pipestream_module_work_v1_NoWorkAvailable_descriptor,
        new java.lang.String[] { "RetryAfterMs", });
    internal_static_ai_pipestream_module_work_v1_AckConfirmed_descriptor =
      getDescriptor().getMessageType(7);
    internal_static_ai_pipestream_module_work_v1_AckConfirmed_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ai_pipestream_module_work_v1_AckConfirmed_descriptor,
        new java.lang.String[] { "WorkUnitId", "Accepted", });
    // Resolves features once all message descriptors are set, making the file descriptor immutable
    // before any message class uses it.
    descriptor.resolveAllFeaturesImmutable();
    // Touches the Any descriptor so AnyProto's static initialization has run alongside this
    // file's.
    com.google.protobuf.AnyProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
