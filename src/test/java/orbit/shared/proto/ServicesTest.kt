/*
 * Tests each service through an in-process server and channel that share a name unique to the test
 * instance. serve starts the server with the given services, and shutdown stops both after every
 * test. The tests cover the example behaviour, how thrown failures map to client statuses, default
 * UNIMPLEMENTED answers, and whether the caller's gRPC Context is visible inside an override.
 */
package orbit.shared.proto

import io.grpc.BindableService
import io.grpc.Context
import io.grpc.Contexts
import io.grpc.Metadata
import io.grpc.Server
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.ServerInterceptors
import io.grpc.ServerServiceDefinition
import io.grpc.Status
import io.grpc.StatusRuntimeException
import io.grpc.inprocess.InProcessChannelBuilder
import io.grpc.inprocess.InProcessServerBuilder
import io.rouz.grpc.StreamObserverChannel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ServicesTest {
  /**
   * JUnit creates a fresh instance for each test, so each test gets its own name and cannot reach
   * another test's server.
   */
  private val name = InProcessServerBuilder.generateName()
  private val channel = InProcessChannelBuilder.forName(name).build()
  private var server: Server? = null

  private fun serve(vararg services: ServerServiceDefinition) {
    server = InProcessServerBuilder.forName(name).apply { services.forEach { addService(it) } }.build().start()
  }

  /**
   * Binds each service and delegates to the first overload. The Context test passes an intercepted
   * ServerServiceDefinition, so it uses that overload directly.
   */
  private fun serve(vararg services: BindableService) = serve(*services.map { it.bindService() }.toTypedArray())

  @AfterEach
  fun shutdown() {
    // shutdownNow cancels any calls still in flight instead of waiting for them.
    channel.shutdownNow()
    server?.shutdownNow()
  }

  private fun join(nodeId: String) = NodeManagementOuterClass.JoinClusterRequestProto.newBuilder().setNodeId(nodeId).build()

  private fun renew(nodeId: String) = NodeManagementOuterClass.RenewNodeLeaseRequestProto.newBuilder().setNodeId(nodeId).build()

  private fun message(id: Long) = Messages.MessageProto.newBuilder().setMessageId(id).setContent("m$id").build()

  /**
   * Sends every message and completes the request side before returning. Replies buffer in the
   * unbounded channel until read. toList then reads until the server closes the stream, or throws
   * if it closed with an error.
   */
  private fun openStream(vararg messages: Messages.MessageProto): ReceiveChannel<Messages.MessageProto> {
    val responses = StreamObserverChannel<Messages.MessageProto>()
    val requests = ConnectionGrpc.newStub(channel).openStream(responses)
    messages.forEach { requests.onNext(it) }
    requests.onCompleted()
    return responses
  }

  /**
   * The description must match exactly, and null expects no description at all.
   */
  private fun assertStatus(code: Status.Code, description: String?, call: () -> Unit) {
    val status = assertThrows<StatusRuntimeException> { call() }.status
    assertEquals(code, status.code)
    assertEquals(description, status.description)
  }

  @Test
  fun nodeManagementJoinsAndRenewsLeases() {
    // The clock lambda reads this variable, so reassigning it moves time for later calls. A join
    // at 1_000 expires at 11_000, and a renew at 5_000 expires at 15_000.
    var now = 1_000L
    serve(ExampleNodeManagement { now })
    val nodes = NodeManagementGrpc.newBlockingStub(channel)
    assertEquals("a" to 1_000L + LEASE_MILLIS, nodes.joinCluster(join("a")).let { it.nodeId to it.expiresAt })
    now = 2_000L
    assertEquals("b" to 2_000L + LEASE_MILLIS, nodes.joinCluster(join("b")).let { it.nodeId to it.expiresAt })
    now = 5_000L
    assertEquals("a" to 5_000L + LEASE_MILLIS, nodes.renewLease(renew("a")).let { it.nodeId to it.expiresAt })
  }

  @Test
  fun addressableManagementRenewsAndAbandonsThroughSuspendingCalls() = runBlocking {
    serve(ExampleAddressableManagement { 1_000L })
    val addressables = AddressableManagementGrpc.newStub(channel)
    val lease = addressables.renewLease(
        AddressableManagementOuterClass.RenewAddressableLeaseRequestProto.newBuilder().setAddressableId("x").build())
    assertEquals("x" to 1_000L + LEASE_MILLIS, lease.addressableId to lease.expiresAt)
    val abandon = AddressableManagementOuterClass.AbandonAddressableLeaseRequestProto.newBuilder().setAddressableId("x").build()
    assertEquals(true, addressables.abandonLease(abandon).abandoned)
  }

  @Test
  fun connectionAnswersInOrderAndCompletesWithTheClient() = runBlocking {
    serve(ExampleConnection())
    // toList returns only after the server completes, which follows the client's onCompleted.
    val answers = openStream(message(1), message(2), message(3)).toList()
    assertEquals(listOf(1L to "ack m1", 2L to "ack m2", 3L to "ack m3"), answers.map { it.messageId to it.content })
  }

  @Test
  fun failuresReachTheClientAsStatus() = runBlocking {
    // Receives the throwable rethrown into the connection service's coroutine exception handler.
    val rethrown = CompletableDeferred<Throwable>()
    val failure = IllegalStateException("hidden")
    // The override throws an IllegalStateException, which the test expects to reach the client as
    // UNKNOWN without a description, while the handler receives the same instance.
    serve(ExampleNodeManagement(), object : ConnectionImplBase(Dispatchers.Default + CoroutineExceptionHandler { _, t -> rethrown.complete(t) }) {
      override fun openStream(requests: ReceiveChannel<Messages.MessageProto>) = throw failure
    }, object : AddressableManagementImplBase(Dispatchers.Default + CoroutineExceptionHandler { _, _ -> }) {
      override suspend fun abandonLease(request: AddressableManagementOuterClass.AbandonAddressableLeaseRequestProto) =
          throw OutOfMemoryError()
    })
    val nodes = NodeManagementGrpc.newBlockingStub(channel)
    // A NOT_FOUND thrown by the example keeps both its code and its description.
    assertStatus(Status.Code.NOT_FOUND, "Node z never joined") { nodes.renewLease(renew("z")) }
    // The message "hidden" must not reach the client.
    assertStatus(Status.Code.UNKNOWN, null) { runBlocking { openStream(message(1)).toList() } }
    assertSame(failure, rethrown.await())
    // An Error maps to INTERNAL, not UNKNOWN.
    assertStatus(Status.Code.INTERNAL, null) {
      runBlocking { AddressableManagementGrpc.newStub(channel).abandonLease(AddressableManagementOuterClass.AbandonAddressableLeaseRequestProto.getDefaultInstance()) }
    }
  }

  @Test
  fun methodsNotOverriddenAnswerUnimplemented() {
    // Empty subclasses leave every method at its default.
    serve(object : NodeManagementImplBase() {}, object : AddressableManagementImplBase() {}, object : ConnectionImplBase() {})
    // The description embeds the full method name in service/method form.
    assertStatus(Status.Code.UNIMPLEMENTED, "Method orbit.shared.proto.NodeManagement/JoinCluster is unimplemented") {
      NodeManagementGrpc.newBlockingStub(channel).joinCluster(join("a"))
    }
    assertStatus(Status.Code.UNIMPLEMENTED, "Method orbit.shared.proto.AddressableManagement/RenewLease is unimplemented") {
      runBlocking { AddressableManagementGrpc.newStub(channel).renewLease(AddressableManagementOuterClass.RenewAddressableLeaseRequestProto.getDefaultInstance()) }
    }
    assertStatus(Status.Code.UNIMPLEMENTED, "Method orbit.shared.proto.Connection/OpenStream is unimplemented") {
      runBlocking { openStream().toList() }
    }
  }

  @Test
  fun callersContextIsCurrentInsideTheOverride() {
    // Key for the value that the interceptor attaches for the duration of each call.
    val caller = Context.key<String>("caller")
    val intercepting = object : ServerInterceptor {
      override fun <Req, Resp> interceptCall(call: ServerCall<Req, Resp>, headers: Metadata, next: ServerCallHandler<Req, Resp>) =
          Contexts.interceptCall(Context.current().withValue(caller, "client-1"), call, headers, next)
    }
    // The override reads the key inside its coroutine. The test expects the interceptor's value
    // there, carried in by the coroutine context element.
    serve(ServerInterceptors.intercept(object : NodeManagementImplBase() {
      override suspend fun renewLease(request: NodeManagementOuterClass.RenewNodeLeaseRequestProto) =
          NodeManagementOuterClass.NodeLeaseResponseProto.newBuilder().setNodeId(caller.get()).build()
    }, intercepting))
    // The value is visible only within the call, not on the test thread.
    assertNull(caller.get())
    assertEquals("client-1", NodeManagementGrpc.newBlockingStub(channel).renewLease(renew("a")).nodeId)
  }
}
