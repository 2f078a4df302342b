/*
 * Serves the bidirectional OpenStream gRPC method through coroutine channels. bindService
 * registers a handler that routes each call to openStreamInternal. That method gives gRPC a
 * channel-backed observer for client messages and launches a coroutine that passes the channel to
 * openStream and forwards each produced message to the client. tryCatchingStatus then completes
 * the stream or maps a failure to a gRPC status.
 */
package orbit.shared.proto

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.launch

abstract class ConnectionImplBase(
    coroutineContext: CoroutineContext = kotlinx.coroutines.Dispatchers.Default
) : io.grpc.BindableService, kotlinx.coroutines.CoroutineScope {
  private val _coroutineContext: CoroutineContext = coroutineContext

  /**
   * A new element is built on every read and placed on the left, so on a key clash the stored
   * context's element wins.
   */
  override val coroutineContext: CoroutineContext
    get() = io.rouz.grpc.ContextCoroutineContextElement() + _coroutineContext

  /** Opens the bidirectional message stream; fails as unimplemented unless overridden. **/
  open fun openStream(requests: kotlinx.coroutines.channels.ReceiveChannel<orbit.shared.proto.Messages.MessageProto>): kotlinx.coroutines.channels.ReceiveChannel<orbit.shared.proto.Messages.MessageProto> = throw unimplemented(ConnectionGrpc.getOpenStreamMethod()).asRuntimeException()

  internal fun openStreamInternal(
   responseObserver: io.grpc.stub.StreamObserver<orbit.shared.proto.Messages.MessageProto>):
       io.grpc.stub.StreamObserver<orbit.shared.proto.Messages.MessageProto> {
    // The same object serves as openStream's request source and as the observer returned to gRPC
    // for incoming client messages.
    val requests = io.rouz.grpc.StreamObserverChannel<orbit.shared.proto.Messages.MessageProto>()
    // launch returns immediately, so gRPC gets the request observer before any response exists.
    launch {
      tryCatchingStatus(responseObserver) {
        val response = openStream(requests)
        // The loop ends when the response channel closes; tryCatchingStatus then calls
        // onCompleted.
        for (message in response) {
            responseObserver.onNext(message)
          }
      }
    }
    return requests
  }

  override fun bindService(): io.grpc.ServerServiceDefinition {
    return io.grpc.ServerServiceDefinition.builder(ConnectionGrpc.getServiceDescriptor())
      .addMethod(
        ConnectionGrpc.getOpenStreamMethod(),
        io.grpc.stub.ServerCalls.asyncBidiStreamingCall(
          MethodHandlers<
              orbit.shared.proto.Messages.MessageProto,
              orbit.shared.proto.Messages.MessageProto>(
            METHODID_OPEN_STREAM))).build()
  }

  private fun unimplemented(methodDescriptor: io.grpc.MethodDescriptor<*, *>): io.grpc.Status {
    return io.grpc.Status.UNIMPLEMENTED
      .withDescription("Method ${methodDescriptor.fullMethodName} is unimplemented")
  }

  /** Reports a failure to the client as a gRPC status; non-status failures are rethrown afterwards. */
  private fun <E> handleException(t: Throwable?, responseObserver: io.grpc.stub.StreamObserver<E>) {
    // A null, such as the cause of a CancellationException that has none, reports nothing to the
    // client.
    if (t != null) {
      when (t) {
        is kotlinx.coroutines.CancellationException -> handleException(t.cause, responseObserver)
        is io.grpc.StatusException, is io.grpc.StatusRuntimeException
            -> responseObserver.onError(t)
        is RuntimeException -> {
          // The client sees only UNKNOWN; the original exception is rethrown into the launching
          // coroutine.
          responseObserver.onError(io.grpc.Status.UNKNOWN.asRuntimeException())
          throw t
        }
        is Exception -> {
          responseObserver.onError(io.grpc.Status.UNKNOWN.asException())
          throw t
        }
        else -> {
          // Throwables that aren't Exceptions, such as Errors, map to INTERNAL.
          responseObserver.onError(io.grpc.Status.INTERNAL.asException())
          throw t
        }
      }
    }
  }

  /**
   * onCompleted runs only when block returns normally; any throwable skips it and goes to
   * handleException.
   */
  internal suspend fun <E> tryCatchingStatus(responseObserver: io.grpc.stub.StreamObserver<E>, block: suspend io.grpc.stub.StreamObserver<E>.() -> Unit) {
    try {
      responseObserver.block()
      responseObserver.onCompleted()
    } catch (t: Throwable) {
      handleException(t, responseObserver)
    }
  }

  /**
   * Index of the method registered in bindService; MethodHandlers dispatches on it.
   */
  private val METHODID_OPEN_STREAM: Int = 0

  private inner class MethodHandlers<Req, Resp>(
    private val methodId: Int) :
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * No unary or server-streaming method is registered here, so this form always fails with
     * AssertionError.
     */
    override fun invoke(request: Req, responseObserver: io.grpc.stub.StreamObserver<Resp>): Unit =
        when (methodId) {
          else -> throw AssertionError()
        }

    override fun invoke(responseObserver: io.grpc.stub.StreamObserver<Resp>): io.grpc.stub.StreamObserver<Req> =
        when (methodId) {
          // The casts are unchecked; they hold because this handler is registered only for
          // OpenStream, whose request and response types are both MessageProto.
          METHODID_OPEN_STREAM -> openStreamInternal(
              responseObserver as io.grpc.stub.StreamObserver<orbit.shared.proto.Messages.MessageProto>) as io.grpc.stub.StreamObserver<Req>
          else -> throw AssertionError()
        }
  }
}
