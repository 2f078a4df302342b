/*
 * Serves a gRPC service with two unary lease calls whose logic subclasses supply by overriding the
 * suspend functions renewLease and abandonLease. bindService registers both calls with a
 * MethodHandlers instance per method id, and invoke routes each request by that id to
 * renewLeaseInternal or abandonLeaseInternal. Those functions launch a coroutine in this scope and
 * return at once. Inside the coroutine, tryCatchingStatus runs the override, sends its response
 * and completes the call, or turns whatever was thrown into a status on the same observer.
 */
package orbit.shared.proto

import io.rouz.grpc.ContextCoroutineContextElement
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The default dispatcher is Dispatchers.Default. Callers may add a CoroutineExceptionHandler to
 * the context to receive the throwables that handleException rethrows, as the tests do.
 */
abstract class AddressableManagementImplBase(
  coroutineContext: kotlin.coroutines.CoroutineContext = kotlinx.coroutines.Dispatchers.Default
) : io.grpc.BindableService, CoroutineScope {
  /**
   * Keeps the context exactly as given, so that the public getter can rebuild the combined context
   * on each read.
   */
  private val _coroutineContext: kotlin.coroutines.CoroutineContext = coroutineContext

  // The gRPC context element is added in front of the configured context on every access.
  override val coroutineContext: kotlin.coroutines.CoroutineContext
    get() = ContextCoroutineContextElement() + _coroutineContext

  /**
   * Unless overridden, this throws an UNIMPLEMENTED StatusRuntimeException. handleException
   * forwards it unchanged, so the client sees a description such as "Method
   * orbit.shared.proto.AddressableManagement/RenewLease is unimplemented".
   */
  open suspend fun renewLease(request: orbit.shared.proto.AddressableManagementOuterClass.RenewAddressableLeaseRequestProto): orbit.shared.proto.AddressableManagementOuterClass.RenewAddressableLeaseResponseProto = throw unimplemented(AddressableManagementGrpc.getRenewLeaseMethod()).asRuntimeException()
  open suspend fun abandonLease(request: orbit.shared.proto.AddressableManagementOuterClass.AbandonAddressableLeaseRequestProto): orbit.shared.proto.AddressableManagementOuterClass.AbandonAddressableLeaseResponseProto = throw unimplemented(AddressableManagementGrpc.getAbandonLeaseMethod()).asRuntimeException()
  /**
   * Both calls are registered as unary. Each handler holds only a method id, and invoke switches
   * on that id.
   */
  override fun bindService(): io.grpc.ServerServiceDefinition = io.grpc.ServerServiceDefinition.builder(AddressableManagementGrpc.getServiceDescriptor())
      .addMethod(AddressableManagementGrpc.getRenewLeaseMethod(), io.grpc.stub.ServerCalls.asyncUnaryCall(
        MethodHandlers<
          orbit.shared.proto.AddressableManagementOuterClass.RenewAddressableLeaseRequestProto,
          orbit.shared.proto.AddressableManagementOuterClass.RenewAddressableLeaseResponseProto>(
            METHODID_RENEW_LEASE)))
      .addMethod(AddressableManagementGrpc.getAbandonLeaseMethod(), io.grpc.stub.ServerCalls.asyncUnaryCall(
        MethodHandlers<
          orbit.shared.proto.AddressableManagementOuterClass.AbandonAddressableLeaseRequestProto,
          orbit.shared.proto.AddressableManagementOuterClass.AbandonAddressableLeaseResponseProto>(
            METHODID_ABANDON_LEASE))).build()

  internal fun renewLeaseInternal(
    request: orbit.shared.proto.AddressableManagementOuterClass.RenewAddressableLeaseRequestProto,
    responseObserver: io.grpc.stub.StreamObserver<orbit.shared.proto.AddressableManagementOuterClass.RenewAddressableLeaseResponseProto>
  ) {
    // launch reads coroutineContext here, on the thread handling the call. The context element is
    // therefore created while that call's gRPC Context is current.
    launch(block = AddressableManagementImplBaseRenewLeaseInternalClosure(this, responseObserver, request))
  }

  internal fun abandonLeaseInternal(
    request: orbit.shared.proto.AddressableManagementOuterClass.AbandonAddressableLeaseRequestProto,
    responseObserver: io.grpc.stub.StreamObserver<orbit.shared.proto.AddressableManagementOuterClass.AbandonAddressableLeaseResponseProto>
  ) {
    launch {
      // tryCatchingStatus calls onCompleted only after onNext has returned.
      tryCatchingStatus(responseObserver) { responseObserver.onNext(abandonLease(request)) }
    }
  }

  /**
   * Returns a Status and not an exception, so each default method converts it with
   * asRuntimeException.
   */
  private fun unimplemented(methodDescriptor: io.grpc.MethodDescriptor<out Any?, out Any?>) =
      io.grpc.Status.UNIMPLEMENTED.withDescription("Method ${methodDescriptor.fullMethodName} is unimplemented")

  /**
   * Recurses through the causes of nested CancellationExceptions, and a null cause ends the walk.
   * Status exceptions keep their code and description. Any other RuntimeException or checked
   * Exception becomes UNKNOWN, and an Error becomes INTERNAL; for example, an OutOfMemoryError
   * reaches the client as INTERNAL.
   */
  private tailrec fun <E : Any> handleException(t: Throwable?, responseObserver: io.grpc.stub.StreamObserver<E>) {
    when (t) {
      null -> return
      is CancellationException -> handleException(t.cause, responseObserver)
      is io.grpc.StatusException, is io.grpc.StatusRuntimeException -> responseObserver.onError(t)
      is RuntimeException -> {
        // The client gets only the status code. The message of the original exception is never
        // sent.
        responseObserver.onError(io.grpc.Status.UNKNOWN.asRuntimeException())
        // Rethrowing after onError makes the launched coroutine fail, so the scope's exception
        // handler receives the original throwable.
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
   * Runs body and then onCompleted. A throwable from either one is passed to handleException,
   * which reports it to the same observer.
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
   * The two ids only need to differ from each other. bindService assigns them, and
   * MethodHandlers.invoke dispatches on them.
   */
  private val METHODID_RENEW_LEASE: Int = 0
  private val METHODID_ABANDON_LEASE: Int = 1

  /**
   * Inner, so invoke can reach the internal call methods and the method ids. It implements all
   * four call shapes, but only the unary ids are handled.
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
      // The casts hold because bindService creates each handler with the request and response
      // types of the method whose id it carries.
      when (methodId) {
        METHODID_RENEW_LEASE -> renewLeaseInternal(
            request as orbit.shared.proto.AddressableManagementOuterClass.RenewAddressableLeaseRequestProto,
            responseObserver as io.grpc.stub.StreamObserver<orbit.shared.proto.AddressableManagementOuterClass.RenewAddressableLeaseResponseProto>)
        METHODID_ABANDON_LEASE -> abandonLeaseInternal(
            request as orbit.shared.proto.AddressableManagementOuterClass.AbandonAddressableLeaseRequestProto,
            responseObserver as io.grpc.stub.StreamObserver<orbit.shared.proto.AddressableManagementOuterClass.AbandonAddressableLeaseResponseProto>)
        else -> throw AssertionError()
      }
    }

    /**
     * No streaming method is registered, so every id reaches the AssertionError.
     */
    override fun invoke(responseObserver: io.grpc.stub.StreamObserver<Resp>): io.grpc.stub.StreamObserver<Req> {
      when (methodId) {
        else -> throw AssertionError()
      }
    }
  }
}
