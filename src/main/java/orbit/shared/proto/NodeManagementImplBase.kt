/*
 * Serves the two unary calls of the NodeManagement gRPC service by mapping them onto overridable
 * suspend functions. bindService registers a MethodHandlers instance per method, tagged with a
 * method id, and invoke routes each call by that id to an internal launcher. The launcher starts a
 * coroutine in this class's scope and runs the user method inside tryCatchingStatus. That wrapper
 * either sends the response and completes the call, or turns the thrown error into a gRPC status
 * through handleException.
 */
package orbit.shared.proto

import io.rouz.grpc.ContextCoroutineContextElement
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

abstract class NodeManagementImplBase(
  coroutineContext: kotlin.coroutines.CoroutineContext = kotlinx.coroutines.Dispatchers.Default
) : io.grpc.BindableService, CoroutineScope {
  /**
   * Kept separately so the getter can build a fresh combined context from it on each access.
   */
  private val _coroutineContext: kotlin.coroutines.CoroutineContext = coroutineContext

  // The gRPC context element is added in front of the configured context on every access.
  override val coroutineContext: kotlin.coroutines.CoroutineContext
    get() = ContextCoroutineContextElement() + _coroutineContext

  /**
   * Subclasses override these two functions. The defaults throw an UNIMPLEMENTED
   * StatusRuntimeException, which handleException passes straight to the client through onError.
   */
  open suspend fun joinCluster(request: orbit.shared.proto.NodeManagementOuterClass.JoinClusterRequestProto): orbit.shared.proto.NodeManagementOuterClass.NodeLeaseResponseProto = throw unimplemented(NodeManagementGrpc.getJoinClusterMethod()).asRuntimeException()
  open suspend fun renewLease(request: orbit.shared.proto.NodeManagementOuterClass.RenewNodeLeaseRequestProto): orbit.shared.proto.NodeManagementOuterClass.NodeLeaseResponseProto = throw unimplemented(NodeManagementGrpc.getRenewLeaseMethod()).asRuntimeException()
  /**
   * Each descriptor is paired with a method id here, and invoke relies on that pairing when it
   * casts request and observer types.
   */
  override fun bindService(): io.grpc.ServerServiceDefinition = io.grpc.ServerServiceDefinition.builder(NodeManagementGrpc.getServiceDescriptor())
      .addMethod(NodeManagementGrpc.getJoinClusterMethod(), io.grpc.stub.ServerCalls.asyncUnaryCall(
        MethodHandlers<
          orbit.shared.proto.NodeManagementOuterClass.JoinClusterRequestProto, 
          orbit.shared.proto.NodeManagementOuterClass.NodeLeaseResponseProto>(
            METHODID_JOIN_CLUSTER)))
      .addMethod(NodeManagementGrpc.getRenewLeaseMethod(), io.grpc.stub.ServerCalls.asyncUnaryCall(
        MethodHandlers<
          orbit.shared.proto.NodeManagementOuterClass.RenewNodeLeaseRequestProto, 
          orbit.shared.proto.NodeManagementOuterClass.NodeLeaseResponseProto>(
            METHODID_RENEW_LEASE))).build()

  internal fun joinClusterInternal(
    request: orbit.shared.proto.NodeManagementOuterClass.JoinClusterRequestProto,
    responseObserver: io.grpc.stub.StreamObserver<orbit.shared.proto.NodeManagementOuterClass.NodeLeaseResponseProto>
  ) {
    // launch returns at once, so the gRPC thread is not held. The observer is then called from the
    // coroutine's dispatcher, which is Dispatchers.Default unless the constructor is given another
    // context.
    launch {
      tryCatchingStatus(responseObserver) { responseObserver.onNext(joinCluster(request)) }
    }
  }

  internal fun renewLeaseInternal(
    request: orbit.shared.proto.NodeManagementOuterClass.RenewNodeLeaseRequestProto,
    responseObserver: io.grpc.stub.StreamObserver<orbit.shared.proto.NodeManagementOuterClass.NodeLeaseResponseProto>
  ) {
    // Same flow as joinClusterInternal, except the block is a
    // NodeManagementImplBaseRenewLeaseInternalClosure object holding this base, the observer and
    // the request.
    launch(block = NodeManagementImplBaseRenewLeaseInternalClosure(this, responseObserver, request))
  }

  private fun unimplemented(methodDescriptor: io.grpc.MethodDescriptor<out Any?, out Any?>) =
      io.grpc.Status.UNIMPLEMENTED.withDescription("Method ${methodDescriptor.fullMethodName} is unimplemented")

  /**
   * Example: a CancellationException whose cause is a StatusException recurses once, and the
   * client gets that status. A cancellation with a null cause returns without calling onError or
   * onCompleted.
   */
  private tailrec fun <E : Any> handleException(t: Throwable?, responseObserver: io.grpc.stub.StreamObserver<E>) {
    when (t) {
      null -> return
      is CancellationException -> handleException(t.cause, responseObserver)
      is io.grpc.StatusException, is io.grpc.StatusRuntimeException -> responseObserver.onError(t)
      is RuntimeException -> {
        responseObserver.onError(io.grpc.Status.UNKNOWN.asRuntimeException())
        throw t
      }
      is Exception -> {
        responseObserver.onError(io.grpc.Status.UNKNOWN.asException())
        throw t
      }
      else -> {
        responseObserver.onError(io.grpc.Status.INTERNAL.asException())
        throw t
      }
    }
  }

  /**
   * onCompleted runs only after body returns normally. An exception from onNext or onCompleted
   * itself takes the same handleException path.
   */
  internal suspend fun <E : Any> tryCatchingStatus(
    responseObserver: io.grpc.stub.StreamObserver<E>,
    body: suspend (io.grpc.stub.StreamObserver<E>) -> Unit
  ) = try {
      body(responseObserver)
      responseObserver.onCompleted()
    } catch (t: Throwable) {
      handleException(t, responseObserver)
    }

  /**
   * These ids link bindService to the dispatch in MethodHandlers.invoke.
   */
  private val METHODID_JOIN_CLUSTER: Int = 0
  private val METHODID_RENEW_LEASE: Int = 1

  /**
   * It implements all four call shapes, but bindService uses it only through asyncUnaryCall.
   */
  private inner class MethodHandlers<Req, Resp> : io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
          io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
          io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
          io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private val methodId: Int
    constructor(
      methodId: Int
    ) {
      this.methodId = methodId
    }

    override fun invoke(
      request: Req,
      responseObserver: io.grpc.stub.StreamObserver<Resp>
    ) {
      when (methodId) {
        METHODID_JOIN_CLUSTER -> joinClusterInternal(
            request as orbit.shared.proto.NodeManagementOuterClass.JoinClusterRequestProto,
            responseObserver as io.grpc.stub.StreamObserver<orbit.shared.proto.NodeManagementOuterClass.NodeLeaseResponseProto>)
        METHODID_RENEW_LEASE -> renewLeaseInternal(
            request as orbit.shared.proto.NodeManagementOuterClass.RenewNodeLeaseRequestProto,
            responseObserver as io.grpc.stub.StreamObserver<orbit.shared.proto.NodeManagementOuterClass.NodeLeaseResponseProto>)
        else -> throw AssertionError()
      }
    }

    /**
     * No streaming method ids exist, so every call here throws AssertionError.
     */
    override fun invoke(responseObserver: io.grpc.stub.StreamObserver<Resp>): io.grpc.stub.StreamObserver<Req> {
      when (methodId) {
        else -> throw AssertionError()
      }
    }
  }
}
