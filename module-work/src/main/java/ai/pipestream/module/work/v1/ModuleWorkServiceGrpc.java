/*
 * Describes the bidirectional Work RPC of ModuleWorkService and wires it to client stubs and to
 * server implementations. getWorkMethod lazily builds one shared MethodDescriptor holding the
 * service name, the streaming type and protobuf marshallers for WorkRequest and WorkResponse.
 * Every stub call, the server binding and getServiceDescriptor reuse that descriptor. On the
 * server side, bindService wraps an AsyncService in MethodHandlers, which hands each incoming
 * stream to its work method by a numeric method id. Descriptor suppliers link the descriptors back
 * to the protobuf file description held by ModuleWorkServiceProto, so reflection-based tools can
 * find the schema.
 */
package ai.pipestream.module.work.v1;

@io.grpc.stub.annotations.GrpcGenerated
public final class ModuleWorkServiceGrpc {

  private ModuleWorkServiceGrpc() {}

  /**
   * Fully qualified proto service name; it prefixes the method path, giving
   * "ai.pipestream.module.work.v1.ModuleWorkService/Work", and names the ServiceDescriptor, so it
   * must match the proto package and service name.
   */
  public static final java.lang.String SERVICE_NAME = "ai.pipestream.module.work.v1.ModuleWorkService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<ai.pipestream.module.work.v1.WorkRequest,
      ai.pipestream.module.work.v1.WorkResponse> getWorkMethod;

  /**
   * Returns the single shared descriptor for Work, built on first use with double-checked locking:
   * the volatile field is read once outside the lock and again inside it, so concurrent first
   * callers build it only once and later callers skip the lock.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Work",
      requestType = ai.pipestream.module.work.v1.WorkRequest.class,
      responseType = ai.pipestream.module.work.v1.WorkResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
  public static io.grpc.MethodDescriptor<ai.pipestream.module.work.v1.WorkRequest,
      ai.pipestream.module.work.v1.WorkResponse> getWorkMethod() {
    // Local copy so the volatile field is read once per path and the value returned is the one
    // that was checked.
    io.grpc.MethodDescriptor<ai.pipestream.module.work.v1.WorkRequest, ai.pipestream.module.work.v1.WorkResponse> getWorkMethod;
    if ((getWorkMethod = ModuleWorkServiceGrpc.getWorkMethod) == null) {
      synchronized (ModuleWorkServiceGrpc.class) {
        if ((getWorkMethod = ModuleWorkServiceGrpc.getWorkMethod) == null) {
          // The field is assigned only after build() completes, so readers of the volatile field
          // see either null or a complete descriptor; the schema supplier lets reflection look up
          // the proto method named "Work".
          ModuleWorkServiceGrpc.getWorkMethod = getWorkMethod =
              io.grpc.MethodDescriptor.<ai.pipestream.module.work.v1.WorkRequest, ai.pipestream.module.work.v1.WorkResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Work"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ai.pipestream.module.work.v1.WorkRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ai.pipestream.module.work.v1.WorkResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ModuleWorkServiceMethodDescriptorSupplier("Work"))
              .build();
        }
      }
    }
    return getWorkMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ModuleWorkServiceStub newStub(io.grpc.Channel channel) {
    // AbstractStub.newStub uses this factory to create the first instance with default
    // CallOptions; later copies made through the stub's with... methods go through build instead.
    io.grpc.stub.AbstractStub.StubFactory<ModuleWorkServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ModuleWorkServiceStub>() {
        @java.lang.Override
        public ModuleWorkServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ModuleWorkServiceStub(channel, callOptions);
        }
      };
    return ModuleWorkServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static ModuleWorkServiceBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    // Same factory pattern as newStub, here producing the blocking stub that can drive the
    // bidirectional call.
    io.grpc.stub.AbstractStub.StubFactory<ModuleWorkServiceBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ModuleWorkServiceBlockingV2Stub>() {
        @java.lang.Override
        public ModuleWorkServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ModuleWorkServiceBlockingV2Stub(channel, callOptions);
        }
      };
    return ModuleWorkServiceBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ModuleWorkServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<ModuleWorkServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ModuleWorkServiceBlockingStub>() {
        @java.lang.Override
        public ModuleWorkServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ModuleWorkServiceBlockingStub(channel, callOptions);
        }
      };
    return ModuleWorkServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ModuleWorkServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<ModuleWorkServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ModuleWorkServiceFutureStub>() {
        @java.lang.Override
        public ModuleWorkServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ModuleWorkServiceFutureStub(channel, callOptions);
        }
      };
    return ModuleWorkServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Server-side contract; the default work answers any Work stream with an UNIMPLEMENTED status,
   * so an implementation that does not override it still binds but refuses calls.
   */
  public interface AsyncService {

    /**
     * Bidirectional Work stream; unimplemented unless overridden.
     */
    default io.grpc.stub.StreamObserver<ai.pipestream.module.work.v1.WorkRequest> work(
        io.grpc.stub.StreamObserver<ai.pipestream.module.work.v1.WorkResponse> responseObserver) {
      return io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall(getWorkMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service ModuleWorkService.
   */
  public static abstract class ModuleWorkServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Final so every subclass is bound through the shared bindService, which routes Work to the
     * subclass's overridden work method.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return ModuleWorkServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service ModuleWorkService.
   */
  public static final class ModuleWorkServiceStub
      extends io.grpc.stub.AbstractAsyncStub<ModuleWorkServiceStub> {
    private ModuleWorkServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Called by the inherited with... methods to make a copy of this stub with changed CallOptions
     * on the same channel.
     */
    @java.lang.Override
    protected ModuleWorkServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ModuleWorkServiceStub(channel, callOptions);
    }

    /**
     * Opens the bidirectional Work stream.
     */
    public io.grpc.stub.StreamObserver<ai.pipestream.module.work.v1.WorkRequest> work(
        io.grpc.stub.StreamObserver<ai.pipestream.module.work.v1.WorkResponse> responseObserver) {
      // Starts a new call on the channel for each invocation; the returned observer sends
      // WorkRequest messages, while WorkResponse messages, errors and completion arrive on
      // responseObserver.
      return io.grpc.stub.ClientCalls.asyncBidiStreamingCall(
          getChannel().newCall(getWorkMethod(), getCallOptions()), responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service ModuleWorkService.
   */
  public static final class ModuleWorkServiceBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<ModuleWorkServiceBlockingV2Stub> {
    private ModuleWorkServiceBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ModuleWorkServiceBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ModuleWorkServiceBlockingV2Stub(channel, callOptions);
    }

    /**
     * Opens the bidirectional Work stream as a blocking call.
     */
    @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/10918")
    public io.grpc.stub.BlockingClientCall<ai.pipestream.module.work.v1.WorkRequest, ai.pipestream.module.work.v1.WorkResponse>
        work() {
      // Returns a BlockingClientCall through which the caller writes requests and reads responses
      // on its own thread, blocking on each step instead of receiving callbacks.
      return io.grpc.stub.ClientCalls.blockingBidiStreamingCall(
          getChannel(), getWorkMethod(), getCallOptions());
    }
  }

  /**
   * A stub to allow clients to do limited synchronous rpc calls to service ModuleWorkService.
   */
  public static final class ModuleWorkServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<ModuleWorkServiceBlockingStub> {
    /**
     * This stub and the future stub below declare no call methods, because Work is a bidirectional
     * stream; they only carry the channel and call options.
     */
    private ModuleWorkServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ModuleWorkServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ModuleWorkServiceBlockingStub(channel, callOptions);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service ModuleWorkService.
   */
  public static final class ModuleWorkServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<ModuleWorkServiceFutureStub> {
    private ModuleWorkServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ModuleWorkServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ModuleWorkServiceFutureStub(channel, callOptions);
    }
  }

  /**
   * Id that MethodHandlers switches on to pick the service method; Work is the only method, so it
   * is 0.
   */
  private static final int METHODID_WORK = 0;

  /**
   * One adapter class implements all four gRPC handler shapes so bindService can pass it to any
   * ServerCalls helper; the methodId fixed at construction decides which service method runs.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The service has no unary method and bindService registers this handler only through
      // asyncBidiStreamingCall, so this overload is not reached; any call would end in
      // AssertionError.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_WORK:
          // The unchecked casts hold because bindService creates this handler with Req bound to
          // WorkRequest and Resp to WorkResponse for METHODID_WORK.
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.work(
              (io.grpc.stub.StreamObserver<ai.pipestream.module.work.v1.WorkResponse>) responseObserver);
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Builds the server definition from the shared service descriptor and attaches the Work handler;
   * the method added here is the same descriptor listed in getServiceDescriptor, since both come
   * from getWorkMethod.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getWorkMethod(),
          io.grpc.stub.ServerCalls.asyncBidiStreamingCall(
            new MethodHandlers<
              ai.pipestream.module.work.v1.WorkRequest,
              ai.pipestream.module.work.v1.WorkResponse>(
                service, METHODID_WORK)))
        .build();
  }

  /**
   * Supplies proto descriptors on demand from ModuleWorkServiceProto, looking the service up by
   * the name "ModuleWorkService"; findServiceByName returns null if that name is absent from the
   * file.
   */
  private static abstract class ModuleWorkServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ModuleWorkServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return ai.pipestream.module.work.v1.ModuleWorkServiceProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("ModuleWorkService");
    }
  }

  private static final class ModuleWorkServiceFileDescriptorSupplier
      extends ModuleWorkServiceBaseDescriptorSupplier {
    ModuleWorkServiceFileDescriptorSupplier() {}
  }

  /**
   * Adds the method-level lookup, resolving the method by name on each call rather than caching
   * it.
   */
  private static final class ModuleWorkServiceMethodDescriptorSupplier
      extends ModuleWorkServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final java.lang.String methodName;

    ModuleWorkServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Same double-checked lazy build as getWorkMethod; the descriptor lists Work through
   * getWorkMethod and points to the file-level schema supplier.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (ModuleWorkServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ModuleWorkServiceFileDescriptorSupplier())
              .addMethod(getWorkMethod())
              .build();
        }
      }
    }
    return result;
  }
}
